/*
 * Declares the REST endpoints as a Retrofit interface; APIUtils.getAPIService turns it into a live
 * implementation bound to the base URL, and every relative path here resolves against that URL.
 * Each method only builds a Call, which sends nothing until it is executed or enqueued, and a Call
 * can run once. Every method except generateToken takes the Authorization value as an argument, so
 * callers get a token there first and pass it on each request; nothing here adds it. POST bodies
 * are serialized by the client's converter and responses parsed into the result classes, most of
 * which extend BaseResult.
 */
package com.sellador.android.api;

import com.sellador.android.api.result.BaseResult;
import com.sellador.android.api.result.DBAUnitsResult;
import com.sellador.android.api.result.DBAWOEmployeesResult;
import com.sellador.android.api.result.DeliquencyDetailsResult;
import com.sellador.android.api.result.DeliquencyResult;
import com.sellador.android.api.result.ItemCategoryResult;
import com.sellador.android.api.result.Login;
import com.sellador.android.api.result.LoginResult;
import com.sellador.android.api.result.MoveInDetailsResult;
import com.sellador.android.api.result.MoveInResult;
import com.sellador.android.api.result.MoveOutResult;
import com.sellador.android.api.result.PayOrderResult;
import com.sellador.android.api.result.PurchaseDetailsResult;
import com.sellador.android.api.result.RoomTypeResult;
import com.sellador.android.api.result.WorkOrderCategoriesResult;
import com.sellador.android.api.result.WorkOrderDetailsResult;
import com.sellador.android.api.result.WorkOrderEmployeeResult;
import com.sellador.android.api.result.WorkOrderResult;
import com.sellador.android.model.ApplicationEssentials;
import com.sellador.android.model.DeviceTokenModel;
import com.sellador.android.model.MoveOut;
import com.sellador.android.model.MoveOutInfo;
import com.sellador.android.model.PoDetails;
import com.sellador.android.model.UpdateDeliquencyNotes;
import com.sellador.android.model.movein.MoveIn;
import com.sellador.android.model.workorder.Tennant;
import com.sellador.android.model.workorder.WorkOrder;
import com.sellador.android.model.workorder.WorkOrderAssignmentModel;
import com.sellador.android.model.workorder.WorkOrderInprogressModel;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Interface to hold the endpoints
 *
 */

public interface APIService {

    /**
     * Takes no user id argument; the list depends only on the Authorization header and arrives in
     * DeliquencyResult.dataByUserId.
     */
    @GET("GetDelinquencyByUserId")
    Call<DeliquencyResult> getDeliquencies(@Header("Authorization") String authHeader);

    @FormUrlEncoded
    @POST("token")
    Call<Login> generateToken(@Field("username") String username, @Field("password") String password,
                              @Field("grant_type") String grantType,
                              @Header("Content-Type") String contentType, @Header("charset") String charset);

    /**
     * Call<Void> discards the response body, so success can only be read from the HTTP status.
     */
    @POST("UpdatePurchaseOrderStatus")
    Call<Void> updatePOStatus(@Header("Authorization") String authHeader,
                              @Header("Content-Type") String contentType, @Header("charset") String charset,
                              @Body PoDetails poDetails);

    @GET("GetMoveIns")
    Call<MoveInResult> getMoveInChecklists(@Header("Authorization") String authHeader);

    @GET("GetMoveOutsByDBAId")
    Call<MoveOutResult> getMoveOutsForDBA(@Header("Authorization") String authHeader, @Query("DBAId") String dbaId);

    /**
     * The query name is sent exactly as written, in lower case, unlike DBAId in the other calls.
     */
    @GET("GetDelinquency")
    Call<DeliquencyDetailsResult> getDeliquencyDetails(@Header("Authorization") String authHeader, @Query("dbaid") String dbaId);

    @POST("UpdateDelinquencyNotes")
    Call<Void> updateDeliquencyNotes(@Header("Authorization") String authHeader,
                                     @Header("Content-Type") String contentType, @Header("charset") String charset
            , @Body UpdateDeliquencyNotes updateDeliquencyNotes);

