/*
 * Asks the user for an organisation name and resolves it into connection details stored in
 * AppPreference. The button listener hands a non-empty name to OrgNameTask. Its doInBackground
 * either stores a name starting with 6666 as it is, or posts the name as JSON to a lookup service
 * and saves the IP and two further values from the reply. onPostExecute then runs on the UI
 * thread: true closes the screen, false leaves it open with a toast. The saved name is filled in
 * again the next time the screen opens.
 */
package com.velvoro.TMAESTRO.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velvoro.TMAESTRO.R;
import com.velvoro.TMAESTRO.util.AppPreference;
import com.velvoro.TMAESTRO.util.Common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class OrgNameActivity extends AppCompatActivity {

    private String TAG = "velvoro";
    /**
     * The same object is handed to each OrgNameTask this activity starts, and the task writes the
     * lookup results into it.
     */
    private AppPreference appPreference = AppPreference.getInstance(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_org_name);

            EditText editText = findViewById(R.id.editText);

            // Prefills the field with the previously saved name so the user can keep it or change
            // it.
            String existingOrg = appPreference.getOrgName();
            if (!existingOrg.isEmpty()) {
                editText.setText(existingOrg, TextView.BufferType.EDITABLE);
            }

            findViewById(R.id.button2).setOnClickListener(mOrgNameListener);
        }
        catch(Exception e)
        {
            Common.writeLogToFile(Log.WARN,TAG, "OrgNameActivity:onCreate" + e.getMessage());
            e.printStackTrace();
        }
    }

    private View.OnClickListener mOrgNameListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            try {
                EditText editText = findViewById(R.id.editText);
                String orgName = editText.getText().toString();

                // An empty field only shows a toast, and no request is made.
                if (orgName.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Empty OrgNameActivity", Toast.LENGTH_LONG).show();

                } else {
                    // The lookup runs in the background; its result is handled on the UI thread.
                    OrgNameTask orgNameTask = new OrgNameTask(orgName, appPreference) {
                        @Override
                        protected void onPostExecute(Boolean result) {
                            if (result) {
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), "Organisation " + orgName + "does not exist.",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    };
                    // execute() uses the serial AsyncTask executor, so this lookup waits behind
                    // any other task queued that way.
                    orgNameTask.execute();
                }
            }
            catch(Exception e)
            {
                Common.writeLogToFile(Log.WARN,TAG, "OrgNameActivity:onClickListener" + e.getMessage());
                e.printStackTrace();
            }
        }
    };
    //-----------------------------------------------------------------------------------------
    // Async task
    //-----------------------------------------------------------------------------------------
    public static class OrgNameTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Lookup endpoint used for every name that does not start with 6666.
         */
        private static final String OrgNumberURL = "https://orgs.example/api/getorgname.php";

        private String TAG = "velvoro";

        private String orgName;
        private AppPreference appP;

        /**
         * Static nested task, so it holds no reference to an activity; its only inputs are the
         * typed name and the preference store to write into.
         */
        OrgNameTask(String orgName, AppPreference appPreference) {
            this.orgName = orgName;
            appP = appPreference;
        }

        /**
         * Returns true only after storing a result; a reply other than 200, a reply body that
         * doesn't parse, or an exception gives false.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            String line;
            StringBuilder jsonString = new StringBuilder();
            // Logged before the 6666 check, so it is written even when no request is made.
            Common.writeLogToFile(0,TAG, OrgNumberURL);
            HttpURLConnection urlConnection = null;

            // Org names starting with 6666 are used directly as the org IP
            if (orgName.startsWith("6666")) {
                // The same text goes into both the org name and the IP slot; org1 and org2 are
                // left unchanged.
                appP.setOrgName(orgName);
                appP.setOrgIp(orgName);
                return true;
            }
            try {
                // Try to connect
                    urlConnection = (HttpURLConnection) new URL(OrgNumberURL).openConnection();
                    // Sets up a POST with a JSON body; a connect or a read that takes longer than
                    // 10 s throws an IOException and ends in false.
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setUseCaches(false);
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.setReadTimeout(10000);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.connect();

                    //Create JSONObject here
                    JSONObject jsonParam = new JSONObject();
                    // The body holds a single field, for example {"orgname":"abc"}.
                    jsonParam.put("orgname", orgName);
                    //Write to URL
                    OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
                    wr.write(jsonParam.toString());
                    wr.close();

                    // Any status other than 200 skips reading and parsing; the status message is
                    // printed and the method ends with false after the finally block runs.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // Receive reply

                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(urlConnection.getInputStream(), "utf-8"));

                        // Read from reader
                        while ((line = reader.readLine()) != null) {
                            // Lines are joined with newlines; the JSON parser below treats them as
                            // whitespace.
                            jsonString.append(line).append("\n");
                        }
                        reader.close();

                        // Store the given params in appPreference
                        System.out.println("" + jsonString.toString());
                        try {
                            // The reply must hold the keys "IP", "1" and "2". A missing key
                            // returns false before anything is stored.
                            JSONObject jObj = new JSONObject(jsonString.toString());
                            String ip = jObj.getString("IP");
                            String org1 = jObj.getString("1");
                            String org2 = jObj.getString("2");
                            appP.setOrgIp(ip);
                            appP.setOrg1(org1);
                            appP.setOrg2(org2);
                            appP.setOrgName(orgName);
                            return true;
                        } catch (JSONException e) {
                            Common.writeLogToFile(0,TAG, "JSONException: " + e.getMessage());
                            e.printStackTrace();
                            return false;
                        }

                    }  else {
                        System.out.println(urlConnection.getResponseMessage());
                    }
            } catch (JSONException e) {
                e.printStackTrace();
                Common.writeLogToFile(Log.WARN,TAG, "OrgNameActivity:OrgNameTask" + e.getMessage());
                return false;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Common.writeLogToFile(Log.WARN,TAG, "OrgNameActivity:OrgNameTask" + e.getMessage());
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                Common.writeLogToFile(Log.WARN,TAG, "OrgNameActivity:OrgNameTask" + e.getMessage());
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                Common.writeLogToFile(Log.WARN,TAG, "OrgNameActivity:OrgNameTask" + e.getMessage());
                return false;
            } finally {
                // Every path, the answered ones included, releases the connection.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return false;
        }
    }
}
