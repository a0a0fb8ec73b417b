/*
 * Sends one saved move-out to the server, then its media, on a background HandlerThread. Each
 * start request is queued to ServiceHandler. The move-out is loaded by id, and its data is posted
 * through Retrofit unless it was already sent. Its voice, video and image files are then uploaded
 * to S3 through AwsS3Provider, and the move-out is submitted again with the resulting URLs. The
 * fields moveOut, mBuilder, mNotifyManager and serviceId carry per-request state shared by these
 * steps and their callbacks. showStatusbarNotification must run before any notify call, because it
 * creates the builder and manager.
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

import com.sellador.android.R;
import com.sellador.android.api.APIUtils;
import com.sellador.android.aws.AwsS3Provider;
import com.sellador.android.controllers.MoveoutController;
import com.sellador.android.controllers.ProfileController;
import com.sellador.android.enums.MoveOutType;
import com.sellador.android.events.MoveOutTransmitted;
import com.sellador.android.model.ApplicationEssentials;
import com.sellador.android.model.ImageAttachments;
import com.sellador.android.model.MoveOut;
import com.sellador.android.model.MoveOutInfo;
import com.sellador.android.model.MoveOutRoomType;
import com.sellador.android.model.MoveOutRoomTypeAttributes;
import com.sellador.android.utils.NetworkConnection;
import com.sellador.android.utils.Utils;
import com.sellador.android.utils.YLog;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MoveOutTransmitService extends Service {
    private static final String TAG = MoveOutTransmitService.class.getSimpleName();
    /**
     * Message code that handleMessage accepts; messages with any other code are ignored.
     */
    private static final int StartService = 1;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    private AwsS3Provider s3Uploader;
    private MoveOut moveOut;
    /**
     * Set to the start id of the latest onStartCommand and passed to stopSelf(int) by
     * stopThisService.
     */
    private int serviceId;
    /**
     * One fixed id is used for the foreground notification and every progress update, so each
     * update replaces the previous one.
     */
    private int notificationId = 10002;
    /**
     * Bound to the HandlerThread's looper in onCreate; onStartCommand depends on it existing.
     */
    private ServiceHandler mServiceHandler;

    /**
     * Handles start requests one at a time, in arrival order, on the background looper, so
     * blocking uploads never run on the main thread.
     */
    private final class ServiceHandler extends Handler {

        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == StartService) {
                Intent intent = (Intent) msg.obj;
                handleSubmitMoveout(intent);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    /**
     * Android stops the service only if the given id is the most recent start id it has delivered.
     */
    private void stopThisService() {
        stopSelf(serviceId);
    }

    @Override
    public void onCreate() {
        // The stored profile essentials configure the S3 uploader once per service instance.
        ProfileController controller = new ProfileController(this);
        ApplicationEssentials applicationEssentials = controller.getEssentials();
        s3Uploader = new AwsS3Provider(applicationEssentials, this);
        // Created once per service instance; every later start request is queued to this one
        // thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceHandler = new ServiceHandler(thread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = mServiceHandler.obtainMessage();
        // Overwritten by each new start, so stopThisService always uses the newest id.
        serviceId = startId;
        msg.arg1 = startId;
        msg.what = StartService;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
        // START_STICKY lets the system recreate the service after killing it and deliver a null
        // intent, which handleSubmitMoveout answers by stopping.
        return START_STICKY;
    }

    /**
     * Shows the notification first so mBuilder and mNotifyManager exist; on Android O and later
     * this also moves the service to the foreground. With no network, the move-out is only flagged
     * isReadyToTransmit and saved, and submitMoveout treats that flag as pending work on a later
     * run.
     */
    private void handleSubmitMoveout(Intent intent) {
        showStatusbarNotification();
        if (intent != null) {
            if (NetworkConnection.isConnectedToNetwork(getApplicationContext())) {
                submitMoveout(intent);
            } else {
                String id = intent.getStringExtra("moveOutId");
                YLog.d(TAG, "onHandleIntent NO Network :: " + id);
                if (!TextUtils.isEmpty(id)) {
                    MoveoutController controller = new MoveoutController(getApplicationContext());
                    moveOut = controller.getMoveOut(id);
                    if (moveOut != null) {
                        moveOut.isReadyToTransmit = true;
                        controller.saveMoveOut(moveOut);
                        // On the offline path the notification ends with the completed text and a
                        // full progress bar.
                        mBuilder.setContentText(getString(R.string.mo_transmit_complete)).setProgress(100, 100, false);
                        mNotifyManager.notify(notificationId, mBuilder.build());
                    }
                }
                // stopSelf() with no id stops the service whatever start ids came later.
                stopSelf();
            }
        } else {
            stopSelf();
        }
    }

    /**
     * Picks the first step still needed. For example, isDataTransmited false leads to
     * transmitData, which posts transferImageAndVoice once the data is accepted. isDataTransmited
     * true goes straight to the media uploads.
     */
    private void submitMoveout(Intent intent) {
        String moveOutId = intent.getStringExtra("moveOutId");
        YLog.d(TAG, "submitMoveout () :: "+moveOutId);
        if (!TextUtils.isEmpty(moveOutId)) {
            showStatusbarNotification();
            MoveoutController controller = new MoveoutController(getApplicationContext());
            moveOut = controller.getMoveOut(moveOutId);
            if (moveOut != null) {
                // A move-out with an empty lastUpdatedBy is not sent; a toast is shown and the
                // service stops below.
                if (!TextUtils.isEmpty(moveOut.lastUpdatedBy)) {
                    // Any pending flag, or the ready-to-transmit flag, starts sending. A move-out
                    // with every transmitted flag set and not marked ready falls through to the
                    // stop.
                    if (moveOut.isReadyToTransmit || !moveOut.isPicturesTransmited || !moveOut.isVoiceTransmited
                        || !moveOut.isDataTransmited || !moveOut.isTransmitted) {
                        if (!moveOut.isDataTransmited) {
                            transmitData();
                        } else {
                            transferImageAndVoice();
                        }
                        return;
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.unknown_profile_id), Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Nothing is sent, so the service stops here; the sending steps stop it themselves.
        stopThisService();
    }

    /**
     * Builds a fresh builder on each call, on the "submit_inspection" channel, with indeterminate
     * progress. On Android O and later startForeground is called, which a service started with
     * startForegroundService must do.
     */
    private void showStatusbarNotification() {
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this, "submit_inspection")
                .setContentTitle(getString(R.string.move_out_transmit))
                .setContentText(getString(R.string.transmiting_mo_data))
                .setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setProgress(0, 0, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(notificationId, mBuilder.build());
        } else {
            mNotifyManager.notify(notificationId, mBuilder.build());
        }
    }

    /**
     * Persists the completed state before showing the completed text.
     */
    private void completeAndNotify() {
        completeMo();
        mBuilder.setContentText(getString(R.string.mo_transmit_complete)).setProgress(100, 100, false);
        mNotifyManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Saves moveOut as it stands, including per-attribute upload flags and URLs, so a later
     * attempt skips media already uploaded.
     */
    private void failedNotify(String message) {
        saveFailedMo();
        mBuilder.setContentText(message).setProgress(100, 100, false);
        mNotifyManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Runs on the handler thread, and every upload blocks. For each attribute, voice is uploaded
     * only while connected, while video has no connectivity check. Each image is uploaded only
     * while connected and not yet uploaded. Any exception marks the transmit as failed and stops
     * the service.
     */
    private void transferImageAndVoice() {
        try {
            MoveoutController controller = new MoveoutController(getApplicationContext());
            for (MoveOutRoomType moveOutRoomType : moveOut.roomTypes) {
                for (MoveOutRoomTypeAttributes attributes : moveOutRoomType.attributes) {
                    if (NetworkConnection.isConnectedToNetwork(getApplicationContext())) {
                        // A URL or the transmitted flag marks voice as done, so a retry never
                        // uploads it twice.
                        if ((attributes.voiceCommetPath != null) && !attributes.isVoiceTransmitted && (attributes.awsVoiceUrl == null)) {
                            attributes.awsVoiceUrl = uploadVoiceToS3(attributes.voiceCommetPath);
                            YLog.d(TAG, "AWS Voice Path" + attributes.awsVoiceUrl);
                            attributes.isVoiceTransmitted = true;
                        }
                    }
                    if ((attributes.videoCommentPath != null) && !attributes.isVideoTransmitted && (attributes.awsVideoUrl == null)) {
                        attributes.awsVideoUrl = uploadVideoToS3(attributes.videoCommentPath);
                        YLog.d(TAG, "AWS Voice Path" + attributes.awsVideoUrl);
                        attributes.isVideoTransmitted = true;
                    }
                    if (attributes.imageAttachments != null) {
                        for (ImageAttachments imageAttachments : attributes.imageAttachments) {
                            if (NetworkConnection.isConnectedToNetwork(getApplicationContext()) && !imageAttachments.isUploaded) {
                                uploadImageToS3(imageAttachments);
                            }
                        }
                    }
                    // Progress goes back to indeterminate after each attribute, since no count of
                    // finished items is tracked.
                    mBuilder.setProgress(0, 0, true);
                    mNotifyManager.notify(notificationId, mBuilder.build());
                    // Saved after every attribute, so uploads finished before a crash or kill are
                    // kept.
                    controller.saveMoveOut(moveOut);
                }
            }
            // Uploads can be skipped offline or for missing files, so completeness is checked
            // again before the final submit.
            if (allMediaSubmitted(moveOut)) {
                submitMOWithAttachments();
            } else {
                failedNotify(getString(R.string.error));
                stopThisService();
            }
        } catch (Exception e) {
            e.printStackTrace();
            failedNotify(getString(R.string.error));
            stopThisService();
        }
    }

    /**
     * Returns false at the first voice, video or image that has a local path but neither a
     * transmitted flag nor a URL. An image whose file does not exist is left untouched by
     * uploadImageToS3, so it keeps this false on every run.
     */
    private boolean allMediaSubmitted(MoveOut moveOut) {
        for (MoveOutRoomType moveOutRoomType : moveOut.roomTypes) {
            for (MoveOutRoomTypeAttributes attributes : moveOutRoomType.attributes) {
                if (attributes.voiceCommetPath != null && !attributes.isVoiceTransmitted && attributes.awsVoiceUrl == null) {
                    return false;
                }
                if (attributes.videoCommentPath != null && !attributes.isVideoTransmitted && attributes.awsVideoUrl == null) {
                    return false;
                }
                if (attributes.imageAttachments != null) {
                    for (ImageAttachments imageAttachments : attributes.imageAttachments) {
                        if (imageAttachments.attributeImagePath != null && !imageAttachments.isUploaded && imageAttachments.awsImageUrl == null) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Posts the whole move-out, now carrying S3 URLs, through the same API call as transmitData.
     * On success the move-out is completed, the event is posted, the service stops and
     * MoveOutBackgroundSubmitService is started.
     */
    private void submitMOWithAttachments() {
        MoveOutInfo moveoutInfo = new MoveOutInfo();
        moveoutInfo.moveOutInfo = moveOut;
        if (NetworkConnection.isConnectedToNetwork(this)) {
            String token = Utils.getTokenString(this);
            Call<MoveOut> callBackMoveoutData = APIUtils.getAPIService().submitCompletedMoveout(token, "application/json", "utf-8", moveoutInfo);
            callBackMoveoutData.enqueue(new Callback<MoveOut>() {
                @Override
                public void onResponse(Call<MoveOut> call, Response<MoveOut> response) {
                    stopSelf();
                    if (response.isSuccessful()) {
                        completeAndNotify();
                        broadCastSave();
                        stopThisService();
                        // The follow-up service is started from the application context after this
                        // service has asked to stop.
                        Intent submitService = new Intent(getApplicationContext(), MoveOutBackgroundSubmitService.class);
                        startService(submitService);
                    } else {
                        failedNotify(getString(R.string.mo_transmit_failed));
                        stopSelf();
                    }
                }

                @Override
                public void onFailure(Call<MoveOut> call, Throwable t) {
                    failedNotify(getString(R.string.mo_transmit_failed));
                    stopSelf();
                }
            });
        } else {
            stopSelf();
            failedNotify(getString(R.string.no_internet_connection));
        }
        
    }

    /**
     * Acts only on an attachment with a local path and no URL. The whole file is decoded into a
     * Bitmap and passed to the uploader under a generated key. If the file is missing, no field
     * changes and the attachment stays pending.
     */
    private void uploadImageToS3(ImageAttachments imageAttachments) {
        if (imageAttachments != null && imageAttachments.attributeImagePath != null && imageAttachments.awsImageUrl == null) {
            Bitmap imageBitmap = null;
            YLog.d(TAG, "Image Path" + imageAttachments.attributeImagePath);
            File moveoutFile = new File(imageAttachments.attributeImagePath);
            String path = getNameForPath(imageAttachments.attributeImagePath);
            YLog.d(TAG, "path "+ path );
            if (moveoutFile.exists()) {
                imageBitmap = BitmapFactory.decodeFile(moveoutFile.getAbsolutePath());
                String awsImageUrl = s3Uploader.uploadImageFile(imageBitmap, path);
                imageAttachments.awsImageUrl = awsImageUrl;
                YLog.d(TAG, "AWS path " + awsImageUrl );
                imageAttachments.isUploaded = true;
            }

        }
    }

    /**
     * Returns whatever URL the uploader gives back; the caller marks voice as transmitted
     * regardless of that value.
     */
    private String uploadVoiceToS3(String voicePath) {
        YLog.d(TAG, "Voice Path" + voicePath);
        return s3Uploader.uploadAudioFile(voicePath, getNameForPath(voicePath));
    }

    /**
     * Same pattern as the voice upload, using the uploader's video method.
     */
    private String uploadVideoToS3(String videoPath) {
        YLog.d(TAG, "Voice Path" + videoPath);
        return s3Uploader.uploadVideoFile(videoPath, getNameForPath(videoPath));
    }

    /**
     * Builds an upload key from the file name. For example, "/sdcard/room/img.01.jpg" gives
     * "img.01.jpg", then "img_01_jpg", then that text followed by the current time in
     * milliseconds. A path without "/" gives lastIndexOf -1, so the whole string is used.
     */
    private String getNameForPath(String mediaPath) {
        String name = mediaPath.substring(mediaPath.lastIndexOf("/") + 1);
        name = name.replace(".", "_");
        name = name + System.currentTimeMillis();
        return name;
    }

    /**
     * Marks the move-out as fully transmitted and moves it to HISTORY with the current time, then
     * saves it.
     */
    private void completeMo() {
        MoveoutController controller = new MoveoutController(getApplicationContext());
        moveOut.isVoiceTransmited = true;
        moveOut.isPicturesTransmited = true;
        moveOut.moveOutstate = MoveOutType.HISTORY;
        moveOut.isTransmitted = true;
        moveOut.transmittedDate = System.currentTimeMillis();
        YLog.d(TAG,"completeMo() :: "+moveOut.isTransmitted);
        controller.saveMoveOut(moveOut);
    }

    private void saveFailedMo() {
        MoveoutController controller = new MoveoutController(getApplicationContext());
        controller.saveMoveOut(moveOut);
    }

    /**
     * Subscribers to the default EventBus receive MoveOutTransmitted on each successful final
     * submit.
     */
    private void broadCastSave() {
        YLog.d(TAG, " MO TRANSMIT COMOLETED");
        EventBus.getDefault().post(new MoveOutTransmitted());
    }

    /**
     * First send: the move-out goes out without media URLs. A successful response with a body sets
     * isDataTransmited and saves it, so later runs skip straight to the uploads.
     */
    private void transmitData() {
        MoveOutInfo moveoutInfo = new MoveOutInfo();
        moveoutInfo.moveOutInfo = moveOut;
        if (NetworkConnection.isConnectedToNetwork(this)) {
            String token = Utils.getTokenString(this);
            Call<MoveOut> callBackMoveoutData = APIUtils.getAPIService().submitCompletedMoveout(token, "application/json", "utf-8", moveoutInfo);
            callBackMoveoutData.enqueue(new Callback<MoveOut>() {
                @Override
                public void onResponse(Call<MoveOut> call, Response<MoveOut> response) {
                    stopSelf();
                    // A successful status with an empty body is treated as a failure.
                    if (response.isSuccessful() && response.body() != null) {
                        MoveoutController controller = new MoveoutController(getApplicationContext());
                        moveOut.isDataTransmited = true;
                        controller.saveMoveOut(moveOut);
                        // The uploads block, so they go back to the service's handler thread.
                        mServiceHandler.post(MoveOutTransmitService.this::transferImageAndVoice);
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.error,Toast.LENGTH_SHORT).show();
                        stopSelf();
                        failedNotify(getString(R.string.error));
                    }
                }

                @Override
                public void onFailure(Call<MoveOut> call, Throwable t) {
                    Toast.makeText(getApplicationContext(),R.string.error,Toast.LENGTH_SHORT).show();
                    stopSelf();
                    failedNotify(getString(R.string.error));
                }
            });
        } else {
            stopSelf();
            failedNotify(getString(R.string.error));
        }
    }

    /**
     * Matches running services by class name. On Android O and later getRunningServices reports
     * only the caller's own services, which is enough for this check.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(
                    MoveOutTransmitService.class.getCanonicalName())) {
                return true;
            }
        }
        return false;
    }

}
