/*
 * Uploads the current work order's photos, audio and video to S3 on a background thread, then
 * sends the order to the server through one of four API calls and shows progress in a
 * notification. onStartCommand stores the submission type and posts a message. The handler thread
 * then runs handleWorkOrderSubmission, which takes the order from the application object, marks it
 * in progress, uploads its media and enqueues the call. The Retrofit callback finishes the job: on
 * success it deletes the local copy, and on failure it resets the flag. The fields workOrder,
 * controller, mBuilder and startId are shared between the handler thread and the callbacks, so the
 * notification helpers rely on handleWorkOrderSubmission having built mBuilder first.
 */
package com.sellador.android.service;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.api.APIUtils;
import com.sellador.android.api.result.BaseResult;
import com.sellador.android.aws.AwsS3Provider;
import com.sellador.android.controllers.ProfileController;
import com.sellador.android.controllers.WorkOrderController;
import com.sellador.android.enums.WorkOrderAttachmentState;
import com.sellador.android.enums.WorkOrderAttachmentType;
import com.sellador.android.events.WOListUpdateEvent;
import com.sellador.android.model.ApplicationEssentials;
import com.sellador.android.model.workorder.Audio;
import com.sellador.android.model.workorder.Image;
import com.sellador.android.model.workorder.Video;
import com.sellador.android.model.workorder.WorkOrder;
import com.sellador.android.model.workorder.WorkOrderAttachments;
import com.sellador.android.utils.NetworkConnection;
import com.sellador.android.utils.Utils;
import com.sellador.android.utils.YLog;