    /**
     * Profile data comes back in LoginResult.data, not in the Login token result.
     */
    @GET("GetProfile")
    Call<LoginResult> getUserProfile(@Header("Authorization") String authHeader);


    @GET("GetRoomTypeAttributesByDBAId")
    Call<RoomTypeResult> getRoomTypeAttributes(@Header("Authorization") String authHeader, @Query("DBAId")String dbaId);

    @GET("GetPurchaseOrdersDBAList")
    Call<PayOrderResult> getPayOrders(@Header("Authorization") String authHeader);

    /**
     * purchaseOrderId goes in the query string; the details arrive as a single PayOrder in
     * PurchaseDetailsResult.data.
     */
    @GET("GetPurchaseOrderDetails")
    Call<PurchaseDetailsResult> getDetailsOfPayOrder(@Header("Authorization") String authHeader, @Query("purchaseOrderId") String purchaseOrderId);

    @GET("GetMoveInCheckList")
    Call<MoveInDetailsResult> getMoveInDetails(@Header("Authorization") String authHeader, @Query("tenantUnitId") String tenantUnitId);

    /**
     * The reply is parsed into MoveInDetailsResult, the same type the GetMoveInCheckList read
     * returns.
     */
    @POST("ApproveCheckList")
    Call<MoveInDetailsResult> approveMoveIn(@Header("Authorization") String authHeader,
                                            @Header("Content-Type") String contentType, @Header("charset") String charset,
                                            @Body MoveIn moveIn);

    /**
     * The response body is parsed into a MoveOut model rather than a result class.
     */
    @POST("UpdateMoveOuts")
    Call<MoveOut> submitCompletedMoveout(@Header("Authorization") String authHeader,
                                         @Header("Content-Type") String contentType, @Header("charset") String charset, @Body MoveOutInfo moveOutInfo);

    /**
     * Method names differ from the paths: this one reads GetPendingApprovals, and the work-order
     * list calls below all share WorkOrderResult.
     */
    @GET("api/WorkOrders/GetPendingApprovals")
    Call<WorkOrderResult> getOpenWorkOrders(@Header("Authorization") String authHeader);

    @GET("api/WorkOrders/GetAssignedList")
    Call<WorkOrderResult> getAssignedWorkOrders(@Header("Authorization") String authHeader);

    @GET("api/WorkOrders/GetInProgressList")
    Call<WorkOrderResult> getInprogressWorkOrders(@Header("Authorization") String authHeader);

    /**
     * Technician-completed list; getAllCompletedWorkOrders below reads a different path,
     * GetCompletedWorkOrders.
     */
    @GET("api/WorkOrders/GetTechnicianCompletedList")
    Call<WorkOrderResult> getCompletedWorkOrders(@Header("Authorization") String authHeader);

    @GET("api/WorkOrders/GetClosedWorkOrders")
    Call<WorkOrderResult> getClosedWorkOrders(@Header("Authorization") String authHeader);

    /**
     * Reads GetTechnicianList.
     */
    @GET("api/WorkOrders/GetTechnicianList")
    Call<WorkOrderResult> getMyWorkOrders(@Header("Authorization") String authHeader);

    @GET("api/WorkOrders/GetCompletedWorkOrders")
    Call<WorkOrderResult> getAllCompletedWorkOrders(@Header("Authorization") String authHeader);

    /**
     * workOrderId replaces {workOrderId} in the path, URL-encoded by Retrofit; a null value makes
     * Retrofit throw IllegalArgumentException when the request is built.
     */
    @GET("api/WorkOrders/GetWorkOrderDetails/{workOrderId}")
    Call<WorkOrderDetailsResult> refreshWorkOrderData(@Header("Authorization") String authHeader,
                                                      @Path("workOrderId") String workOrderId);

    /**
     * Sends a WorkOrderInprogressModel, not a full WorkOrder, to move an assigned order into
     * progress.
     */
    @POST("api/WorkOrders/MoveToInprogress")
    Call<BaseResult> startAssignedWorkOrder(@Header("Authorization") String authHeader,
                                       @Header("Content-Type") String contentType, @Header("charset") String charset, @Body WorkOrderInprogressModel workOrder);

