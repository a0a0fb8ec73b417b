/*
 * Records a mono AAC voice clip into a fresh file, or plays back an existing one, depending on
 * VOICE_OPERATION_MODE (0 records, 1 plays VOICE_PATH). Once RECORD_AUDIO is confirmed,
 * proceedVoiceOperation posts a delayed start message to mHandler. The same handler ticks once a
 * second to show elapsed time from the shared count field, and it ends a recording at 180 ticks.
 * Whether recorder and player are null, together with isplaying, decides what the stop and play
 * buttons do. Saving returns the path and media mode with RESULT_OK; cancelling deletes the
 * recording in record mode, and in play mode returns code 299 only after a confirmed retake.
 */
package com.sellador.android.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sellador.android.R;
import com.sellador.android.enums.MediaType;
import com.sellador.android.utils.MediaUtils;
import com.sellador.android.utils.YLog;

import java.io.File;
import java.io.IOException;

public class VoiceRecorderActivity extends AppCompactBaseActivity implements View.OnClickListener {

    private static final String TAG = VoiceRecorderActivity.class.getSimpleName();

    private Button stopRecord, retakeAudio, playrecord;
    private TextView recordElapse;
    /**
     * Seconds elapsed, shared by recording and playback ticks. Each start resets it to 0, so the
     * initial 1 is never shown.
     */
    private int count = 1;
    private static final String AUDIO_RECORDER_FILE_EXT_3GP = ".3gp";
    private static final String AUDIO_RECORDER_FILE_EXT_MP4 = ".mp4";
    private MediaRecorder recorder = null;
    private MediaPlayer player = null;
    private File voiceFile;
    /**
     * Taken from the MEDIA_MODE extra (default 9) and only echoed back in the save result.
     */
    private int mediaMode;
    private String voicePath;
    /**
     * Index into the parallel output_formats and file_exts arrays; 0 selects MPEG_4 paired with
     * ".mp4".
     */
    private int currentFormat = 0;
    private int[] output_formats = {MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.OutputFormat.THREE_GPP};
    private String[] file_exts = {AUDIO_RECORDER_FILE_EXT_MP4, AUDIO_RECORDER_FILE_EXT_3GP};
    /**
     * Ensures proceedVoiceOperation starts recording or playback once per activity instance.
     */
    private boolean isFirsttime;
    private Context mContext;
    private boolean isplaying = false;
    private int opmode;
    /**
     * Set only when a retake is confirmed. It makes cancel and back report 299 in play mode.
     */
    private boolean existingAudioDeleted;


