/*
 * Holds app-wide static state and helpers for the Android application. On creation it records the
 * app's data directory, then loads the preference singleton, version name and context into static
 * fields that later helpers read. Logging appends timestamped entries to a text file in that data
 * directory, and most helpers catch their own exceptions, log them there and return a fallback
 * such as false, 0 or an empty string. Other helpers report connectivity, battery level and IP
 * address, format dates, move, copy and purge files, build server and FTP settings from stored
 * organisation values, and stamp activity and login times into preferences. Helpers that read
 * appPreference or mContext need onCreate or initConnections to have run first.
 */
package com.velvoro.TMAESTRO.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * As the Application subclass, its onCreate runs when the process starts and before activities or
 * services are created, which lets the static fields be filled before the helpers use them.
 */
public class Common extends Application {

    /**
     * Used both as the log tag and as the base name of the log file; createLogFile spells the same
     * name out literally, so the two must change together.
     */
    public static final String TAG = "examplesoft";

    /**
     * Filled from the application's data directory in onCreate; writeLogToFile puts the log file
     * there.
     */
    public static String appDirName;
    /**
     * Version name from the package info; stays null if the lookup in initConnections fails.
     */
    public static String app_ver;

    public static final String ASTSRVR_ADDR = "ogn.example/Mctel_API";
    /**
     * Each kind of data has three folders under this root: a plain one, a ToFtp one and an Ftped
     * one. The FTP_ names further down are remote folder names ending in a slash, so a file name
     * can be appended directly.
     */
    public static final String APP_STORAGE_LOCATION = "/TMAESTRO";


    public static final String VIDEO_LOCATION = APP_STORAGE_LOCATION+"/VR";
    public static final String AUDIO_LOCATION = APP_STORAGE_LOCATION+"/CR";
    public static final String IMAGE_LOCATION = APP_STORAGE_LOCATION+"/IMG";
    public static final String LOCEVENT_LOCATION = APP_STORAGE_LOCATION+"/LE";
    public static final String LOCLOG_LOCATION = APP_STORAGE_LOCATION+"/LL";

    public static final String VIDEO_TOFTP_LOCATION = APP_STORAGE_LOCATION+"/VRToFtp";
    public static final String AUDIO_TOFTP_LOCATION = APP_STORAGE_LOCATION+"/CRToFtp";
    public static final String IMAGE_TOFTP_LOCATION = APP_STORAGE_LOCATION+"/IMGToFtp";
    public static final String LOCEVENT_TOFTP_LOCATION = APP_STORAGE_LOCATION+"/LEToFtp";
    public static final String LOCLOG_TOFTP_LOCATION = APP_STORAGE_LOCATION+"/LLToFtp";


    public static final String VIDEO_FTPED_LOCATION = APP_STORAGE_LOCATION+"/VRFtped";
    public static final String AUDIO_FTPED_LOCATION = APP_STORAGE_LOCATION+"/CRFtped";
    public static final String IMAGE_FTPED_LOCATION = APP_STORAGE_LOCATION+"/IMGFtped";
    public static final String LOCEVENT_FTPED_LOCATION = APP_STORAGE_LOCATION+"/LEFtped";
    public static final String LOCLOG_FTPED_LOCATION = APP_STORAGE_LOCATION+"/LLFtped";

    public static final String FTP_VIDEO_LOCATION = "Video/";
    public static final String FTP_AUDIO_LOCATION = "Audio/";
    public static final String FTP_IMAGE_LOCATION = "Image/";
    public static final String FTP_LOCEVENT_LOCATION = "LocationEvent/";
    public static final String FTP_LOCLOG_LOCATION = "LocationLogs/";



    public static final int STATE_NONE = 0;
    public static final int STATE_LOGIN = 1;
    public static final int STATE_IMAGE = 2;
    public static final int STATE_AUDIO = 3;
    public static final int STATE_VIDEO = 4;
    public static final int STATE_MTGRPT = 5;
    public static final int STATE_BREAK = 6;
    public static final int STATE_LOGOUT = 7;
    public static final int STATE_AUTO_LOGOUT = 8;
    public static final int STATE_EXPRPT = 10;
    public static final int STATE_ACTIVE = 11;
    public static final int STATE_TRIP_START = 12;
    public static final int STATE_TRIP_END = 13;
    public static final int RAIL_POLE_REPORT = 14;

    public static final int LOGGED_OUT = 1;
    public static final int LOGGED_IN = 3;
    public static final int LOGGED_IN_NOTSENT = 2;

    /**
     * Shared, mutable program state holding one of the STATE_ values; it starts as STATE_NONE.
     */
    public static int progState = Common.STATE_NONE;

