/*
 * Plays one audio file, given by a path, in a dialog with play, pause/resume and stop buttons, a
 * status line and a seek bar. newInstance stores the path in the arguments, and onCreateView reads
 * it and wires up the controls. playAudio creates a MediaPlayer and starts a Handler loop that
 * calls seekUpdation once a second to refresh the status text and the seek bar. The player field
 * is the shared state: null means nothing is loaded. Play acts only when it is null, while
 * stopAudio, completion and onDestroy release the player, set it back to null and cancel the
 * pending loop message.
 */
package com.sellador.android.fragments;

import android.app.DialogFragment;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sellador.android.R;

public class VoicePlayerFragment extends DialogFragment {

    private String voicePath;
    /**
     * The message code for the once-a-second refresh loop run by mHandler.
     */
    private static final int MSG_DO_AUDIO = 2;
    private Button play, pause, stop;
    private static final String VOICE_PATH = "path";
    private TextView playerState;
    private SeekBar voiceSeekBar;
    /**
     * Counts refresh ticks, shown as mm:ss elapsed time in the status line; playAudio resets it to
     * 0 and seekUpdation advances it only while playing.
     */
    private int count =1;
    private MediaPlayer player = null;
    /**
     * Delay in milliseconds between two loop messages.
     */
    static final long TIME_BETWEEN_MESSAGES = 1000;
    public VoicePlayerFragment() {

    }

    public static VoicePlayerFragment newInstance(String path) {
        VoicePlayerFragment fragment = new VoicePlayerFragment();
        Bundle args = new Bundle();
        args.putString(VOICE_PATH, path);
        fragment.setArguments(args);
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Window settings only apply when the fragment is shown as a dialog, so they are skipped
        // when getDialog returns null.
        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().setWindowAnimations(
                    R.style.AddCommentDialogAnimation);
        }
        View v = inflater.inflate(R.layout.play_voice_layout, container, false);
        voicePath = getArguments().getString(VOICE_PATH);
        play = v.findViewById(R.id.frag_play_voice);
        pause = v.findViewById(R.id.frag_pause_voice);
        stop = v.findViewById(R.id.frag_stop_voice);
        playerState = v.findViewById(R.id.player_state);
        voiceSeekBar = v.findViewById(R.id.seekbartimeline);
        // The bar stays disabled until the player is prepared; onPrepared then sets its max to the
        // duration in milliseconds, so progress values can be passed straight to seekTo.
        voiceSeekBar.setEnabled(false);
        playerState.setVisibility(View.GONE);
        voiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the user's drag seeks; seekUpdation's own progress updates do not.
                if(player != null && fromUser){
                    player.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        play.setOnClickListener(btnClick);
        pause.setOnClickListener(btnClick);
        stop.setOnClickListener(btnClick);
        return v;
    }

    private View.OnClickListener btnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.frag_play_voice:
                    // Play only acts when no player exists, so pressing it during playback does
                    // nothing; after a stop it builds a new player and starts from the beginning.
                    if (player == null && !TextUtils.isEmpty(voicePath)) {
                        playAudio();
                    }
                    break;

                // One button toggles: it pauses a playing player, otherwise it resumes the
                // existing one; the loop message keeps running while paused, so updates continue
                // on their own after resume.
                case R.id.frag_pause_voice:
                    if (player != null && player.isPlaying()) {
                        player.pause();
                        playerState.setText(getString(R.string.player_paused));
                    } else if (player != null && !player.isPlaying()) {
                        player.start();
                        seekUpdation();
                    }
                    break;

                case R.id.frag_stop_voice:
                    stopAudio();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Shows the tick count as mm:ss and moves the bar to the current position in milliseconds; it
     * does nothing when there is no player or it is paused, so paused ticks neither change the
     * display nor advance count.
     */
    public void seekUpdation() {
        if(player != null && player.isPlaying()) {
            playerState.setText(String.format("%s ( %s )", getString(R.string.player_playing), getDurationString(count++)));
            voiceSeekBar.setProgress(player.getCurrentPosition());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.pause();
            player.reset();
            player.release();
            player = null;
        }
        // Cancels any queued loop message so the handler does not touch views after the fragment
        // is destroyed.
        mHandler.removeMessages(MSG_DO_AUDIO);
    }

    private void stopAudio(){
        if (player != null) {
            player.stop();
            player.reset();
            player.release();
            player = null;
            playerState.setText(getString(R.string.player_stopped));
            // A full bar marks the finished state, and disabling it stops drags now that no player
            // exists.
            voiceSeekBar.setProgress(voiceSeekBar.getMax());
            voiceSeekBar.setEnabled(false);
        }
        mHandler.removeMessages(MSG_DO_AUDIO);
    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DO_AUDIO:
                    // The next tick is queued before the work, so the loop continues; if stopAudio
                    // runs below, its removeMessages cancels this just-queued message and ends the
                    // loop.
                    sendMessageDelayed(obtainMessage(MSG_DO_AUDIO),
                            TIME_BETWEEN_MESSAGES);
                    seekUpdation();
                    // This exact end check is a second path to stopping, alongside the completion
                    // listener set in playAudio.
                    if(player != null && player.getCurrentPosition() == player.getDuration()) {
                        stopAudio();
                    }
                    break;
            }
        }
    };

    private void playAudio(){
        playerState.setText(getString(R.string.player_loading));
        playerState.setVisibility(View.VISIBLE);
        player = new MediaPlayer();
        try {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) {
                    stopAudio();
                }
            });
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    voiceSeekBar.setMax(player.getDuration());
                    voiceSeekBar.setEnabled(true);
                    playerState.setText(getString(R.string.player_playing));
                    seekUpdation();
                }
            });
            player.setDataSource(voicePath);
            // prepare blocks until the file is ready or throws, so start can follow directly; any
            // failure lands in the catch below.
            player.prepare();
            player.start();
            // count++ in seekUpdation returns the old value, so the first tick shows 00:00 and the
            // 75th shows 01:15.
            count = 0;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_DO_AUDIO));
        } catch (Exception e) {
            e.printStackTrace();
            // A file that cannot be played leaves no player behind, so play can be pressed again.
            player.release();
            player = null;
            playerState.setText(getString(R.string.error));
        }
    }

    private String getDurationString(int seconds) {
        // Hours are dropped: 75 gives minutes 1 and secs 15, so "01:15"; 3700 gives 3700 % 3600 =
        // 100, so "01:40".
        int minutes = seconds % 3600 / 60;
        int secs = seconds % 60;
        return String.format("%s:%s",
                twoDigitString(minutes), twoDigitString(secs));
    }

    private String twoDigitString(int number) {
        // Pads to two digits: 0 gives "00", 7 gives "07" and 42 gives "42".
        if (number == 0) {
            return "00";
        }
        if (number / 10 == 0) {
            return "0" + number;
        }
        return String.valueOf(number);
    }

}
