/*
 * Acts as the home screen of a signed-in session. onCreate turns away anyone whose stored login
 * state is neither logged in nor logged in but unsent. Otherwise it starts the location upload
 * service, wires the menu tiles, records the login event and marks the session active. Each
 * onResume restarts the upload service and checks for a date change or a logout. Session state
 * lives in Common.progState (login, active, break) and in the login state kept by
 * Common.appPreference, which the break toggle, the tile clicks and the three logout paths all
 * read or write. Events are created as UploadEvent objects, and UploadService is started after
 * most of them so they get sent.
 */
package com.velvoro.TMAESTRO.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velvoro.TMAESTRO.R;
import com.velvoro.TMAESTRO.cust_activity.ExpenseActivity;
import com.velvoro.TMAESTRO.data.SchTask;
import com.velvoro.TMAESTRO.service.GetTasks;
import com.velvoro.TMAESTRO.service.UploadEvent;
import com.velvoro.TMAESTRO.service.UploadLocation;
import com.velvoro.TMAESTRO.service.UploadService;
import com.velvoro.TMAESTRO.util.AppPreference;
import com.velvoro.TMAESTRO.util.Common;

import java.util.ArrayList;
import java.util.Date;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static and public, so one list is shared by every instance and by any class that reads
     * MainActivity.tasksList.
     */
    public static ArrayList<SchTask> tasksList = new ArrayList<>();
    private String TAG = "velvoro";
    private String TAGL = "velvoro";


    /**
     * Runs its steps in a fixed order inside one try block; if any step throws, the remaining
     * steps, including registering the uncaught-exception handler, are skipped and only a warning
     * is logged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int prValue;

        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            Common.appPreference = AppPreference.getInstance(this);
            // Read before the state is overwritten with LOGGED_IN further down, so prValue still
            // tells whether the login event has yet to be recorded.
            prValue = Common.appPreference.getLoginState();
            // Any other state closes the screen at once, so no service starts, no listener is set
            // and progState is left untouched.
            if ((prValue != Common.LOGGED_IN) && (prValue != Common.LOGGED_IN_NOTSENT)) {
                this.finish();
                return;
            }

            // Start service for Location update
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Common.writeLogToFile(0,TAG, "Started Location Service in foreground");
                this.startForegroundService(new Intent(this.getApplicationContext(),
                        UploadLocation.class));
            } else {
                Common.writeLogToFile(0,TAG, "Start normal Location Service");
                this.startService(new Intent(this.getApplicationContext(),
                        UploadLocation.class));
            }

            // Every tile uses this activity as its click listener except the break tile, which
            // uses onBreak; the picture, expense, video and break tiles are hidden, so only the
            // meeting, task and logout tiles show.
            LinearLayout btn = findViewById(R.id.mtgLt);
            btn.setOnClickListener(this);
            btn = findViewById(R.id.pctLt);
            btn.setOnClickListener(this);
            btn.setVisibility(View.GONE);
            btn = findViewById(R.id.taskLt);
            btn.setOnClickListener(this);
            btn = findViewById(R.id.expenseLt);
            btn.setOnClickListener(this);
            btn.setVisibility(View.GONE);
            btn = findViewById(R.id.videoLt);
            btn.setOnClickListener(this);
            btn.setVisibility(View.GONE);
            btn = findViewById(R.id.brkLt);
            btn.setOnClickListener(onBreak);
            btn.setVisibility(View.GONE);
            btn = findViewById(R.id.logoutLt);
            btn.setOnClickListener(this);

            Common.progState = Common.STATE_LOGIN;

            // Write the login event once a location is known, or when the timer expires
            if (prValue == Common.LOGGED_IN_NOTSENT) {
                // Ticks about every 2 s over 10 s. The first tick that finds a stored latitude
                // above zero records the login event; if none does, onFinish records it at the 10
                // s mark. writtenLogin makes sure exactly one of the two writes happens.
                new CountDownTimer(10000, 2000) {
                    boolean writtenLogin = false;
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // A latitude of zero or less counts as no fix yet, so the event is left
                        // for a later tick or for onFinish.
                        if( (Common.appPreference.getLat()>0) && !writtenLogin) {
                            new UploadEvent(MainActivity.this.getApplicationContext(), Common.STATE_LOGIN,
                                    "", MainActivity.this.getApplicationInfo().dataDir);
                            writtenLogin=true;
                        }
                    }
                    @Override
                    public void onFinish() {
                        // Timer expires, force write successful login event
                        if (!writtenLogin) {
                            new UploadEvent(MainActivity.this.getApplicationContext(), Common.STATE_LOGIN,
                                    "", MainActivity.this.getApplicationInfo().dataDir);
                            writtenLogin = true;
                        }
                    }
                }.start();

            }
            // Set right after the timer starts, not after the event is written, so a later
            // onCreate sees LOGGED_IN and does not start a second timer.
            Common.appPreference.setLoginstate(Common.LOGGED_IN);
            this.startService(new Intent(this.getApplicationContext(), UploadService.class));

            // Moves from STATE_LOGIN to STATE_ACTIVE, the state onBreak needs before it will start
            // a break.
            Common.progState = Common.STATE_ACTIVE;

            //setup handler for uncaught exception
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                // Replaces the default handler for every thread in the process, so any later crash
                // goes to handleUncaughtException.
                public void uncaughtException(Thread thread, Throwable e) {
                    handleUncaughtException(thread, e);
                }
            });

        } catch (Exception e){
            Common.writeLogToFile(Log.WARN,TAGL, "Main: onCreate" + e.getMessage());
        }
    }


    /**
     * Logs the crash message, asks for ExceptionActivity and then ends the process with exit
     * status 2.
     */
    private void handleUncaughtException (Thread t, Throwable e) {
        Common.writeLogToFile(Log.WARN,TAG, "Main: Uncaught Exception: " + e.getMessage());
        startActivity(new Intent(getApplicationContext(), ExceptionActivity.class));
        // The crashed thread cannot go on, so the process ends and the crash screen asked for
        // above comes up in a new one.
        System.exit(2);
    }


    /**
     * Runs on each return to the screen. The date check runs before the logout check, so a logout
     * made by the date check leads to ExitActivity in the same pass.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
            //Start UploadService
            startService(new Intent(getApplicationContext(), UploadService.class));

            // Display Trip Name
            if (!Common.appPreference.getTripName().isEmpty()) {
                TextView txtEnd = findViewById(R.id.lText);
                txtEnd.setText("End-> " + Common.appPreference.getTripName());
            }

            // If the date changed, log out
            checkAndActDateChanged();

            // Just in case exit saying no user found
            checkLoggedOut();
        } catch (Exception e) {
            Common.writeLogToFile(Log.WARN,TAGL, "MainActiviy:onResume" + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Compares the stored year, month and day of the last activity with getYear, getMonth and
     * getDate of the current Date. Example: stored day 14, today 15, same year and month gives a
     * toast, sets LOGGED_OUT, writes an auto-logout event carrying the old time text and starts
     * UploadService. A full match refreshes the stored values through Common.storeCurrentDateTime.
     * Nothing happens when already logged out or when no last-activity time is stored.
     */
    public void checkAndActDateChanged() {
        Date date=new Date();
        String prevDateTime = Common.appPreference.getLastActivityDateTime();
        if (Common.appPreference.getLoginState() == Common.LOGGED_OUT) {
            return;
        }

        if (prevDateTime.length() > 0 ) {
            // Compare with current date and store to file
            if ((Common.appPreference.getLastActivityYear() != date.getYear()) ||
                (Common.appPreference.getLastActivityMonth() != date.getMonth()) ||
                (Common.appPreference.getLastActivityDay() != date.getDate())) {
                Toast.makeText(this, "Date changed. Logging out.....\n" + prevDateTime, Toast.LENGTH_LONG).show();
                Common.appPreference.setLoginstate(Common.LOGGED_OUT);
                // write logout with last activity
                new UploadEvent(getApplicationContext(), Common.STATE_AUTO_LOGOUT, prevDateTime, getApplicationInfo().dataDir);
                // Force a upload
                startService(new Intent(getApplicationContext(), UploadService.class));
            }
            else {
                // Store today's day, month, year
                Common.storeCurrentDateTime();
            }
        }
    }


    /**
     * Opens ExitActivity when the stored state is LOGGED_OUT; this activity itself is not finished
     * here.
     */
    public void checkLoggedOut() {
        int prValue = Common.appPreference.getLoginState();
        if (prValue == Common.LOGGED_OUT) {
            Intent intent = new Intent(this, ExitActivity.class);
            startActivity(intent);
        }
    }
    //---------------------------------------------------------------------------------------------
    // End Resume
    //---------------------------------------------------------------------------------------------








    @Override
    public void onClick(View v) {

        // While on break every tile handled here is refused with a toast; the break tile has its
        // own listener and stays usable.
        try {
            if (Common.progState == Common.STATE_BREAK) {
                Toast.makeText(this, "Please Resume from Break!", Toast.LENGTH_LONG).show();
                return;
            }

            // Only shows a dialog when GPS is off and does not wait for it, so the chosen screen
            // below still opens.
            EnableGPS();

            switch (v.getId()) {
                case R.id.mtgLt:
                    Intent intent1 = new Intent(this, MeetingActivity.class);
                    startActivity(intent1);
                    break;
                case R.id.pctLt:
                    Intent intent2 = new Intent(this, PictureActivity.class);
                    startActivity(intent2);
                    break;
                case R.id.taskLt:
                    // TaskListActivity opens once the fetch has filled tasksList.
                    GetTasks asyncTask = new GetTasks() {
                        @Override
                        protected void onPostExecute(String result) {
                            super.onPostExecute(result);
                            Intent intent3 = new Intent(MainActivity.this, TaskListActivity.class);
                            startActivity(intent3);
                        }
                    };
                    // From Honeycomb on, execute() runs tasks one after another on a single
                    // thread, so the thread pool lets this fetch run beside other AsyncTasks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        asyncTask.execute();
                    }
                    break;
                case R.id.expenseLt:
                    Intent intent4 = new Intent(this, ExpenseActivity.class);
                    startActivity(intent4);
                    break;
                case R.id.videoLt:
                    Intent intent5 = new Intent(this, VideoActivity.class);
                    startActivity(intent5);
                    break;
                case R.id.logoutLt:
                    // Confirm logout
                    new AlertDialog.Builder(this)
                            .setTitle("Really Exit?")
                            .setMessage("Are you sure you want to exit?")
                            .setNegativeButton(android.R.string.no, null)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                // Same steps as the back-button and menu logouts: the logout event
                                // is written and UploadService started before the state becomes
                                // LOGGED_OUT, then ExitActivity opens and this activity finishes.
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Log the logout, and force a upload
                                    new UploadEvent(getApplicationContext(), Common.STATE_LOGOUT,
                                            "", getApplicationInfo().dataDir);
                                    startService(new Intent(getApplicationContext(), UploadService.class));

                                    Common.appPreference.setLoginstate(Common.LOGGED_OUT);
                                    Intent intent1 = new Intent(MainActivity.this, ExitActivity.class);
                                    startActivity(intent1);
                                    MainActivity.this.finish();
                                }
                            }).create().show();
            }
        } catch (Exception e){
            Common.writeLogToFile(Log.WARN,TAGL, "Exception in LocationChanged" + e.getMessage());
            e.printStackTrace();
        }
    }

    //For Break button:
    private View.OnClickListener onBreak = new View.OnClickListener() {

        // Toggles the shared Common.progState between STATE_ACTIVE and STATE_BREAK and flips the
        // bbreak label; any other state, such as STATE_LOGIN, matches no case and nothing happens.
        @Override
        public void onClick(View arg0) {
            try {
                TextView txt = findViewById(R.id.bbreak);
                switch (Common.progState) {
                    case Common.STATE_ACTIVE:        //on going to break
                        //set Text to Resume
                        txt.setText("Resume");
                        Common.progState = Common.STATE_BREAK;
                        // The event is built after progState changes, so it records the new state:
                        // break here, active on resume.
                        new UploadEvent(getApplicationContext(), Common.progState,
                                "", getApplicationInfo().dataDir);
                        MainActivity.this.startService(new Intent(getApplicationContext(),
                                UploadService.class));
                        break;
                    case Common.STATE_BREAK:      //Resume
                        txt.setText("Break");   //set the break button
                        Common.progState = Common.STATE_ACTIVE;
                        // Unlike going on break, resuming starts no UploadService here.
                        new UploadEvent(getApplicationContext(), Common.progState,
                                "", getApplicationInfo().dataDir);
                        EnableGPS();
                        break;
                }
            }
            catch (Exception e){
                Common.writeLogToFile(Log.WARN,TAGL, "Exception in LocationChanged" + e.getMessage());
            }
        }
    };


    private void SetNotificationTimer() {
        //for count down timer set notification
        new CountDownTimer(10000, 5000) {
            public void onTick(long millisUntilFinished) {
                long secCountdown = millisUntilFinished/1000;
                Toast.makeText(MainActivity.this, "Countdown" + secCountdown, Toast.LENGTH_LONG).show();
            }

            public void onFinish() {
                try {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                    Toast.makeText(MainActivity.this, "Playing music", Toast.LENGTH_LONG).show();
                    r.play();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    /**
     * Asks the LocationManager whether the GPS provider is on and returns at once if it is.
     * Otherwise it shows a dialog whose OK opens the system location settings. Errors are logged,
     * not thrown, so callers carry on.
     */
    private void EnableGPS(){
        try
        {
            boolean GpsStatus = ((LocationManager) getSystemService(LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);

            if(GpsStatus == true)
            {
                return;
            }else
            {

                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage("Enable GPS to find current location.  Click OK to go to location services settings to let you do so.").setPositiveButton("OK",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {

                                MainActivity.this.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                                dialog.dismiss();
                            }
                        });
                alert.create().show();
            }
        }
        catch(Exception e)
        {
            Common.writeLogToFile(Log.WARN,TAGL, "Exception in LocationChanged" + e.getMessage());
        }
    }


    /**
     * Back no longer closes the screen directly but asks for confirmation; No leaves everything as
     * it was.
     */
    @Override
    public void onBackPressed() {
        try {
            new AlertDialog.Builder(this)
                    .setTitle("Really Exit?")
                    .setMessage("Are you sure you want to exit?")
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        // Same order as the tile logout: event and upload first, then LOGGED_OUT,
                        // ExitActivity and finish.
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Log the logout, force a upload and exit the activity
                            new UploadEvent(getApplicationContext(), Common.STATE_LOGOUT,
                                    "", getApplicationInfo().dataDir);
                            startService(new Intent(getApplicationContext(), UploadService.class));

                            Common.appPreference.setLoginstate(Common.LOGGED_OUT);
                            Intent intent1 = new Intent(MainActivity.this, ExitActivity.class);
                            startActivity(intent1);
                            MainActivity.this.finish();
                        }
                    }).create().show();
        }
        catch (Exception e){
            Common.writeLogToFile(Log.WARN,TAGL, "Exception in LocationChanged" + e.getMessage());
        }


    }


    /**
     * Returns true even when inflation fails, so the menu is still shown, possibly empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        try {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.main_menu, menu);
        } catch (Exception e) {
            Common.writeLogToFile(Log.WARN,TAG, "LoginActivity:onCreateMenuOptions" + e.getMessage());
            e.printStackTrace();
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {

            // Handle action bar item clicks here. The action bar will
            // automatically handle clicks on the Home/Up button, so long
            // as you specify a parent activity in AndroidManifest.xml.
            int id = item.getItemId();

            // Shows a fixed version text; the OK listener is empty and only lets the dialog close.
            if (id == R.id.version) {
                new AlertDialog.Builder(this)
                        .setTitle("Version Number")
                        .setMessage("Version Number is 1.09")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        }).create().show();
                return true;

            } else if (id == R.id.logout) {
                new AlertDialog.Builder(this)
                        .setTitle("Really Exit?")
                        .setMessage("Are you sure you want to exit?")
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Log the logout, and force a upload
                                new UploadEvent(getApplicationContext(), Common.STATE_LOGOUT,
                                        "", getApplicationInfo().dataDir);
                                startService(new Intent(getApplicationContext(), UploadService.class));

                                Common.appPreference.setLoginstate(Common.LOGGED_OUT);
                                Intent intent1 = new Intent(MainActivity.this, ExitActivity.class);
                                startActivity(intent1);
                                MainActivity.this.finish();
                            }
                        }).create().show();

                // Shown as soon as the dialog appears, before the user answers Yes or No.
                Toast.makeText(this, "Logging out.....", Toast.LENGTH_LONG).show();
                return true;
            }
        } catch (Exception e){
            Common.writeLogToFile(Log.WARN,TAG, "LoginActivity:onOptionsItemSelected" + e.getMessage());
            e.printStackTrace();
        }
        // Reached for any other item id and after an exception, handing the item to the default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Logs a warning each time this activity is destroyed, whatever the cause.
     */
    @Override
    public void onDestroy(){
        try {
            Common.writeLogToFile(Log.WARN, TAG, "Application terminated from OS:MainActivity");
            super.onDestroy();
        }
        catch (Exception e)
        {
            Common.writeLogToFile(Log.WARN,TAG,"Exception: onDestroy" + e.getMessage());
        }
    }
}