    public static AppPreference appPreference;

    /**
     * Minimum level for writeLogToFile; it starts at 0 and no method in this class assigns it, so
     * every call with level 0 or above is written.
     */
    private static int level;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the first log write, so the entry below lands in the data directory.
        appDirName = getApplicationInfo().dataDir;
        initConnections(getApplicationContext());
        Common.writeLogToFile(Log.WARN,TAG,"Common onCreate Called");
    }

    public static Context mContext;

    /**
     * Stores the preference singleton, version name and context in static fields; getBattery needs
     * mContext, and the get_ and store methods need appPreference.
     */
    public static void initConnections(Context appContext) {

        appPreference = AppPreference.getInstance(appContext);
        try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            app_ver = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            writeLogToFile(Log.WARN,TAG,e.getMessage());
        }
        mContext = appContext;
    }

    /**
     * Starts a fresh log: deleting first means the file is recreated empty, and then three banner
     * lines are appended. The parameter shadows the static appDirName, so the caller chooses the
     * folder. Failures are printed, not thrown.
     */
    public static void createLogFile(String appDirName)
    {
        try {
            // This literal name matches the TAG + .txt name used by writeLogToFile.
            File astbfile = new File(appDirName, "examplesoft"+".txt");
            astbfile.delete();

            if (!astbfile.exists()) {
                astbfile.createNewFile();
            }
            try (FileWriter fWriter = new FileWriter(astbfile, true)) {
                fWriter.append("("+TAG+") "+"==============================" + "\n");
                fWriter.append("("+TAG+") "+"========*ExampleSoft==========" + "\n");
                fWriter.append("("+TAG+") "+"==============================" + "\n");
                fWriter.flush();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Appends one entry formatted as (tag) date-time>text, using the default locale's date-time
     * style. The level is compared against Common.level, so Android priorities such as Log.WARN
     * pass.
     */
    public static void writeLogToFile(int level, String localTag, String text)
    {
        try {
            if(Common.level<=level){
                File astbfile = new File(appDirName, Common.TAG + ".txt");
                // Each entry is followed by a blank line, and the whole write sits in a try so
                // that logging never throws back into the caller; the writer is closed either way.
                try (FileWriter fWriter = new FileWriter(astbfile, true)) {
                    fWriter.append("("+localTag+") "+DateFormat.getDateTimeInstance().format(new Date()) + ">" + text + "\n\n");
                    fWriter.flush();
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Checks Wi-Fi first, then mobile; any other network type, or a type the manager does not
     * report, counts as not connected. A failure is logged and yields false.
     */
    public static boolean isInternetConnected(Context context){
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo mWifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mMobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (mWifi != null && mWifi.isConnected()) {
                return true;
            }
            else if (mMobile != null && mMobile.isConnected()) {
                return true;
            }
        }
        catch (Exception e){
            Common.writeLogToFile(0,Common.TAG,"Internet Connectivity Checking Exception"+ e.getMessage());
        }
        return false;
    }


    /**
     * Reads the sticky battery broadcast: registering a null receiver only returns the last
     * ACTION_BATTERY_CHANGED intent. The percentage is level divided by scale and then truncated,
     * e.g. level 45 and scale 100 give 0.45, then 45. If mContext is null, the exception is caught
     * and 0 is returned.
     */
    public static int getBattery(){
        float batteryPct = 0;
        try {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = mContext.registerReceiver(null, ifilter);
            int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
            int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

            batteryPct = level / (float)scale;
        }
        catch (Exception e) {
            Common.writeLogToFile(Log.WARN,Common.TAG,"getBattery"+ e.getMessage());
        }
        return (int)(batteryPct * 100);
    }

    /**
     * Returns the full weekday name in the default locale, e.g. Monday in English, or an empty
     * string if formatting fails.
     */
    public static String getCurrentDateOfWeek(){
        SimpleDateFormat format = new SimpleDateFormat("EEEE");
        String strDate="";
        try {
            strDate = format.format(new Date());
        }
        catch (Exception e) {
            Common.writeLogToFile(Log.WARN,Common.TAG,"getCurrentDate"+ e.getMessage());
        }
        return strDate;
    }

    /**
     * Formats epoch milliseconds in the device's default time zone with a 24-hour clock; a null
     * argument fails on unboxing, is logged, and gives an empty string.
     */
    public static String getStringDateTimeFromMilliseconds(Long milli){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strDate="";
        try {
            Date df;
            df = new Date();
            df.setTime(milli);
            strDate = format.format(df);
        }
        catch (Exception e) {
            Common.writeLogToFile(Log.WARN,Common.TAG,"getStringDateTimeFromMilliseconds"+ e.getMessage());
        }
        return strDate;
    }

    /**
     * Creates the target folder if needed and moves the file there under its own name.
     */
    public static boolean mvFile(File file, String moveToFolder) {
        boolean success = true;
        try {
            File mesDir = new File(moveToFolder);
            if (!mesDir.exists())
                mesDir.mkdirs();

            // renameTo works only within one mount point, so a move across storage volumes returns
            // false instead of copying.
            File to =new File(moveToFolder + "/" + file.getName());
            // Returns false when the move did not happen or an exception is thrown.
            success = file.renameTo(to);
        } catch (Exception e) {
            success = false;
            Common.writeLogToFile(Log.WARN,Common.TAG,e.getMessage());
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Copies in 1 KB chunks until read reports end of stream, then closes both streams even when
     * the copy fails, so the caller hands over ownership of both. The nested finally closes in
     * even if closing out throws.
     */
    public static void copyFile(InputStream in, FileOutputStream out) throws IOException {

        try {
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) > 0){
                out.write(buffer, 0, read);
            }
        }

        finally {
            try {
                out.close();
            }
            finally {
                in.close();
            }
        }
    }
    /**
     * Returns the first non-loopback address of the requested family, in the order the interfaces
     * and their addresses are listed.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // A colon marks the IPv6 textual form; dotted IPv4 text never contains
                        // one.
                        boolean isIPv4 = sAddr.indexOf(':')<0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                // After the interface suffix is cut off, any hex letters are
                                // uppercased.
                                return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Common.writeLogToFile(Log.WARN,Common.TAG,"getIPAddress"+ e.getMessage());
        }
        // Reached when no address of the requested family exists or the lookup throws.
        return "";
    }

    /**
     * Deletes everything below dirPath depth first, so each subfolder is already empty when its
     * own delete runs; dirPath itself is kept. If dirPath is not a readable directory, listFiles
     * gives null and the resulting exception is logged.
     */
    public static void purgeDirectory(String dirPath){
        try {
            File dir = new File(dirPath);
            for (File file: dir.listFiles()) {
                if (file.isDirectory())
                    purgeDirectory(file.getPath());
                file.delete();
            }
        } catch (Exception e){
            Common.writeLogToFile(Log.WARN,Common.TAG,"getBattery"+ e.getMessage());
        }
    }

    /**
     * Builds the API base from stored organisation values as org IP, then /Mctel-, the
     * organisation name and _API.
     */
    public static String get_API_SRVR_ADDR() {
        return appPreference.getOrgIp()+"/Mctel-"+appPreference.getOrgName()+"_API";
    }

     public static String get_FTP_SRVR_ADDR() {
         return appPreference.getOrgIp();
     }

     public static String get_FTP_ROOT() {
         return "files";
    }

     /**
      * The username is mctel- followed by the organisation name.
      */
     public static String get_FTP_USERNAME() {
         return "mctel-"+appPreference.getOrgName();
    }

     /**
      * Joined in this order: the fixed prefix, org1, @, the organisation name, then org2.
      */
     public static String get_FTP_PASSWORD() {
        return "FTP_PASSWORD_PREFIX"+appPreference.getOrg1()+
               "@"+appPreference.getOrgName()+appPreference.getOrg2();
    }

     public static String get_FTP_ORG() {
        return appPreference.getOrgName();
    }

    /**
     * Stores the current local time as a yyyy-MM-dd_HH-mm-ss string, with hyphens in the time
     * part, plus separate year, month and day fields.
     */
    public static void storeCurrentDateTime() {
        SimpleDateFormat sDF = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        Date dt = new Date();
        String current_date = sDF.format(dt);
        appPreference.setLastActivityDateTime(current_date);
        // The Date getters are offsets: the year counts from 1900 and the month runs 0 to 11;
        // getDate gives the day of the month.
        appPreference.setLastActivityYear(dt.getYear());
        appPreference.setLastActivityMonth(dt.getMonth());
        appPreference.setLastActivityDay(dt.getDate());
    }
    public static void storeLoginDateTime() {
        // Only the date comes from the clock; the digits and hyphens after the underscore are
        // literal pattern text, so the stored time is always 23-59-59.
        SimpleDateFormat sDF = new SimpleDateFormat("yyyy-MM-dd_23-59-59");
        Date dt = new Date();
        String current_date = sDF.format(dt);
        appPreference.setLoginDateTime(current_date);
        // Same offsets as storeCurrentDateTime: year minus 1900, month from 0, and day of month.
        appPreference.setLoginActivityYear(dt.getYear());
        appPreference.setLoginActivityMonth(dt.getMonth());
        appPreference.setLoginActivityDay(dt.getDate());
    }
}
