/*
 * Fetches the current user's scheduled tasks from the API server on a background thread and hands
 * them to MainActivity.tasksList. doInBackground POSTs {"user": ownName} as JSON to gettasks.php
 * and reads the whole reply. It parses the "result" array into SchTask objects in the private
 * fetched list. onPostExecute then runs on the UI thread and replaces the shared list's contents
 * with fetched. The "success"/"failure" string is not checked there, so after a failed fetch the
 * shared list holds only the records parsed before the failure, often none.
 */
package com.velvoro.TMAESTRO.service;

import android.os.AsyncTask;
import android.util.Log;

import com.velvoro.TMAESTRO.activity.MainActivity;
import com.velvoro.TMAESTRO.data.SchTask;
import com.velvoro.TMAESTRO.util.Common;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTasks extends AsyncTask<Void, Void, String> {
    private static final String TAG = "velvoro";
    private int MAX_FILES_ATATIME = 5;
    /** Filled in the background; handed to MainActivity.tasksList on the UI thread. */
    private final ArrayList<SchTask> fetched = new ArrayList<>();
    @Override
    public String doInBackground(Void... voids) {
        Log.d(TAG, "Getting tasks");
        // The boolean from getTasks is turned into a string, but onPostExecute ignores it.
        return getTasks() ? "success" : "failure";
    }

    @Override
    protected void onPostExecute(String result) {
        // The list is cleared and refilled here, not in the background, so MainActivity.tasksList
        // is only changed on the UI thread.
        MainActivity.tasksList.clear();
        MainActivity.tasksList.addAll(fetched);
    }

    private boolean getTasks() {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        // The address comes from Common.get_API_SRVR_ADDR() over plain http.
        String url = "http://"+ Common.get_API_SRVR_ADDR() + "/gettasks.php";

        try {
            URL urlmaster = new URL(url);
            conn = (HttpURLConnection) urlmaster.openConnection();
            // setDoOutput must be set before connecting so that getOutputStream can carry the JSON
            // body of the POST.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            // Connect and read time out after 20000 ms (20 s) each. A timeout throws, is caught
            // below, and the method returns false.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.connect();
            JSONObject cred = new JSONObject();
            // The body is a single field, for example {"user":"<ownName>"}.
            cred.put("user", Common.appPreference.getownName());
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(cred.toString());
            wr.close();
            // getResponseCode finishes the request and waits for the status. Only 200 goes on to
            // parsing.
            int status = conn.getResponseCode();

            if (status == HttpURLConnection.HTTP_OK) {
                //Read the server response
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                String line = null;
                // Each line is joined with "\n", which the JSON parser treats as whitespace.
                while ((line = reader.readLine()) != null) {
                    // Append server response in string
                    sb.append(line).append("\n");
                }
                reader.close();
                String Response = sb.toString();
                JSONArray results = null;
                Integer noofRecords = 0;
                System.out.println("SrvGetLeads"+Response);
                try {
                    // The reply must be an object with a "result" array. If it isn't valid JSON or
                    // has no such key, the outer catch returns false and nothing is added.
                    JSONObject finalResult = new JSONObject(Response);
                    System.out.println(""+Response);
                    results = finalResult.getJSONArray("result");
                    noofRecords = results.length();

                    //Result got successfully, parse them
                    for (int i = 0; i < results.length(); i++) {
                        try {
                            JSONObject oneObject = results.getJSONObject(i);
                            // taskid, taskname, railsection, railsubsection and railpolenr are
                            // required. If any is missing or of the wrong type, this record is
                            // skipped by the inner catch.
                            Integer taskid = oneObject.getInt("taskid");
                            String taskname = oneObject.getString("taskname");
                            String railsection = oneObject.getString("railsection");
                            String railsubsection = oneObject.getString("railsubsection");
                            String railpolenr = oneObject.getString("railpolenr");
                            Double contactlat, contactlong;
                            try {
                                // A missing or non-numeric coordinate becomes 0.0 instead of
                                // dropping the record.
                                contactlat = oneObject.getDouble("contactlat");
                            } catch (org.json.JSONException e) {
                                contactlat = 0.0;
                            }
                            try {
                                contactlong = oneObject.getDouble("contactlong");
                            } catch (org.json.JSONException e) {
                                contactlong = 0.0;
                            }
                            Integer startyear, startmonth, startdate, starthour, startmin, duration;

                            try {
                                // Missing start fields default to year 2020, month 1, day 1, hour
                                // 0, minute 0. TaskAdapter then shows such a record as "1-1-2020"
                                // and "00:00". The day is read from the key "startdate".
                                startyear = oneObject.getInt("startyear");
                            } catch (org.json.JSONException e) {
                                startyear = 2020;
                            }
                            try {
                                startmonth = oneObject.getInt("startmonth");
                            } catch (org.json.JSONException e) {
                                startmonth = 1;
                            }
                            try {
                                startdate = oneObject.getInt("startdate");
                            } catch (org.json.JSONException e) {
                                startdate = 1;
                            }
                            try {
                                starthour = oneObject.getInt("starthour");
                            } catch (org.json.JSONException e) {
                                starthour = 0;
                            }
                            try {
                                startmin = oneObject.getInt("startmin");
                            } catch (org.json.JSONException e) {
                                startmin = 0;
                            }

                            // Duration is set to 0 for every record, whatever the server sends.
                            duration = 0;

                            SchTask st = new SchTask(taskid, taskname, railsection, railsubsection, railpolenr,
                                    contactlat, contactlong, startyear, startmonth, startdate, starthour,
                                    startmin, duration, 0);
                            fetched.add(st);
                        } catch (JSONException e) {
                            // Only this record is skipped; the others are still read.
                            Log.i(TAG, "JSONException while reading leads");
                            e.printStackTrace();
                            continue;
                        }
                    }
                    // This returns true once the array is walked, even if every record was
                    // skipped.
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                System.out.println(conn.getResponseMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                // The connection is closed on every path, including after a non-200 status or an
                // exception.
                conn.disconnect();
            }
        }
        // Reached after a non-200 status or an exception outside the JSON parsing.
        return false;
    }
}
