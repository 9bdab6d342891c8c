package com.velvoro.TMAESTRO.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velvoro.TMAESTRO.R;
import com.velvoro.TMAESTRO.service.RecordAudio;
import com.velvoro.TMAESTRO.service.UploadEvent;
import com.velvoro.TMAESTRO.service.UploadService;
import com.velvoro.TMAESTRO.util.AppPreference;
import com.velvoro.TMAESTRO.util.Common;

import java.io.File;

/**
 * Records audio, replays it with seek controls and moves the file to the upload folder. The single
 * start/record button swaps its own listener between start and stop.
 */
public class AudioActivity extends AppCompatActivity {

    /**
     * Static, so it is shared by any later instance of this activity; each start press replaces it,
     * and onDestroy stops a recording that is still running.
     */
    private static RecordAudio recordAudio;
    MediaPlayer mPlayer;
    private boolean isRecordingAvailable = false;


    private AppPreference appPreference;
    private String TAG = "audiorec";




    @Override
    protected void onCreate(Bundle icicle) {
        try {

            super.onCreate(icicle);
            setContentView(R.layout.activity_audio);
            appPreference = AppPreference.getInstance(this);
            //To start recording we do
            findViewById(R.id.baudio).setOnClickListener(onStartRecording);
            findViewById(R.id.bcancel).setOnClickListener(onCancel);

        } catch (Exception e) {
            Common.writeLogToFile(Log.WARN, TAG, "AudioActivity:onCreate" + e.getMessage());
            e.printStackTrace();
        }
    }

    private View.OnClickListener onStopRecording = new View.OnClickListener() {
        public void onClick(View arg0) {
            try {
                // Set before stopping, so the flag is true even if the stop or playback below
                // throws.
                isRecordingAvailable = true;
                recordAudio.onDestroy();
                Button audio = findViewById(R.id.baudio);
                audio.setText("Start Recording Audio");
                audio.clearAnimation();
                audio.setOnClickListener(onStartRecording);
                System.out.println("Should Play");
                // The path must match where RecordAudio writes, under the name kept in
                // AppPreference; onUpload builds the same path.
                Uri myUri = Uri.parse(getApplicationInfo().dataDir + "/TMAESTRO/CR/"
                        + appPreference.getRecordAudioFilename());

                // create() returns an already prepared player, or null if the file cannot be
                // opened; then start() throws, the exception is logged and the playback and submit
                // buttons stay unwired. The player of an earlier recording is released first.
                if (mPlayer != null) {
                    mPlayer.release();
                }
                mPlayer = MediaPlayer.create(getApplicationContext(), myUri);
                mPlayer.start(); // no need to call prepare(); create() does that for you
                findViewById(R.id.bForward).setOnClickListener(onAudioForward);
                findViewById(R.id.bRewind).setOnClickListener(onAudioRewind);
                findViewById(R.id.bStop).setOnClickListener(onAudioStop);
                findViewById(R.id.bPlay).setOnClickListener(onAudioPlay);
                findViewById(R.id.bPause).setOnClickListener(onAudioPause);
                // Submit appears only after a recording has been stopped, which gives upload a
                // file to move.
                Button submit = findViewById(R.id.bsubmit);
                submit.setVisibility(View.VISIBLE);
                submit.setOnClickListener(onUpload);
            }catch (Exception e) {
                Common.writeLogToFile(Log.WARN, TAG, "AudioActivity:onStopRecording" + e.getMessage());
                e.printStackTrace();
            }
        }
    };

    private OnClickListener onStartRecording = new OnClickListener() {
        public void onClick(View arg0) {
            try {
                // A new recorder is made on every start press, so the previous static reference is
                // dropped.
                recordAudio = new RecordAudio(getApplicationContext());
                recordAudio.onStart();
                Button start = findViewById(R.id.baudio);
                start.setText("Stop");

                // Blink: fades from fully opaque to transparent in 500 ms, then reverses,
                // repeating until clearAnimation() in onStopRecording.
                Animation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(500); //You can manage the time of the blink with this parameter
                anim.setInterpolator(new LinearInterpolator());
                anim.setRepeatCount(Animation.INFINITE);
                anim.setRepeatMode(Animation.REVERSE);
                start.startAnimation(anim);

                findViewById(R.id.baudio).setOnClickListener(onStopRecording);
            }catch (Exception e) {
                Common.writeLogToFile(Log.WARN, TAG, "AudioActivity:onStartRecording" + e.getMessage());
                e.printStackTrace();
            }
        }
    };