    /**
     * Shows the raw MediaRecorder error codes in a toast; recording state is not changed here.
     */
    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            Toast.makeText(mContext, "Error: " + what + ", " + extra, Toast.LENGTH_SHORT).show();
        }
    };

    private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            Toast.makeText(mContext, "Warning: " + what + ", " + extra, Toast.LENGTH_SHORT).show();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new target file is created for every instance, before any permission check, and it
        // becomes the output path when recording starts.
        voiceFile = MediaUtils.createFile(this, MediaType.VOICE);
        mContext = this;
        mediaMode = getIntent().getIntExtra("MEDIA_MODE", 9);
        setupActionBar();
        getSupportActionBar().setTitle(getString(R.string.audio_recorder));
        setUpUi();
        isFirsttime = true;
        // Either proceeds at once, or proceeds later from onRequestPermissionsResult once the user
        // grants the permission.
        checkVoicePermission();
        if(opmode == 1) retakeAudio.setVisibility(View.GONE);
    }

    private void setUpUi() {
        stopRecord = findViewById(R.id.stop_record);
        retakeAudio = findViewById(R.id.retake_record);
        recordElapse = findViewById(R.id.record_count);
        playrecord = findViewById(R.id.play_rec);
        stopRecord.setOnClickListener(this);
        retakeAudio.setOnClickListener(this);
        playrecord.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void proceedVoiceOperation() {
        // 0 = record, 1 = play an existing file
        opmode = getIntent().getIntExtra("VOICE_OPERATION_MODE", 0);
        if (isFirsttime) {
            YLog.i(TAG, "Mode  :: " + opmode);
            isFirsttime = false;
            if (opmode == 0) {
                // Record mode starts after 500 ms and play mode after 1000 ms; both run on the
                // handler, not inline.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_START_RECORD), 500);
            } else if (opmode == 1) {
                voicePath = getIntent().getStringExtra("VOICE_PATH");
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_START_PLAYING), 1000);
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Releasing the recorder and player on pause frees the microphone and file, and each stop
        // method also removes its pending tick messages.
        if(recorder != null) {
            stopRecording();
        }
        if (null != player)
            stopAudio();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The save and cancel menu is only offered while opmode is 0.
        if (opmode == 0) {
            getMenuInflater().inflate(R.menu.voice_recorder_options, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            cancelActivity();
        } else if (item.getItemId() == R.id.save_record) {
            saveVoice();
        } else if (item.getItemId() == R.id.cancle_record) {
            cancelActivity();
        }
        return super.onOptionsItemSelected(item);
    }

    protected void cancelActivity() {
        // In play mode the player is fully stopped and released before the result is set. In
        // record mode the recorded file is deleted without a toast, so cancelling never leaves a
        // clip behind.
        if (opmode == 1) {
            if (this.isplaying) {
                stopAudio();
            }
            if (this.player != null) {
                player.stop();
                player.reset();
                player.release();
                player = null;
            }
            sendAudioCancelled();
        } else {
            deleteRecord(false);
        }
        finish();
    }

    private void sendAudioCancelled() {
        if(existingAudioDeleted) {
            if (opmode == 1) {
                // 299 is a custom result code; without a confirmed retake no result is set here.
                setResult(299);
            }
        }
    }

    private void startRecording() {
        // Only stop stays enabled while recording, so play and retake cannot run against a file
        // that is still being written.
        stopRecord.setEnabled(true);
        playrecord.setEnabled(false);
        retakeAudio.setEnabled(false);
        recorder = new MediaRecorder();
        // MediaRecorder needs this order: source, output format, encoder and channel settings,
        // output file, then prepare and start. Calling a setter out of order throws
        // IllegalStateException. The settings here give mono AAC at 44.1 kHz and 96 kbps.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(output_formats[currentFormat]);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioChannels(1);
        recorder.setAudioSamplingRate(44100);
        recorder.setAudioEncodingBitRate(96000);
        voicePath = voiceFile.getAbsolutePath();
        recorder.setOutputFile(voicePath);
        recorder.setOnErrorListener(errorListener);
        recorder.setOnInfoListener(infoListener);
        try {
            // count is reset before the first tick, which is sent immediately, so the label starts
            // at 00:00.
            count=0;
            recorder.prepare();
            // The amplitude results are discarded; each call only reads and resets the peak
            // sampled since the previous call.
            getMaxAmplitude();
            recorder.start();
            getMaxAmplitude();
            getMaxAmplitude();
            mHandler.sendMessage(mHandler.obtainMessage(MSG_DO_RECORD));
        } catch (IllegalStateException ex) {
            // A failed prepare or start shows a toast and closes the screen rather than leaving a
            // half-configured recorder.
            YLog.e(TAG, "startRecording():: " + ex.getMessage());
            shortToast(getString(R.string.voice_recording_failed));
            finish();
        } catch (IOException e) {
            YLog.e(TAG, "startRecording():: " + e.getMessage());
            shortToast(getString(R.string.voice_recording_failed));
            finish();
        }
    }

    private void stopRecording() {
        try {
            if (recorder != null) {
                recorder.stop();
                recorder.reset();
                recorder.release();
                // Tick messages are removed after release so the label stops, and recorder is
                // nulled so that onClick and onPause see recording as finished.
                mHandler.removeMessages(MSG_DO_RECORD);
                count = 0;
                recorder = null;
                stopRecord.setEnabled(false);
                playrecord.setEnabled(true);
                retakeAudio.setEnabled(true);
            }
        } catch (RuntimeException ex) {
            // Even if stopping fails (as it does when no audio was captured yet), the recorder is
            // released and the handler, counter and buttons are reset so the screen leaves the
            // recording state.
            ex.printStackTrace();
            recorder.release();
            mHandler.removeMessages(MSG_DO_RECORD);
            count = 0;
            recorder = null;
            stopRecord.setEnabled(false);
            playrecord.setEnabled(true);
            retakeAudio.setEnabled(true);
        }
    }


    /**
     * Scales the raw peak, which is at most 32767, down by 20, so 32767 gives 1638. It returns 0
     * when no recorder exists.
     */
    private int getMaxAmplitude() {
        if (recorder != null)
            return (recorder.getMaxAmplitude() / 20);
        else
            return 0;
    }

    private void stopAudio() {
        // This does nothing unless playback is marked as running and a player exists, so repeated
        // calls are harmless. Afterwards all three buttons are re-enabled and the counter is
        // reset.
        if (isplaying && player != null) {
            YLog.i(TAG, "stopAudio");
            isplaying= false;
            player.stop();
            player.reset();
            player.release();
            player = null;
            mHandler.removeMessages(MSG_DO_AUDIO);
            count = 0;
            recorder = null;
            playrecord.setEnabled(true);
            stopRecord.setEnabled(true);
            retakeAudio.setEnabled(true);
        }
    }

    private void playAudio() {
        // isplaying is set before the player is built so that stopAudio in the catch block
        // actually releases a partly set up player.
        isplaying = true;
        retakeAudio.setEnabled(false);
        stopRecord.setEnabled(true);
        count = 0;
        try {
            // Any previous player is released first, so only one MediaPlayer holds the file at a
            // time.
            if (player != null) {
                player.reset();
                player.release();
                player = null;
            }
            player = new MediaPlayer();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    YLog.i(TAG, "player.setOnCompletionListener");
                    // Completion is the main stop signal; the handler's position check is a
                    // fallback.
                    stopAudio();
                    mHandler.removeMessages(MSG_DO_AUDIO);
                }
            });
            player.setDataSource(voicePath);
            // prepare is synchronous here, so a large file blocks the main thread until it is
            // ready.
            player.prepare();
            player.start();
            mHandler.sendMessage(mHandler.obtainMessage(MSG_DO_AUDIO));
            playrecord.setEnabled(false);
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            YLog.e(TAG, "playAudio() :: " + e.getMessage());
            stopAudio();
        }
    }

    /**
     * To delete pertical recording
     *
     * @param clear
     *            --> if (true)-- > user click the delete and display a message
     *            that File Deleted. if( false) -->if voice file delete in edit
     *            mode.
     */
    private void deleteRecord(boolean clear) {
        // The path is cleared and the label reset only when the file exists; for a missing file,
        // voicePath keeps its old value.
        File file = new File(voicePath);
        if (file.exists()) {
            file.delete();
            voicePath = "";
            recordElapse.setText("0 Sec");
            if (clear) {
                Toast.makeText(mContext, getString(R.string.audio_delete_alert), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showAlert() {
        // Not cancelable, so the user must choose. OK deletes the current clip silently, creates a
        // fresh file and starts recording into it; Cancel only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getString(R.string.new_audio_alert));
        builder.setCancelable(false)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        existingAudioDeleted = true;
                        deleteRecord(false);
                        voiceFile = MediaUtils.createFile(VoiceRecorderActivity.this, MediaType.VOICE);
                        voicePath = voiceFile.getAbsolutePath();
                        startRecording();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    public void saveVoice() {
        // Recording is stopped first so the file is finalised before its path is returned; the
        // path is returned even when no recorder was running.
        saveAndStopRecording();
        Intent intent = new Intent();
        intent.putExtra("VOICE_PATH", voicePath);
        intent.putExtra("MEDIA_MODE", mediaMode);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void saveAndStopRecording() {
        stopRecording();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.stop_record:
                // Stop ends a recording only when no player exists; otherwise it ends playback if
                // playback is running.
                if(recorder!= null && player == null){
                    saveAndStopRecording();
                }else if(isplaying){
                    stopAudio();
                }
                break;
            case R.id.retake_record:
                showAlert();
                break;
            case R.id.play_rec:
                // Play acts as a toggle. It starts only when a non-empty path is present, and
                // otherwise stops playback that is running.
                if(!isplaying && !TextUtils.isEmpty(voicePath)) playAudio(); else if(isplaying) stopAudio();
                break;
            default:
                break;
        }

    }

    static final long TIME_BETWEEN_MESSAGES = 1000;
    private static final int MSG_DO_RECORD = 1, MSG_DO_AUDIO = 2, MSG_START_RECORD=3, MSG_START_PLAYING=4;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * every message runs on the UI thread.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DO_RECORD:
                    // The current count is shown and then incremented. The next tick is queued
                    // before the 180 check, so stopRecording's removeMessages cancels it: 180
                    // ticks is about three minutes.
                    recordElapse.setText(getDurationString(count++));
                    sendMessageDelayed(obtainMessage(MSG_DO_RECORD), TIME_BETWEEN_MESSAGES);
                    if (count == 180) {
                        saveAndStopRecording();
                    }
                    break;
                case MSG_DO_AUDIO:
                    recordElapse.setText(getDurationString(count++));
                    sendMessageDelayed(obtainMessage(MSG_DO_AUDIO), TIME_BETWEEN_MESSAGES);
                    // Stops playback if the position has reached the reported duration, in case
                    // completion did not fire.
                    if (player!= null && player.getCurrentPosition() == player.getDuration()) {
                        stopAudio();
                    }

                    break;
                case MSG_START_RECORD:
                    startRecording();
                    break;
                case MSG_START_PLAYING:
                    playAudio();
                    break;
            }
        }
    };

    /**
     * Hours are dropped by the modulo. For example, 75 gives 01:15, and 3725 becomes 125, which
     * gives 02:05.
     */
    private String getDurationString(int time) {
        int totalseconds = time % 3600;
        int minutes = totalseconds / 60;
        int seconds = totalseconds % 60;
        return String.format("%s:%s", twoDigitString(minutes), twoDigitString(seconds));
    }

    /**
     * Pads single digits, so 7 gives "07"; 0 is special-cased as "00", and values of 10 or more
     * are returned as they are.
     */
    private String twoDigitString(int number) {

        if (number == 0) {
            return "00";
        }

        if (number / 10 == 0) {
            return "0" + number;
        }

        return String.valueOf(number);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // 103 is the request code used by checkVoicePermission. Denial, or an empty result
            // from a cancelled request, shows a toast and closes the screen.
            case 103: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    proceedVoiceOperation();
                } else {
                    Toast.makeText(this, R.string.permission_voice_denied, Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void checkVoicePermission(){
        // Below Android M the permission is granted at install, so the operation proceeds
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                proceedVoiceOperation();
            } else {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    requestPermissionAccess(Manifest.permission.RECORD_AUDIO, 103);
                } else {
                    // The non-cancelable dialog's only button asks for RECORD_AUDIO again, so the
                    // user cannot dismiss it without the system prompt.
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                    dialogBuilder.setMessage(R.string.permission_record_audio);
                    dialogBuilder.setNeutralButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissionAccess(Manifest.permission.RECORD_AUDIO, 103);
                        }
                    });
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.show();
                }
            }
        }else {
            proceedVoiceOperation();
        }
    }

    @Override
    public void onBackPressed() {
        // Sets the 299 result before the default back handling finishes the activity; recording is
        // stopped by onPause.
        sendAudioCancelled();
        super.onBackPressed();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.new_voice_layout;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_voice_toolbar;
    }
}
