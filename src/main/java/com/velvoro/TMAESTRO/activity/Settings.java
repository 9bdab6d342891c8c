/*
 * Lets the user pick a mode of transport and stores it in Common.appPreference. onCreate wires
 * submit and cancel, then checks the radio button that matches the stored value. Submit maps the
 * checked button's position to one of four names, saves it and closes; cancel closes without
 * saving.
 */
package com.velvoro.TMAESTRO.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.velvoro.TMAESTRO.R;
import com.velvoro.TMAESTRO.util.Common;

public class Settings extends AppCompatActivity {

    private String TAG = "velvoro";  // Tag for App logger

    private View.OnClickListener onSubmit = new View.OnClickListener() {
        public void onClick(View v) {
            // Find selected transport mode
            RadioGroup rg = findViewById(R.id.radioTransport);
            // The 1-based position decides the mode, e.g. the third button gives index 2 and
            // rValue 3, which is "Bus". With nothing checked, the result is 0 and the default
            // "Bike" is saved.
            int rValue = rg.indexOfChild(rg.findViewById(rg.getCheckedRadioButtonId())) + 1;
            switch(rValue)
            {
            // The cases assume the group's buttons are ordered Bike, Car, Bus, Train.
            case 2:
                    Common.appPreference.setModeTransport("Car");
                    break;
            case 3:
                    Common.appPreference.setModeTransport("Bus");
                    break;
            case 4:
                    Common.appPreference.setModeTransport("Train");
                    break;
            case 1:
                    Common.appPreference.setModeTransport("Bike");
                    break;
            default:
                    Common.appPreference.setModeTransport("Bike");
                    break;
            }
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
            setContentView(R.layout.activity_settings);
            Button Confirm = findViewById(R.id.bsubmit);
            Confirm.setVisibility(View.VISIBLE);
            Confirm.setOnClickListener(onSubmit);
            Button Cancel = findViewById(R.id.bcancel);
            Cancel.setVisibility(View.VISIBLE);
            Cancel.setOnClickListener(onCancel);

            // Set Actual preferred Transport in Radio-Group
            String tValue = Common.appPreference.getModeTransport();
            RadioButton    rb = null;
            if (tValue.contentEquals("Bike"))
            {
                rb = findViewById(R.id.rbBike);
            }
            if (tValue.contentEquals("Car"))
            {
                rb = findViewById(R.id.rbCar);
            }
            if (tValue.contentEquals("Bus"))
            {
                rb = findViewById(R.id.rbBus);
            }
            if (tValue.contentEquals("Train"))
            {
                rb = findViewById(R.id.rbTrain);
            }
            rb.setChecked(true);
        }
        catch(Exception e)
        {
            Common.writeLogToFile(Log.WARN, TAG, "Settings:onCreate" + e.getMessage());
            e.printStackTrace();
        }

    }
}
