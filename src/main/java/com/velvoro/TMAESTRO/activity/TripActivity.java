/*
 * Starts or ends a named trip. The stored trip name is the only marker that a trip is running.
 * onCreate treats an empty name as no trip and labels submit "Start Trip"; otherwise it shows the
 * name read-only and labels submit "End Trip". Submit stores the typed name or clears it, then
 * builds an UploadEvent with the matching state.
 */
package com.velvoro.TMAESTRO.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velvoro.TMAESTRO.R;
import com.velvoro.TMAESTRO.service.UploadEvent;
import com.velvoro.TMAESTRO.util.Common;

public class TripActivity extends AppCompatActivity {
    // Declare event code (meeting, pickup, etc.)
    private int progState = Common.STATE_TRIP_START;   // Start trip
    private String TAG = "velvoro";  // Tag for App logger

    private View.OnClickListener onSubmit = new View.OnClickListener() {
        public void onClick(View v) {
            // Capture Trip Data
            if (progState == Common.STATE_TRIP_START) {
                String mName = ((TextView) findViewById(R.id.name)).getText().toString();
                Common.appPreference.setTripName(mName);
            }
            else {
                // Reset trip name
                Common.appPreference.setTripName("");
            }

            // The instance is not kept, so any effect comes from its constructor, which receives
            // the start or end state chosen in onCreate.
            new UploadEvent(getApplicationContext(), progState, "", getApplicationInfo().dataDir);
            finish();
        }
    };
    private View.OnClickListener onCancel = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_trip);
            Button Confirm = findViewById(R.id.bsubmit);
            Confirm.setVisibility(View.VISIBLE);
            Confirm.setOnClickListener(onSubmit);
            Button Cancel = findViewById(R.id.bcancel);
            Cancel.setVisibility(View.VISIBLE);
            Cancel.setOnClickListener(onCancel);
            // If the stored name is null, isEmpty throws, and the catch leaves progState at its
            // STATE_TRIP_START default with the layout's own button label.
            String tName  = Common.appPreference.getTripName();
            if (tName.isEmpty())
            {
                // It is not already started
                this.progState = Common.STATE_TRIP_START;  // Start Trip
                Confirm.setText("Start Trip");
            }
            else
            {
                // It is in progress
                this.progState = Common.STATE_TRIP_END;  // End Trip
                Confirm.setText("End Trip");
                EditText nameText = findViewById(R.id.name);
                nameText.setText(tName);
                nameText.setEnabled(false);
            }
        }
        catch(Exception e)
        {
            Common.writeLogToFile(Log.WARN, TAG, "PictureActivity:onCreate" + e.getMessage());
            e.printStackTrace();
        }

    }
}
