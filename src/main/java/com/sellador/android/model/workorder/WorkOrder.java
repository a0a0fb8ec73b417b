/*
 * Full work order record stored through DbEntity: location and tenant details, request, scheduling
 * and completion times as strings, status ids, attachments, billed items and grouped media. A new
 * instance starts in the NEW state, both as an int status id and as an enum, with empty attachment
 * and item lists, an empty media tree and a creation time from Utils.getCurrentTime().
 */
package com.sellador.android.model.workorder;

import com.sellador.android.db.DbEntity;
import com.sellador.android.enums.WorkOrderState;
import com.sellador.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class WorkOrder implements DbEntity<Object> {

    public String id;
    public String workOrderId;
    public String dBAName;
    public String dBAId;
    public String tenantUnitId;
    public String unitId;
    public String unitNumber;
    public String tenantName;
    public String petInformation;
    public String phoneOrEmail;
    public String workAssignedTo;
    public String assignedTo;
    public String requestedBy;
    public String requestedDate;
    public String requiredDate;
    public int workOrderPriorityId;
    public String workPerformedBy;
    public String description;
    public String entryPermission;
    public String entryNotes;
    public String applicantId;
    public String tenantSignature;
    public String workStartedTime;
    public String workStartedDate;
    public String lastUpdatedDate;
    public String lastUpdatedBy;
    public String workOrderNumber;
    public int workOrderSourceId;
    public int workOrderCategoryId;
    public String workOrderRequestTypeId;
    /**
     * Seeded from the index of WorkOrderState.NEW; nothing in this class keeps it in step with
     * state, so code that changes one has to update the other itself.
     */
    public int workOrderStatusId = WorkOrderState.NEW.getIndex();
    public String workFinishedDate;
    public String workFinishedTime;
    public String createdBy;
    public String createdDate = Utils.getCurrentTime();
    public Boolean isCOVID19;
    public String notes;
    public String workOrderSource;
    public String takenBy;
    public String describeWorkPerformed;
    public String closedDate;
    public String closedBy;
    public boolean isUpdatedToProgress;
    public String signatureCapturedDate;
    public String permissionToEnter;
    public int workOrderPermissionId;
    public boolean isSubmissionInProgress;
    public List<WorkOrderAttachments> attachments = new ArrayList<>();
    public List<WorkOrderItems> workOrderItems = new ArrayList<>();

    //HELPER DATA
    public List<WorkOrderStatusActivity> workOrderActivity;

    /**
     * Starts with empty before and after lists for images, videos and audio, so media can be added
     * without null checks.
     */
    public WorkOrderMedia media = new WorkOrderMedia();

    public WorkOrderState state = WorkOrderState.NEW;

    /**
     * Builds ten dummy rows for i from 0 to 9: price i*10, quantity i, total quantity*price; for i
     * = 3 that gives price 30, quantity 3 and total 90.
     */
    public ArrayList<WorkOrderItems> getSampleitems() {
        ArrayList<WorkOrderItems> itemsArrayList = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            WorkOrderItems items = new WorkOrderItems();
            items.itemId = "" + i;
            items.description = "Sample Item" + i;
            items.price = i * 10;
            items.quantity = i;
            items.totalPrice = items.quantity * items.price;

            itemsArrayList.add(items);
        }
        return itemsArrayList;
    }
}