import java.io.File;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubmitWorkOrderService extends Service {

    private static final String TAG = SubmitWorkOrderService.class.getSimpleName();

    /**
     * Created anew for every handled message, so each submission uses its own controller and
     * uploader.
     */
    private WorkOrderController controller;
    private AwsS3Provider s3Uploader;

    /**
     * The order being submitted. It is read by the upload loops, getAttachmentForData and both
     * callback methods after the handler thread has finished.
     */
    private WorkOrder workOrder;
    /**
     * Static, so it outlives a single service instance. It is cleared to null once the server has
     * answered.
     */
    private static String workOrderId = null;

    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;
    /**
     * Fixed id, so startForeground and every later notify call update one notification instead of
     * stacking new ones.
     */
    private int notificationId = 10001;

    private ServiceHandler mServiceHandler;
    /**
     * Start id of the message being handled, passed to stopSelf so the service stops only when no
     * newer start is waiting.
     */
    private int startId;

    /**
     * Comes from the "WORK_ORDER_SUBMISSION" extra. 10001 calls submitWorkOrder, 10002
     * closeWorkOrder, 10003 completeWorkOrder and 10004 updateWorkOrder. Any other value uploads
     * media but enqueues no call.
     */
    private int workOrderSubmitType=0;
    /**
     * The service is only started, never bound, so binding is refused by returning null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on the HandlerThread made in onCreate, so uploads and network checks stay off the main
     * thread, and starts are handled one at a time in arrival order.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Stored before the work begins, so the callbacks and failedNotification stop the
            // start that began this submission.
            startId = msg.arg1;
            handleWorkOrderSubmission();
        }
    }

    private void handleWorkOrderSubmission() {
        controller = new WorkOrderController(this);
        ApplicationEssentials essentials = new ProfileController(this).getEssentials();
        s3Uploader = new AwsS3Provider(essentials, this);
        s3Uploader.setUploadFlow(1);
        YottaApplication application = (YottaApplication) getApplication();
        // Nothing is uploaded or sent unless the application currently holds a work order.
        if (application != null && application.getCurrentWorkOrder() != null) {
            workOrder = application.getCurrentWorkOrder();
            workOrderId = workOrder.workOrderId;
            // The flag is saved and a soft list update is posted before any upload, so listeners
            // see the order as being submitted while the slow uploads run.
            workOrder.isSubmissionInProgress = true;
            controller.saveWorkOrder(workOrder);
            sendWOSubmittedMessage(true);
        }
        if (workOrder != null) {
            mNotifyManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder = new NotificationCompat.Builder(this,"submit_inspection");
            mBuilder.setContentTitle(getString(R.string.submitting_work_order))
                    .setSmallIcon(R.drawable.icn_yotta_notification);
            showNotification(true,getString(R.string.upload_inprogress));

            // From Android O onward the same notification is made the foreground one, which keeps
            // the background work running. Older versions only post it.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForeground(notificationId, mBuilder.build());
            }
            mNotifyManager.notify(notificationId, mBuilder.build());
            // Any exception thrown by the uploads or while enqueuing the call lands in this catch.
            // Items that were already uploaded keep their awsPath, so a retry skips them.
            try {
                uploadContentToAws(workOrder);
                showNotification(false,getString(R.string.upload_complete));
                submitWorkOrder(workOrder);
            } catch (Exception e) {
                e.printStackTrace();
                clearSubmissionInProgress();
                failedNotification(getString(R.string.unknown_error_retry));
            }
        }
    }

    @Override
    public void onCreate() {
        // Runs at background priority. Every message sent in onStartCommand is handled on this
        // thread's looper.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceHandler = new ServiceHandler(thread.getLooper());
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The type is held in a field, not in the message. If a second start arrives before the
        // first is handled, the handler reads the latest type for both.
        workOrderSubmitType= intent.getIntExtra("WORK_ORDER_SUBMISSION",0);
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);
        // If the process is killed, the service is not restarted until a new start command
        // arrives.
        return START_NOT_STICKY;
    }

    private void submitWorkOrder(WorkOrder workOrder) {
        // Connectivity is checked again here, because the uploads may have run while offline and
        // skipped every item.
        if (NetworkConnection.isConnectedToNetwork(this)) {

            // Both the finish date and the finish time take the same current-time value.
            workOrder.workFinishedDate= Utils.getCurrentTime();
            workOrder.workFinishedTime= Utils.getCurrentTime();
            ((YottaApplication)getApplication()).setCurrentWorkOrder(workOrder);

            // Type 10002 also writes the order to "CloseWo.txt" before it is sent.
            if(workOrderSubmitType==10002){
                Utils.dumpWorkorder(workOrder, "CloseWo.txt");
                APIUtils.getAPIService().closeWorkOrder(Utils.getTokenString(this), "application/json", "utf-8", workOrder).enqueue(callBackForWorkOrders());
            } else if (workOrderSubmitType==10003){
                APIUtils.getAPIService().completeWorkOrder(Utils.getTokenString(this), "application/json", "utf-8", workOrder).enqueue(callBackForWorkOrders());
            } else if (workOrderSubmitType==10004){
                APIUtils.getAPIService().updateWorkOrder(Utils.getTokenString(this),"application/json","utf-8",workOrder).enqueue(callBackForWorkOrders());
            }else if(workOrderSubmitType==10001){
                // The source id is set only for new submissions. Other types send the order
                // unchanged.
                workOrder.workOrderSourceId = 7;
                APIUtils.getAPIService().submitWorkOrder(Utils.getTokenString(this), "application/json", "utf-8", workOrder).enqueue(callBackForWorkOrders());
            }
            // These logs run right after the call is enqueued. The server's response arrives
            // later, in callBackForWorkOrders.
            YLog.d("WorkOrder assigned To",workOrder.workAssignedTo);
            YLog.d("WorkOrder : ",new Gson().toJson(workOrder));

        } else {
            clearSubmissionInProgress();
            failedNotification(getString(R.string.no_internet_connection));
        }
    }

    /**
     * stopSelf runs first, so the service stops whatever the outcome. On success the local copy is
     * deleted and a hard list update is posted. A body with successful == false shows a toast.
     * Every failure clears the in-progress flag. Callbacks arrive on the main thread, which the
     * Toast requires.
     */
    private Callback<BaseResult> callBackForWorkOrders(){
        return new Callback<BaseResult>() {
            @Override
            public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                stopSelf(startId);
                BaseResult result;
                if (response.isSuccessful() && response.body() != null) {
                    result = response.body();
                    if (result.successful) {
                        if(workOrderSubmitType == 10001){
                            YLog.d(TAG, "New Work Order Created");
                        }
                        stopNotification();
                        // The local copy is deleted only after the server has reported success. A
                        // hard list update then tells listeners that the order is gone.
                        controller.deleteWorkOrder(workOrder);
                        sendWOSubmittedMessage(false);
                        workOrderId = null;
                    } else {
                        YLog.d(TAG, "Creation failed" + result.message);
                        Toast.makeText(SubmitWorkOrderService.this, result.message, Toast.LENGTH_LONG).show();
                        clearSubmissionInProgress();
                        workOrderId = null;
                    }
                } else {
                    // The in-progress flag is cleared so the order can be submitted again.
                    clearSubmissionInProgress();
                    failedNotification(response.message());
                    workOrderId = null;
                }
            }

            @Override
            public void onFailure(Call<BaseResult> call, Throwable t) {
                stopSelf(startId);
                clearSubmissionInProgress();
                failedNotification(getString(R.string.unknown_error_retry));
            }
        };
    }

    /**
     * When ongoing is true, the bar is indeterminate and the notification can't be swiped away.
     * When it is false, setProgress(0, 0, false) removes the bar.
     */
    private void showNotification(boolean ongoing,String message){
        mBuilder.setProgress(0, 0, ongoing);
        mBuilder.setContentText(message);
        mBuilder.setOngoing(ongoing);
        mNotifyManager.notify(notificationId, mBuilder.build());
    }

    /**
     * A path that no longer exists is skipped, and the result of delete is not checked.
     */
    private void deleteContentFile(String fileName) {
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Six passes over images, audio and video, before and after. Attachment type: 1 image, 2
     * audio, 3 video. State: 1 before, 2 after. Items that already have an awsPath or have no
     * local path are skipped, so a retry does not upload them again. The local file is deleted and
     * the attachment added as soon as the upload has given the item its URL.
     */
    private void uploadContentToAws(WorkOrder workOrder) {

        // Connectivity is checked for each item. If the network drops partway through, the
        // remaining items keep their localPath and are left for a later attempt.
        for(Image image : workOrder.media.images.beforeImages){
            YLog.i(TAG, "" + image.localPath);
            if (NetworkConnection.isConnectedToNetwork(this) && TextUtils.isEmpty(image.awsPath) && !TextUtils.isEmpty(image.localPath)) {
                // If the upload yields no path, the item keeps its local file and no attachment is
                // added for it.
                image.awsPath = uploadImage(image.localPath);
                if (!TextUtils.isEmpty(image.awsPath)) {
                    deleteContentFile(image.localPath);
                    image.localPath = null;
                    // Each uploaded item adds one attachment record, so the server receives the S3
                    // path together with its type and before/after state.
                    workOrder.attachments.add(getAttachmentForData(image.awsPath, WorkOrderAttachmentType.IMAGE, WorkOrderAttachmentState.BEFORE));
                }
            }
        }


        for(Image image : workOrder.media.images.afterImages){
            YLog.i(TAG, "" + image.localPath);
            if (NetworkConnection.isConnectedToNetwork(this) && TextUtils.isEmpty(image.awsPath) && !TextUtils.isEmpty(image.localPath)) {
                image.awsPath = uploadImage(image.localPath);
                if (!TextUtils.isEmpty(image.awsPath)) {
                    deleteContentFile(image.localPath);
                    image.localPath = null;
                    workOrder.attachments.add(getAttachmentForData(image.awsPath, WorkOrderAttachmentType.IMAGE, WorkOrderAttachmentState.AFTER));
                }
            }
        }


        // Audio and video are uploaded from the file path under a random name, while images are
        // decoded to a Bitmap first.
        for(Audio audio: workOrder.media.audios.beforeAudios){
            YLog.i(TAG, "" + audio.localPath);
            if (NetworkConnection.isConnectedToNetwork(this) && TextUtils.isEmpty(audio.awsPath) && !TextUtils.isEmpty(audio.localPath)) {
                audio.awsPath = uploadVoices(audio.localPath);
                if (!TextUtils.isEmpty(audio.awsPath)) {
                    deleteContentFile(audio.localPath);
                    audio.localPath = null;
                    workOrder.attachments.add(getAttachmentForData(audio.awsPath, WorkOrderAttachmentType.AUDIO, WorkOrderAttachmentState.BEFORE));
                }
            }
        }

        for(Audio audio : workOrder.media.audios.afterAudios){
            YLog.i(TAG, "" + audio.localPath);
            if (NetworkConnection.isConnectedToNetwork(this) && TextUtils.isEmpty(audio.awsPath) && !TextUtils.isEmpty(audio.localPath)) {
                audio.awsPath = uploadVoices(audio.localPath);
                if (!TextUtils.isEmpty(audio.awsPath)) {
                    deleteContentFile(audio.localPath);
                    audio.localPath = null;
                    workOrder.attachments.add(getAttachmentForData(audio.awsPath, WorkOrderAttachmentType.AUDIO, WorkOrderAttachmentState.AFTER));
                }
            }
        }

        for(Video video: workOrder.media.videos.beforeVideos){
            YLog.i(TAG, "" + video.localPath);
            if (NetworkConnection.isConnectedToNetwork(this) && TextUtils.isEmpty(video.awsPath) && !TextUtils.isEmpty(video.localPath)) {
                video.awsPath = uploadVideo(video.localPath);
                if (!TextUtils.isEmpty(video.awsPath)) {
                    deleteContentFile(video.localPath);
                    video.localPath = null;
                    workOrder.attachments.add(getAttachmentForData(video.awsPath, WorkOrderAttachmentType.VIDEO, WorkOrderAttachmentState.BEFORE));
                }
            }
        }

        for(Video video: workOrder.media.videos.afterVideos){
            YLog.i(TAG, "" + video.localPath);
            if (NetworkConnection.isConnectedToNetwork(this) && TextUtils.isEmpty(video.awsPath) && !TextUtils.isEmpty(video.localPath)) {
                video.awsPath = uploadVideo(video.localPath);
                if (!TextUtils.isEmpty(video.awsPath)) {
                    deleteContentFile(video.localPath);
                    video.localPath = null;
                    workOrder.attachments.add(getAttachmentForData(video.awsPath, WorkOrderAttachmentType.VIDEO, WorkOrderAttachmentState.AFTER));
                }
            }
        }
    }

    /**
     * The whole file is decoded into memory before upload. The S3 name comes from getNameForPath.
     */
    private String uploadImage(String localPath) {
        Bitmap image = BitmapFactory.decodeFile(localPath);
        return s3Uploader.uploadImageFile(image, getNameForPath(localPath));
    }

    private String uploadVoices(String localPath) {
        // A random UUID followed by the current millisecond count, so the name does not depend on
        // the file's path.
        String fileName = UUID.randomUUID().toString() + System.currentTimeMillis();
        return s3Uploader.uploadAudioFile(localPath, fileName);
    }

    private String uploadVideo(String localPath) {
        String fileName = UUID.randomUUID().toString() + System.currentTimeMillis();
        return s3Uploader.uploadVideoFile(localPath, fileName);
    }

    private String getNameForPath(String localPath) {
        // Each "/" and "." is replaced by "_" and the millisecond count is appended. For example,
        // "/sdcard/a.jpg" becomes "_sdcard_a_jpg" followed by that number.
        return localPath.replace("/", "_").replace(".", "_") + System.currentTimeMillis();
    }

    /**
     * Builds an attachment for the order held in the field, not a parameter. Integer.parseInt
     * throws on a non-numeric workOrderId, and the catch in handleWorkOrderSubmission turns that
     * into a failure notification.
     */
    private WorkOrderAttachments getAttachmentForData(String relationPath, int attachmentType, int attachmentState) {
        YLog.d(TAG, relationPath);
        WorkOrderAttachments attachment = new WorkOrderAttachments();
        if(workOrder.workOrderId!=null){
            attachment.workOrderId = Integer.parseInt(workOrder.workOrderId);
        }
        attachment.uploadedAttachment = relationPath;
        attachment.workOrderAttachmentTypeId = attachmentType;
        attachment.workOrderAttachmentStatusId = attachmentState;
        attachment.uploadedDate = Utils.getCurrentTime();
        // When createdBy is null, uploadedBy keeps its default value.
        if(workOrder.createdBy!=null){
            attachment.uploadedBy = workOrder.createdBy;
        }
        attachment.isNew = true;
        return attachment;
    }

    /**
     * Type 10004 shows the update-completed text, and every other type shows the submit-completed
     * text. The bar is set full, at 100 of 100.
     */
    private void stopNotification() {
        if(workOrderSubmitType==10004){
            mBuilder.setContentText(getString(R.string.update_wo_completed));
        }else {
            mBuilder.setContentText(getString(R.string.submit_wo_completed));
        }
        mBuilder.setProgress(100, 100, false);
        mNotifyManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Clears the in-progress flag so the order can be submitted again. For a new submission
     * (10001) the cleared flag is not written back to storage.
     */
    private void clearSubmissionInProgress() {
        workOrder.isSubmissionInProgress = false;
        // Stored orders of the other types are saved with the flag cleared, so their saved state
        // matches memory.
        if(workOrderSubmitType!=10001){
            controller.saveWorkOrder(workOrder);
        }
    }

    /**
     * Replaces the progress notification with a dismissible failure message, then stops this
     * start. Every failure path ends here, except a body with successful == false.
     */
    private void failedNotification(String errorMessage) {
        mBuilder.setContentTitle(getString(R.string.submit_wo_failed));
        mBuilder.setProgress(100, 100, false);
        mBuilder.setContentText(errorMessage);
        mBuilder.setAutoCancel(true);
        mBuilder.setOngoing(false);
        mNotifyManager.notify(notificationId, mBuilder.build());
        stopSelf(startId);
    }

    /**
     * A soft update (true) is posted when submission starts, and a hard update (false) after the
     * server accepts the order.
     */
    private void sendWOSubmittedMessage(boolean isSoft){
        WOListUpdateEvent updateEvent = new WOListUpdateEvent();
        updateEvent.isSoftUpdate = isSoft;
        EventBus.getDefault().post(updateEvent);
    }

    /**
     * Returns true if any running service reported by ActivityManager has this class's canonical
     * name.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (SubmitWorkOrderService.class.getCanonicalName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // A non-null mBuilder means a notification was shown, so it is replaced by a failure
        // message. Otherwise the service just stops.
        if (mBuilder != null) {
            failedNotification(getString(R.string.unknown_error_retry));
        } else {
            stopSelf(startId);
        }
        super.onTaskRemoved(rootIntent);
    }
}