    /**
     * The names cross over: completeWorkOrder posts to TechnicianComplete while closeWorkOrder
     * below posts to CompleteWorkOrder, so check the path, not the method name, before changing
     * either.
     */
    @POST("api/WorkOrders/TechnicianComplete")
    Call<BaseResult> completeWorkOrder(@Header("Authorization") String authHeader,
                                       @Header("Content-Type") String contentType,@Header("charset") String charset,
                                       @Body WorkOrder workOrder);

    @POST("api/WorkOrders/CompleteWorkOrder")
    Call<BaseResult> closeWorkOrder(@Header("Authorization") String authHeader,
                                       @Header("Content-Type") String contentType,@Header("charset") String charset,
                                       @Body WorkOrder workOrder);

    /**
     * Create and update send the same WorkOrder body to different paths, so the method chosen, not
     * the body, selects the operation.
     */
    @POST("api/WorkOrders/CreateWorkOrder")
    Call<BaseResult> submitWorkOrder(@Header("Authorization") String authHeader,
                               @Header("Content-Type") String contentType, @Header("charset") String charset,
                                     @Body WorkOrder workOrder);

    @POST("api/WorkOrders/UpdateWorkOrder")
    Call<BaseResult> updateWorkOrder(@Header("Authorization") String authHeader,
                                     @Header("Content-Type") String contentType,@Header("charset") String charset,
                                     @Body WorkOrder workOrder);

    @GET("api/ItemCategories/GetListWithItems")
    Call<ItemCategoryResult> getItemCategories(@Header("Authorization") String authHeader);

    /**
     * Returns a bare List<Tennant> with no BaseResult wrapper, so there is no successful flag or
     * message to check; the path template fixes UnitId before DBAId.
     */
    @GET("api/WorkOrders/GetApplicantsListforUnit/{UnitId}/{DBAId}")
    Call<List<Tennant>> getApplicantsForUnit(@Header("Authorization") String authHeader,
                                             @Path("UnitId") String unitId,
                                             @Path("DBAId") String dbaId);

    @GET("api/WorkOrderCategory/GetList")
    Call<WorkOrderCategoriesResult> getWorkOrderCategories(@Header("Authorization") String authHeader);

    /**
     * Unlike getWoEmployees below, this list takes no DBAId.
     */
    @GET("api/ManagementWorkOrderEmployees/GetList")
    Call<DBAWOEmployeesResult> getDBAEmployees(@Header("Authorization") String authHeader);

    @GET("api/WorkOrderLeasingEmployees/GetList")
    Call<WorkOrderEmployeeResult> getWoEmployees(@Header("Authorization") String authHeader, @Query("DBAId") String dbaId);

    /**
     * Approval is done by posting a WorkOrderAssignmentModel to AssignWorkOrder.
     */
    @POST("api/WorkOrders/AssignWorkOrder")
    Call<BaseResult> approveWorkOrder(@Header("Authorization") String authHeader,
                               @Header("Content-Type") String contentType, @Header("charset") String charset,
                                      @Body WorkOrderAssignmentModel workOrderAssignment);


    @GET("api/UserDBAs/GetList")
    Call<DBAUnitsResult> getDBAforUser(@Header("Authorization") String authHeader);


    /**
     * The device-token calls send no charset header, unlike the other POSTs, and register or
     * inactivate the same DeviceTokenModel body.
     */
    @POST("api/UserDevices/InsertUserDevice")
    Call<Void> insertUserDevice(@Header("Authorization") String authHeader,
                               @Header("Content-Type") String contentType,
                               @Body DeviceTokenModel deviceTokenModel);

    @POST("api/UserDevices/InactivateUserDevice")
    Call<Void> removeUserDevice(@Header("Authorization") String authHeader,
                               @Header("Content-Type") String contentType,
                               @Body DeviceTokenModel deviceTokenModel);

    /**
     * Parses the response straight into ApplicationEssentials rather than into a result class from
     * this package.
     */
    @GET("api/User/GetApplicationEssentials")
    Call<ApplicationEssentials> getApplicationEssentials(@Header("Authorization") String authHeader);

}
