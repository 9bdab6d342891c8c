package com.velvoro.TMAESTRO.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings and the values handed between screens and services, one
 * SharedPreferences file behind a single instance.
 */
public class AppPreference {

    /**
     * The file name all settings live under; changing it makes an update start with empty
     * settings.
     */
    private static final String PREFS_NAME = "TMAESTRO";
    /**
     * AppTest clears this field by reflection so that each test starts as a fresh install;
     * renaming it breaks AppTest.startApp.
     */
    private static AppPreference instance;

    private final SharedPreferences prefs;

    private AppPreference(Context context) {
        // The application context, so the long-lived instance does not keep an Activity alive.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Creates the instance on the first call (Common.onCreate makes that call with the
     * application context); later calls return it without touching the given context.
     */
    public static synchronized AppPreference getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreference(context);
        }
        return instance;
    }

    public String getownName() {
        return prefs.getString("ownName", "");
    }

    public void setownName(String value) {
        // apply() makes the value visible to the next get at once and writes to disk in the
        // background.
        prefs.edit().putString("ownName", value).apply();
    }

    public int getLoginState() {
        // A fresh install reads as LOGGED_OUT.
        return prefs.getInt("loginState", Common.LOGGED_OUT);
    }

    public void setLoginstate(int value) {
        prefs.edit().putInt("loginState", value).apply();
    }

    public String getOrgName() {
        return prefs.getString("orgName", "");
    }

    public void setOrgName(String value) {
        prefs.edit().putString("orgName", value).apply();
    }

    public String getOrgIp() {
        return prefs.getString("orgIp", "");
    }

    public void setOrgIp(String value) {
        prefs.edit().putString("orgIp", value).apply();
    }

    public String getOrg1() {
        return prefs.getString("org1", "");
    }

    public void setOrg1(String value) {
        prefs.edit().putString("org1", value).apply();
    }

    public String getOrg2() {
        return prefs.getString("org2", "");
    }

    public void setOrg2(String value) {
        prefs.edit().putString("org2", value).apply();
    }

    public String getIPAddress() {
        return prefs.getString("IPAddress", "");
    }

    public void setIPAddress(String value) {
        prefs.edit().putString("IPAddress", value).apply();
    }

    public double getLat() {
        // Stored as a float and widened back, so 72.975 returns within about 4e-6 degrees of the
        // value passed in.
        return prefs.getFloat("lat", 0);
    }

    public void setLat(float value) {
        prefs.edit().putFloat("lat", value).apply();
    }

    public double getLong() {
        return prefs.getFloat("long", 0);
    }

    public void setLong(float value) {
        prefs.edit().putFloat("long", value).apply();
    }

    public double getContactLat() {
        // Kept as the double's raw bits in a long, so the value comes back exactly. An unset key
        // reads as 0.0, the same as a stored 0.0.
        return Double.longBitsToDouble(prefs.getLong("contactLat", 0));
    }

    public void setContactLat(double value) {
        prefs.edit().putLong("contactLat", Double.doubleToRawLongBits(value)).apply();
    }

    public double getContactLong() {
        return Double.longBitsToDouble(prefs.getLong("contactLong", 0));
    }

    public void setContactLong(double value) {
        prefs.edit().putLong("contactLong", Double.doubleToRawLongBits(value)).apply();
    }

    public String getLastActivityDateTime() {
        return prefs.getString("lastActivityDateTime", "");
    }

    public void setLastActivityDateTime(String value) {
        prefs.edit().putString("lastActivityDateTime", value).apply();
    }

    public int getLastActivityYear() {
        // 0 until the first store.
        return prefs.getInt("lastActivityYear", 0);
    }

    public void setLastActivityYear(int value) {
        prefs.edit().putInt("lastActivityYear", value).apply();
    }

    public int getLastActivityMonth() {
        return prefs.getInt("lastActivityMonth", 0);
    }

    public void setLastActivityMonth(int value) {
        prefs.edit().putInt("lastActivityMonth", value).apply();
    }

    public int getLastActivityDay() {
        return prefs.getInt("lastActivityDay", 0);
    }

    public void setLastActivityDay(int value) {
        prefs.edit().putInt("lastActivityDay", value).apply();
    }

    public String getLoginDateTime() {
        return prefs.getString("loginDateTime", "");
    }

    public void setLoginDateTime(String value) {
        prefs.edit().putString("loginDateTime", value).apply();
    }

    /**
     * LocationTrackingTest writes these three as java.util.Date gives them (year since 1900, month
     * 0–11) to make the login look a day old.
     */
    public int getLoginActivityYear() {
        return prefs.getInt("loginActivityYear", 0);
    }

    public void setLoginActivityYear(int value) {
        prefs.edit().putInt("loginActivityYear", value).apply();
    }

    public int getLoginActivityMonth() {
        return prefs.getInt("loginActivityMonth", 0);
    }

    public void setLoginActivityMonth(int value) {
        prefs.edit().putInt("loginActivityMonth", value).apply();
    }

    public int getLoginActivityDay() {
        return prefs.getInt("loginActivityDay", 0);
    }

    public void setLoginActivityDay(int value) {
        prefs.edit().putInt("loginActivityDay", value).apply();
    }

    public String getRecordImageFilename() {
        return prefs.getString("recordImageFilename", "");
    }

    public void setRecordImageFilename(String value) {
        prefs.edit().putString("recordImageFilename", value).apply();
    }

    public String getRecordAudioFilename() {
        return prefs.getString("recordAudioFilename", "");
    }

    public void setRecordAudioFilename(String value) {
        prefs.edit().putString("recordAudioFilename", value).apply();
    }

    public String getRecordVideoFilename() {
        return prefs.getString("recordVideoFilename", "");
    }

    public void setRecordVideoFilename(String value) {
        prefs.edit().putString("recordVideoFilename", value).apply();
    }

    public String getMeetUserName() {
        return prefs.getString("meetUserName", "");
    }

    public void setMeetUserName(String value) {
        prefs.edit().putString("meetUserName", value).apply();
    }

    public String getMeetNumber() {
        return prefs.getString("meetNumber", "");
    }

    public void setMeetNumber(String value) {
        prefs.edit().putString("meetNumber", value).apply();
    }

    public String getMeetReport() {
        return prefs.getString("meetReport", "");
    }

    public void setMeetReport(String value) {
        prefs.edit().putString("meetReport", value).apply();
    }

    public String getMeetPurpose() {
        return prefs.getString("meetPurpose", "");
    }

    public int getTaskid() {
        return prefs.getInt("taskid", 0);
    }

    public void setTaskid(int value) {
        prefs.edit().putInt("taskid", value).apply();
    }

    public String getTripName() {
        return prefs.getString("tripName", "");
    }

    public void setTripName(String value) {
        prefs.edit().putString("tripName", value).apply();
    }

    public String getModeTransport() {
        return prefs.getString("modeTransport", "");
    }

    public void setModeTransport(String value) {
        prefs.edit().putString("modeTransport", value).apply();
    }

    public String getExpenseDate() {
        return prefs.getString("expenseDate", "");
    }

    public void setExpenseDate(String value) {
        prefs.edit().putString("expenseDate", value).apply();
    }

    public String getExpenseDescr() {
        return prefs.getString("expenseDescr", "");
    }

    public void setExpenseDescr(String value) {
        prefs.edit().putString("expenseDescr", value).apply();
    }

    public String getExpenseCategory() {
        return prefs.getString("expenseCategory", "");
    }

    public void setExpenseCategory(String value) {
        prefs.edit().putString("expenseCategory", value).apply();
    }

    public String getExpenseAmount() {
        return prefs.getString("expenseAmount", "");
    }

    public void setExpenseAmount(String value) {
        prefs.edit().putString("expenseAmount", value).apply();
    }

    public String getRailSection() {
        return prefs.getString("railSection", "");
    }

    public void setRailSection(String value) {
        prefs.edit().putString("railSection", value).apply();
    }

    public String getRailSubSection() {
        return prefs.getString("railSubSection", "");
    }

    /**
     * Uses the same key as getRailSubSection; the two method names differ only in case.
     */
    public void setRailSubsection(String value) {
        prefs.edit().putString("railSubSection", value).apply();
    }

    public String getRailPolenr() {
        return prefs.getString("railPolenr", "");
    }

    public void setRailPolenr(String value) {
        prefs.edit().putString("railPolenr", value).apply();
    }

    public String getRailDescription() {
        return prefs.getString("railDescription", "");
    }

    public void setRailDescription(String value) {
        prefs.edit().putString("railDescription", value).apply();
    }
}
