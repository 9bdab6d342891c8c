package com.velvoro.TMAESTRO.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.velvoro.TMAESTRO.R;
import com.velvoro.TMAESTRO.service.UploadLocation;
import com.velvoro.TMAESTRO.util.Common;

/**
 * Shows a single exit button that stops location uploads and ends the whole process.
 */
public class ExitActivity extends AppCompatActivity {
    private static String TAG = "ExitActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try{
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_exit);
            Button exitBtn = findViewById(R.id.button);
            if(exitBtn != null){
                exitBtn.setOnClickListener(onExitClick);
            }
        }catch(Exception e){
            // The log text names AudioActivity, so search logs for that text, not this class.
            Common.writeLogToFile(Log.WARN, TAG, "AudioActivity:onStopRecording" + e.getMessage());
            e.printStackTrace();
        }
    }

    private View.OnClickListener onExitClick = new View.OnClickListener() {
        public void onClick(View arg0) {
            try{
                // The service is stopped before System.exit, so it is asked to stop before the
                // process is killed.
                stopService(new Intent(getApplicationContext(), UploadLocation.class));
                finish();
                // Kills the entire process, not just this screen, so any other activities and
                // services in the app end too.
                System.exit(0);
            }catch(Exception e){
                Common.writeLogToFile(Log.WARN, TAG, "AudioActivity:onStopRecording" + e.getMessage());
                e.printStackTrace();
            }
        }
    };
}