    private OnClickListener onAudioForward = new OnClickListener() {
        public void onClick(View arg0) {
            try {
                int position = mPlayer.getCurrentPosition();
                // Skips ahead one second (1000 ms); for example, 4200 ms becomes 5200 ms.
                int seekPosition = position + 1000;  // The DELTA is whatever amount of time you want.
                mPlayer.seekTo(seekPosition);
            }catch (Exception e) {
                Common.writeLogToFile(Log.WARN, TAG, "AudioActivity:onAudioForward" + e.getMessage());
                e.printStackTrace();
            }
        }
    };

    private OnClickListener onAudioRewind= new OnClickListener() {
        public void onClick(View arg0) {
            try {
                int position = mPlayer.getCurrentPosition();
                // Goes back one second; near the start this can give a negative value, for example
                // 300 ms becomes -700 ms.
                int seekPosition = position - 1000;
                mPlayer.seekTo(seekPosition);
            }catch (Exception e) {
                Common.writeLogToFile(Log.WARN, TAG, "AudioActivity:onAudioRewind" + e.getMessage());
                e.printStackTrace();
            }
        }
    };

    private OnClickListener onAudioStop= new OnClickListener() {
        public void onClick(View arg0) {
            try {
                // Stop only rewinds to 0 and does not pause, so a playing track restarts from the
                // beginning.
                mPlayer.seekTo(0);
            }catch (Exception e) {
                Common.writeLogToFile(Log.WARN, TAG, "AudioActivity:onAudioStop" + e.getMessage());
                e.printStackTrace();
            }
        }
    };

    private OnClickListener onAudioPlay= new OnClickListener() {
        public void onClick(View arg0) {
            try {
                mPlayer.start();
            }catch (Exception e) {
                Common.writeLogToFile(Log.WARN, TAG, "AudioActivity:onAudioPlay" + e.getMessage());
                e.printStackTrace();
            }
        }
    };

    private OnClickListener onAudioPause= new OnClickListener() {
        public void onClick(View arg0) {
            try {
                mPlayer.pause();
            }catch (Exception e) {
                Common.writeLogToFile(Log.WARN, TAG, "AudioActivity:onAudioPause" + e.getMessage());
                e.printStackTrace();
            }
        }
    };

    private OnClickListener onUpload= new OnClickListener() {
        public void onClick(View arg0) {
            try {
                // The toast made here is never shown, and the upload continues either way.
                if(!isRecordingAvailable){
                    Toast toast = Toast.makeText(getApplicationContext(),
                            "Please record audio by pressing Start Button!",
                            Toast.LENGTH_LONG);
                }
                File source = new File(getApplicationInfo().dataDir + "/TMAESTRO/CR/"
                        + appPreference.getRecordAudioFilename());
                // Recordings waiting for upload are collected in this folder; the rename below
                // moves the file, keeping its name.
                File root = new File(getApplicationInfo().dataDir + "/TMAESTRO/CRToFtp");
                if (!root.exists()) {
                    try {
                        root.mkdirs();
                    } catch (Exception e) {
                        Common.writeLogToFile(Log.WARN, TAG,
                                "RecordService::makeOutputFile unable to create directory " + root + ": " + e);
                        return;
                    }
                }
                // A failed move queues nothing and keeps the screen open.
                if (!source.renameTo(new File(getApplicationInfo().dataDir + "/TMAESTRO/CRToFtp/"
                        + appPreference.getRecordAudioFilename()))) {
                    Toast.makeText(getApplicationContext(), "Recording not ready for upload", Toast.LENGTH_LONG).show();
                    return;
                }

                Toast toast = Toast.makeText(getApplicationContext(), "Recording uploaded", Toast.LENGTH_LONG);
                toast.show();
                new UploadEvent(getApplicationContext(), Common.STATE_AUDIO, "",
                        AudioActivity.this.getApplicationInfo().dataDir);
                Intent intent1 = new Intent(getApplicationContext(), UploadService.class);
                AudioActivity.this.startService(intent1);
                finish();
            }catch (Exception e) {
                Common.writeLogToFile(Log.WARN, TAG, "AudioActivity:onUpload" + e.getMessage());
                e.printStackTrace();
            }
        }
    };

    private OnClickListener onCancel = new OnClickListener() {
        public void onClick(View v) {
            finish();
        }

    };

    /** A recording still running and the playback player end with the screen. */
    @Override
    protected void onDestroy() {
        if (recordAudio != null) {
            recordAudio.onDestroy();
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onDestroy();
    }

}
