/*
 * Shows a sign-in form and handles what happens before and after sign-in. onCreate reads the saved
 * login state, creates a log file when logged out, checks the six runtime permissions, may prompt
 * for GPS and data, resets the stored coordinates, stores the IP address, jumps to MainActivity
 * when already logged in and starts UploadService. The sign-in button runs attemptLogin, which
 * needs an organisation set through the menu and starts a UserLoginTask. That task POSTs the
 * credentials as JSON, treats a first "result" entry of "ok" as success, and then stores login
 * times and state before opening MainActivity. The appPreference field is shared by all these
 * steps.
 */
package com.velvoro.TMAESTRO.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velvoro.TMAESTRO.R;
import com.velvoro.TMAESTRO.service.UploadService;
import com.velvoro.TMAESTRO.util.AppPreference;
import com.velvoro.TMAESTRO.util.Common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that on first screen gives option for the user to enter mobile number
 * and sends it to MainActivity after successful login
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Tag passed to every Common.writeLogToFile call in this class.
     */
    private final static String TAG = "velvoro";
    /**
     * Stays null until onCreate assigns it. attemptLogin and UserLoginTask.onPostExecute
     * dereference it, so they depend on onCreate having reached that assignment.
     */
    private AppPreference appPreference = null;

    /**
     * Request code for the permission request.
     */
    protected static final int STORAGE_PERMISSION_RC = 1029;

    /**
     * The whole body sits in one try block, so any exception stops the remaining steps. It is only
     * logged, and the activity stays on the partly set up form.
     */
    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_login);

            // Set up the login form.
            Button mSignInButton = findViewById(R.id.user_sign_in_button);
            // The click only reads fields at click time, so registering it before appPreference is
            // assigned is harmless: a click cannot arrive until onCreate returns.
            mSignInButton.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                    attemptLogin();
                 }
            });
            appPreference = AppPreference.getInstance(this);

            // Read once, and this one value decides both the log file creation below and the jump
            // to MainActivity. Preference changes made later in this method do not alter either
            // choice.
            int logState = appPreference.getLoginState();
            Common.writeLogToFile(Log.WARN, TAG, "Login State=" + logState);
            if (logState == Common.LOGGED_OUT) {
                // The log file is created under the app's private data directory only on a
                // LOGGED_OUT state.
                Common.createLogFile(getApplicationInfo().dataDir);
            }
            // When a permission is missing, this starts an asynchronous request and returns false
            // at once. onCreate does not wait for the user's answer and carries on.
            if (!checkMediaPermissions()) {
                Common.writeLogToFile(Log.WARN, TAG, "User does not have required permissions");
            }
            Common.progState = Common.STATE_NONE;
            Common.writeLogToFile(Log.WARN, TAG, "LoginActivity:onCreate");
            // EnableGPS and enableMobileData can each show a dialog, so both may appear at once
            // when GPS is off and no network is connected.
            EnableGPS(); //this makes sure GPS is on or off
            enableMobileData();
            appPreference.setLat(0);
            appPreference.setLong(0);
            // The address comes from Common.getIPAddress and is kept in preferences for later use.
            String ipAdd = Common.getIPAddress(true);
            appPreference.setIPAddress(ipAdd);
            // finish() does not end this method, so startService below still runs after
            // MainActivity is started.
            if (logState == Common.LOGGED_IN) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                finish();
            }
            // Runs on every creation of this activity, logged in or not, unless an earlier step
            // threw.
            startService(new Intent(getApplicationContext(), UploadService.class));
        } catch (Exception e) {
            Common.writeLogToFile(Log.WARN, TAG, "LoginActivity:onCreate" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Checks only the GPS provider. When it is off, the dialog's single OK button opens the system
     * location settings. The dialog is otherwise dismissible, and nothing here re-checks the
     * provider afterwards.
     */
    private void EnableGPS() {
        try {
            final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                final Activity activity = this;
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage("Enable GPS to find current location.  Click OK to go to location services settings to let you do so.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = alertDialogBuilder.create();
                dialog.show();
            }
        } catch (Exception e) {
            Common.writeLogToFile(Log.WARN, TAG, "LoginActivity:EnableGPS" + e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Returns without a dialog when the connectivity service is unavailable or any active network
     * is connected. For example, a phone on Wi-Fi with mobile data off sees no prompt. Otherwise
     * OK opens the data roaming settings screen.
     */
    private void enableMobileData() {
        try {
            final ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conMgr == null) {
                return;
            }
            NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when no network is active. That case falls through
            // to the dialog, the same as a network that exists but is not connected.
            if (activeNetwork != null) { // connected to the internet
                if (activeNetwork.isConnected()) {
                    return;
                }
            }
            final Activity activity = this;
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage("Enable MobileData.  Click OK to go to MobileData Services to let you do so.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = alertDialogBuilder.create();
            dialog.show();
        } catch (Exception e) {
            Common.writeLogToFile(Log.WARN, TAG, "LoginActivity:EnableMobileData" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Attempts to sign in with the user name and password from the login form.
     * Nothing is attempted until an organisation has been set.
     */
    private void attemptLogin() {
        try {
            // The organisation address must be set first, through OrgNameActivity opened from the
            // menu. While it is empty, the task is never started.
            if (appPreference.getOrgIp().isEmpty()) {
                Toast.makeText(getApplicationContext(), "Please set Organisation by selecting top " +
                        "right Menu!", Toast.LENGTH_LONG).show();
                return;
            }
            EditText ownNameEdtTxt = findViewById(R.id.user);
            String ownNameStr = ownNameEdtTxt.getText().toString();
            EditText passEdtTxt = findViewById(R.id.password);
            String passStr = passEdtTxt.getText().toString();
            // The entered user name is saved before authentication, so it stays stored even if the
            // login then fails.
            appPreference.setownName(ownNameStr);
            UserLoginTask mAuthTask = new UserLoginTask(ownNameStr, passStr);
            // The network work runs off the UI thread in doInBackground, and the outcome comes
            // back in onPostExecute. Each click creates and executes a new task.
            mAuthTask.execute();
        } catch (Exception e) {
            Common.writeLogToFile(Log.WARN, TAG, "LoginActivity:attemptLogin" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Always returns true, whatever the GPS state. It only shows a non-cancelable prompt when GPS
     * is off: Yes opens location settings and No just closes the dialog.
     */
    private boolean checkLocationEnabled() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                    .setCancelable(false)
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
        return true;
    }


    /**
     * Returns true only when all six permissions are already granted. If any is missing it
     * requests all six and returns false. If the check itself throws, it logs and returns true.
     */
    private boolean checkMediaPermissions()
    {
        try {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                            == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                return true;
            } else {
                // Permission is missing and must be requested.
                requestPermissions();
                // The grant result arrives later through the activity's permission-result
                // callback, so false here means "asked", not "denied".
                return false;
            }
        } catch (Exception exception) {
            Common.writeLogToFile(Log.WARN, TAG, "LoginActivity:checkMediaPermissions" + exception.getMessage());
            exception.printStackTrace();
        } return true;
    }

    /**
     * Requests the storage, audio, contacts, phone and location permissions.
     */
    private void requestPermissions() {
        // The array lists the same six permissions checked in checkMediaPermissions.
        // STORAGE_PERMISSION_RC tags the request so the result callback can recognise it.
        ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                },
                STORAGE_PERMISSION_RC);
    }

    /**
     * Returns true even when inflation throws, so the menu is still offered and may then be empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.login_menu, menu);
        } catch (Exception e) {
            Common.writeLogToFile(Log.WARN, TAG, "LoginActivity:onCreateMenuOptions" + e.getMessage());
            e.printStackTrace();
        }
        return true;
    }
    /**
     * Each handled item returns true. Unknown ids and any exception fall through to the superclass
     * handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            switch (id) {
                case R.id.cleanup:
                    // Empties fifteen folders under dataDir/TMAESTRO: IMG, CR, VR, LL and LE, each
                    // alongside its ToFtp and Ftped variants. Whether a single purge failure stops
                    // the rest depends on whether Common.purgeDirectory throws.
                    Common.purgeDirectory(getApplicationInfo().dataDir + "/TMAESTRO/IMG");
                    Common.purgeDirectory(getApplicationInfo().dataDir + "/TMAESTRO/IMGToFtp");
                    Common.purgeDirectory(getApplicationInfo().dataDir + "/TMAESTRO/IMGFtped");
                    Common.purgeDirectory(getApplicationInfo().dataDir + "/TMAESTRO/CR");
                    Common.purgeDirectory(getApplicationInfo().dataDir + "/TMAESTRO/CRToFtp");
                    Common.purgeDirectory(getApplicationInfo().dataDir + "/TMAESTRO/CRFtped");
                    Common.purgeDirectory(getApplicationInfo().dataDir + "/TMAESTRO/VR");
                    Common.purgeDirectory(getApplicationInfo().dataDir + "/TMAESTRO/VRToFtp");
                    Common.purgeDirectory(getApplicationInfo().dataDir + "/TMAESTRO/VRFtped");
                    Common.purgeDirectory(getApplicationInfo().dataDir + "/TMAESTRO/LL");
                    Common.purgeDirectory(getApplicationInfo().dataDir + "/TMAESTRO/LLToFtp");
                    Common.purgeDirectory(getApplicationInfo().dataDir + "/TMAESTRO/LLFtped");
                    Common.purgeDirectory(getApplicationInfo().dataDir + "/TMAESTRO/LE");
                    Common.purgeDirectory(getApplicationInfo().dataDir + "/TMAESTRO/LEToFtp");
                    Common.purgeDirectory(getApplicationInfo().dataDir + "/TMAESTRO/LEFtped");
                    Toast.makeText(this, "Cleaned Directories.....", Toast.LENGTH_LONG).show();
                    return true;
                case R.id.version:
                    // The version text is fixed in the string below, and the Ok button only closes
                    // the dialog.
                    new AlertDialog.Builder(LoginActivity.this)
                            .setTitle("Version Number")
                            .setMessage("Version Number is 1.09")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //do nothing
                                }
                            })
                            .create()
                            .show();
                    return true;
                case R.id.organisation_name:
                    // OrgNameActivity is where the organisation address checked by attemptLogin is
                    // set.
                    Intent intent = new Intent(getApplicationContext(), OrgNameActivity.class);
                    startActivity(intent);
                    return true;
            }
        } catch (Exception e) {
            Common.writeLogToFile(Log.WARN, TAG, "LoginActivity:onOptionsItemSelected" + e.getMessage());
            e.printStackTrace();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Represents an asynchronous login/registration task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The user name and password captured from the form when the task was created. They are
         * sent as the JSON "user" and "id" fields.
         */
        private final String mMobile;
        private final String mPassword;

        UserLoginTask(String mobile, String password) {
            mMobile = mobile;
            mPassword = password;
        }

        /**
         * Builds the URL from Common.get_API_SRVR_ADDR() and posts the credentials. On HTTP 200 it
         * parses the body and succeeds only if the first element of the "result" array has a
         * "result" string of "ok". For example, {"result":[{"result":"ok"}]} gives true, while
         * {"result":[]} and {"result":[{"result":"fail"}]} give false. A body without these keys
         * throws JSONException and also gives false.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            StringBuilder result = new StringBuilder();
            boolean rval = false;
            final String API_SRVR_ADDR = Common.get_API_SRVR_ADDR();

            String myFeed = "https://"+API_SRVR_ADDR+"/getdata.php";
            // Only the URL and user name are logged here, not the password.
            Common.writeLogToFile(Log.DEBUG, TAG, myFeed+" "+mMobile);
            HttpURLConnection connection = null;
            try {
                URL url = new URL(myFeed);
                connection = (HttpURLConnection) url.openConnection();
                // setDoOutput must be set before connect so that getOutputStream can write the
                // request body.
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                // Both timeouts are 10000 ms. A timeout raises a SocketTimeoutException, which is
                // an IOException, so it is caught below and yields false.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.connect();

                JSONObject myPostData = new JSONObject();
                myPostData.put("user", mMobile);
                myPostData.put("id", mPassword);
                // Closing the writer flushes the JSON body. It must finish before getResponseCode,
                // which waits for the server's reply.
                OutputStreamWriter os = new OutputStreamWriter(connection.getOutputStream());
                os.write(myPostData.toString());
                os.close();

                int HttpResult = connection.getResponseCode();

                if(HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(connection.getInputStream(), "utf-8"));

                    String line = null;
                    while ((line = br.readLine()) != null) {
                        // Lines are rejoined with "\n" because readLine strips line endings. The
                        // JSON parser treats the added newlines as whitespace.
                        result.append(line + "\n");
                    }
                    br.close();

                    System.out.println("" + result.toString());
                    JSONObject json=new JSONObject(result.toString());
                    JSONArray jArray=json.getJSONArray("result");
                    if (jArray.length()>0) {
                        JSONObject jObject = jArray.getJSONObject(0);
                        String retString = jObject.getString("result");
                        // contentEquals is exact and case-sensitive, so a server reply of "OK" or
                        // "ok " counts as a failed login.
                        if (retString.contentEquals("ok"))
                            rval = true;
                        else
                            rval = false;
                    }
                    else
                        rval= false; // an empty result array, e.g. for an unknown user, is no login
                } else {
                    // Any status other than 200, such as a 401 or 500, yields false without
                    // reading the body.
                    System.out.println(connection.getResponseMessage());
                    rval = false;
                }

            } catch(JSONException e) {
                // Each catch logs with a suffix naming the exception kind and returns false. To
                // the user, this looks the same as wrong credentials.
                Common.writeLogToFile(Log.WARN, TAG, "LoginActivity:UserLoginTask-Json" + e.getMessage());
                e.printStackTrace();
                rval = false;
            } catch(MalformedURLException exception) {
                Common.writeLogToFile(Log.WARN, TAG, "LoginActivity:UserLoginTask-MalForm" + exception.getMessage());
                exception.printStackTrace();
                rval = false;
            } catch(IOException error) {
                Common.writeLogToFile(Log.WARN, TAG, "LoginActivity:UserLoginTask-IO" + error.getMessage());
                error.printStackTrace();
                rval = false;
            } catch (Exception exc) {
                Common.writeLogToFile(Log.WARN, TAG, "LoginActivity:UserLoginTask:Exception" + exc.getMessage());
                exc.printStackTrace();
                rval = false;
            } finally {
                // Runs on success and failure alike, releasing the connection whenever
                // openConnection got far enough to return one.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return rval;
        }

        /**
         * Runs on the UI thread. success is never null here, because doInBackground always returns
         * a boxed primitive.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            try {
                if (success) {
                    // Both time stamps are stored before the login state changes and before
                    // MainActivity starts.
                    Common.storeCurrentDateTime();
                    Common.storeLoginDateTime();
                    // A successful login records LOGGED_IN_NOTSENT, not the LOGGED_IN value that
                    // onCreate checks to skip the form.
                    appPreference.setLoginstate(Common.LOGGED_IN_NOTSENT);
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    // The message depends on connectivity at this moment, not on why the request
                    // failed. For example, a timeout while the device is still online shows
                    // "Username or password is wrong!".
                    if (!Common.isInternetConnected(getApplicationContext())) {
                        Toast.makeText(getApplicationContext(), "Internet required for login", Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(getApplicationContext(), "Username or password is wrong!", Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                Common.writeLogToFile(Log.WARN, TAG, "LoginActivity:onPostExecute" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

}
