/*
 * Runs a foreground service that receives high-accuracy fused location updates and turns each fix
 * into a JSON record file. onCreate registers the update callback, but only when fine location
 * permission is already granted. onStartCommand posts the ongoing notification and moves the
 * service into the foreground. Each fix first passes checkAndActDateChanged, which can mark the
 * user logged out and record an auto-logout event through UploadEvent. Otherwise updateLocation
 * saves the coordinates to preferences (UploadEvent reads them later), writes an LL record and
 * starts UploadService. The fields mLocation and distanceToPrevLoc carry state from one fix to the
 * next, and onDestroy removes the callback.
 */
package com.velvoro.TMAESTRO.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.velvoro.TMAESTRO.R;
import com.velvoro.TMAESTRO.activity.MainActivity;
import com.velvoro.TMAESTRO.util.Common;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadLocation extends Service implements LocationListener{

	private static final String TAG =  "UploadLocation";
	/**
	 * The previous fix, kept so that the distance to the next fix can be measured.
	 */
	Location mLocation = null;
	/**
	 * The distance in metres between the newest fix and the previous one, set before mLocation is
	 * replaced and read by writeLocToFile.
	 */
	double distanceToPrevLoc = 0.0;
	private ArrayList permissionsRejected = new ArrayList();
	private ArrayList permissions = new ArrayList();
	private ArrayList permissionsToRequest;
	private final static int ALL_PERMISSIONS_RESULT = 101;
	/**
	 * Intervals are in milliseconds and the displacement is in metres: fixes come at most once a
	 * second and only after a move of at least 100 m.
	 */
	private int UPDATE_INTERVAL = 2000;
	private int FASTEST_INTERVAL = 1000;
	private int SMALLEST_DISPLACEMENT = 100;

	private LocationRequest mLocationRequest;
	private LocationCallback mLocationCallback;
	private Notification mNotification;
	NotificationManager mNotifyManager;
	NotificationCompat.Builder mBuilder;
	static final int myID = 1234;

	private FusedLocationProviderClient mFusedLocationClient;

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		Common.writeLogToFile(0,TAG,  "onBind");
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		try {
			Common.writeLogToFile(0, TAG, "onStartCommand");

			super.onStartCommand(intent, flags, startId);
			mNotifyManager = (NotificationManager) getApplication().getSystemService(NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				createChannel(mNotifyManager);
			}
			// The same id is used by updateNotification, so later text updates replace this
			// notification instead of adding new ones.
			final int notificationID = 1024;
			// This id must equal the channel id that createChannel registers, "astTRAC", or the
			// notification has no channel on API 26 and above.
			final String notificationChannelID = "astTRAC";

			// Create a notification and set the notification channel.
			Intent notificationIntent = new Intent(this, MainActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(this,
					0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder = new NotificationCompat.Builder(getApplication(), notificationChannelID)
					.setSmallIcon(R.drawable.meeting)
					.setColor(ContextCompat.getColor(getApplication(), R.color.LBlue))
					.setContentTitle("astTRAC")

					.setContentText("Updating Location")
					.setContentIntent(pendingIntent)
					.setOngoing(true);

			mNotification = mBuilder.build();
			mNotifyManager.notify(notificationID, mNotification); // Notify the Notification Manager
			startForeground(notificationID, mNotification); // Make this service run in the foreground, supplying the ongoing notification
		}
		catch (Exception e){
			Common.writeLogToFile(Log.WARN,TAG,  "onStartCommand: "+e.getMessage());
		}
		return START_STICKY; // restart if terminated
	}

	@Override
	public void onCreate() {
		try {
			super.onCreate();

			mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

			Common.writeLogToFile(0, TAG, "Creating Location Service");

			//Creating Location Request Object
			LocationRequest locationRequest = LocationRequest.create();
			locationRequest.setInterval(UPDATE_INTERVAL);
			locationRequest.setSmallestDisplacement(SMALLEST_DISPLACEMENT);
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			locationRequest.setFastestInterval(FASTEST_INTERVAL);

			//Setting Location Callback object (This will be called everytime the location gets updated)
			mLocationCallback = new LocationCallback() {
				@Override
				public void onLocationResult(LocationResult locationResult) {

					if (locationResult == null) {
						return;
					}

					for (Location location : locationResult.getLocations()) {
						if (location  != null) {
							onLocationChanged(location);
						}
					}
				}
			};
			// Without the permission at creation no callback is registered, and the service gets
			// no fixes until it is created again.
			if (ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION )
					== PackageManager.PERMISSION_GRANTED) {
				// Service.onCreate runs on the main thread, so this looper makes the callbacks,
				// with their geocoding and file writes, run there too.
				mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.myLooper());
			}

		} catch(Exception e) {
			Common.writeLogToFile(Log.WARN, TAG, "onCreate: Exception: " + e.getMessage());
		}
	}

	/**
	 * This relies on mBuilder and mNotifyManager set in onStartCommand, and it reuses id 1024 so
	 * the text of the existing notification is replaced.
	 */
	private void updateNotification(String notify_statement) {
		mBuilder.setContentText(notify_statement);
		mNotification = mBuilder.build();
		mNotifyManager.notify(1024, mNotification);
	}

	@TargetApi(Build.VERSION_CODES.O)
	private void createChannel(NotificationManager notificationManager){
		String name = "astTRAC";
		String description = "astTRAC get Location ...";
		int importance = NotificationManager.IMPORTANCE_DEFAULT;
		// The channel's id and its name are both "astTRAC", matching the id the builder uses.
		NotificationChannel mChannel = new NotificationChannel(name, name, importance);
		mChannel.setDescription(description);
		mChannel.enableLights(true);
		mChannel.setLightColor(Color.BLUE);
		notificationManager.createNotificationChannel(mChannel);
	}

	/**
	 * The distance must be measured before mLocation is overwritten, and it gives the same value
	 * already set in onLocationChanged because mLocation has not changed since.
	 */
	private void updateLocation(Location location){

		try {
			distanceToPrevLoc = 0.0;
			if ( (location != null) && (mLocation != null) )
				distanceToPrevLoc = location.distanceTo(mLocation);

			mLocation = location;

			if (mLocation != null) {

				Common.writeLogToFile(Log.WARN,TAG,  "<===Location:onConnected===>");
				// The coordinates are stored as floats, which keep about seven significant digits,
				// and UploadEvent reads them back from here.
				Common.appPreference.setLat((float) mLocation.getLatitude());
				Common.appPreference.setLong((float) mLocation.getLongitude());
				double latitude = mLocation.getLatitude();
				double longitude = mLocation.getLongitude();
				writeLocToFile(latitude, longitude, Common.getBattery());

				// A new UploadService start follows every record, and starting a service that is
				// already running only delivers it another start command.
				Intent intent = new Intent(getApplicationContext(), UploadService.class);
				startService(intent);
				updateNotification("Location Changed:+"+ mLocation.getLatitude()+"+:+"+mLocation.getLongitude());
			} else {
				Common.writeLogToFile(Log.WARN, TAG, "Location:onConnected: Got null");
			}
		} catch(Exception e) {
			Common.writeLogToFile(Log.WARN, TAG, "Location:onConnected: Exception"+e.getMessage());
		}
	}

	@Override
	public void onLocationChanged(Location location) {

		// The date check runs first, so no fix is recorded once the user is logged out.
		if (checkAndActDateChanged() == Common.LOGGED_OUT)
			return;

		try {
			Common.writeLogToFile(Log.WARN,TAG,  "Location:onLocationChanged: Processing");
			distanceToPrevLoc = 0.0;
			if ( (location != null) && (mLocation != null) )
				distanceToPrevLoc = location.distanceTo(mLocation);

			if (location != null) {
				updateLocation(location);
			}
		}catch (Exception e) {
			Common.writeLogToFile(Log.WARN,TAG,"Location:onLocationChanged: Exception"+e.getMessage());
		}
	}

	/**
	 * Returns LOGGED_OUT if the stored state is already logged out, or if the stored login year,
	 * month or day differs from today. In that second case it also saves the logged-out state,
	 * writes an auto-logout event and starts UploadService. An empty login time skips the day
	 * check and returns LOGGED_IN.
	 */
	private int checkAndActDateChanged() {

		Date currentDate = new Date();
		String loginDateTime = Common.appPreference.getLoginDateTime();

		if (Common.appPreference.getLoginState() == Common.LOGGED_OUT) {

			return (Common.LOGGED_OUT);
		}

		if (loginDateTime.length() > 0) {

			// Date.getDate() returns the day of month and getYear() is years since 1900, so the
			// stored values must use the same scale for this comparison to match.
			if (Common.appPreference.getLoginActivityYear() != currentDate.getYear() ||
					Common.appPreference.getLoginActivityMonth() != currentDate.getMonth() ||
					Common.appPreference.getLoginActivityDay() != currentDate.getDate()) {

				Common.appPreference.setLoginstate(Common.LOGGED_OUT);
				// The event is stamped with the login time rather than the current time, so its
				// file is named after the login.
				new UploadEvent(getApplicationContext(),Common.STATE_AUTO_LOGOUT,loginDateTime,getApplicationInfo().dataDir);
				Intent intent = new Intent(getApplicationContext(), UploadService.class);
				startService(intent);

				return (Common.LOGGED_OUT);
			}
		}
		return Common.LOGGED_IN;
	}

	/**
	 * Returns false only when the availability check reports anything other than success; an
	 * exception is logged and the method returns true.
	 */
	private boolean checkPlayServices() {
		try {
			GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
			int result = googleAPI.isGooglePlayServicesAvailable(this);
			if (result != ConnectionResult.SUCCESS) {
				if (googleAPI.isUserResolvableError(result)) {
					Common.writeLogToFile(Log.WARN, TAG, "Play Services not installed");
				} else {
					Common.writeLogToFile(Log.WARN, TAG, "Playservices not installed");
				}
				return false;
			}
		} catch (Exception e) {
			Common.writeLogToFile(Log.WARN, TAG, "Location:checkPlayServices: Exception:" + e.getMessage());
		}
		return true;
	}

	/**
	 * On API 23 and above this returns whether the permission is granted; below that it returns
	 * true without checking.
	 */
	private boolean hasPermission(String permission) {
		if(hasRuntimePermissions()){
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				return (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
			}
		}
		return true;
	}

	private boolean hasRuntimePermissions() {
		return(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
	}

	@Override
	public void onDestroy() {
		try {
			// The notification text is changed before updates stop, and an exception at any step
			// is logged and skips the remaining steps, including super.onDestroy.
			updateNotification("Closed Service");
			Common.writeLogToFile(Log.WARN, TAG, "Location Service Destroyed");
			stopLocationUpdates();
			super.onDestroy();
		} catch (Exception e) {
			Common.writeLogToFile(Log.WARN, TAG, "Location Service Destroyed:"+e.getMessage());
		}
	}

	public void stopLocationUpdates() {
		try {
			if (mFusedLocationClient != null) {
				mFusedLocationClient.removeLocationUpdates(mLocationCallback);
			}
		} catch (Exception e){
			Common.writeLogToFile(Log.WARN, TAG, "Location:onStopLocationUpdates: Exception"+e.getMessage());
		}
	}

	private void writeLocToFile(double latitude,double longitude,int battry) {

		String mOwnNumber= Common.appPreference.getownName();

		String addressString ="";
		String dateTime;
		StringBuilder sb = new StringBuilder();

		// For example, a jump of 25000 m is recorded as 1000, while 9000 m is recorded as it is.
		if (distanceToPrevLoc > 10000)
			distanceToPrevLoc = 1000; // set to 1 kms
		// errLine records the last step reached, from 0 to 6, and both exception logs include it
		// to show where the failure occurred.
		int errLine=0;
		try {


			dateTime = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
			errLine = 0;
			try {
				Geocoder geocoder = new Geocoder(this, Locale.getDefault());
				errLine = 1;
				List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
				errLine = 2;
				// An empty result makes get(0) throw, so the inner catch leaves the address empty.
				// Unlike UploadEvent, the coordinates are kept.
				Address obj = addresses.get(0);
				addressString = obj.getAddressLine(0);
				errLine = 3;
			} catch (Exception e) {
				Common.writeLogToFile(Log.WARN, TAG, "Exception in geocoder->writeLocToFile: " + e.getMessage() + "errLine=" + errLine+" lat="+latitude+" long="+longitude);
				e.printStackTrace();
				addressString = "";
			}


			JSONObject jsonObject = new JSONObject();
			jsonObject.put("datetime", dateTime);
			jsonObject.put("user", mOwnNumber);
			// Every location record carries STATE_ACTIVE as its event code, whatever event came
			// before.
			jsonObject.put("event",Common.STATE_ACTIVE);
			jsonObject.put("latitude",latitude);
			jsonObject.put("longitude",longitude);
			jsonObject.put("distance",distanceToPrevLoc);
			jsonObject.put("battery",battry);
			jsonObject.put("address",addressString);
			jsonObject.put("transport",Common.appPreference.getModeTransport());
			Common.writeLogToFile(Log.WARN, TAG, "UpdateLocaton:"+jsonObject.toString());

			    // This follows the same write-then-rename pattern as UploadEvent, using the LL and
			    // LLToFtp folders.
			    File LLDir = new File(getApplicationInfo().dataDir + "/TMAESTRO/LL" );
				if(!LLDir.exists()){
					LLDir.mkdirs();
				}

				// Names have one-second resolution, so two fixes in the same second for the same
				// owner share one file name.
				String fn = "LL_" + dateTime ;
				fn = fn+"_"+mOwnNumber;
			    errLine = 4;
				File file = new File(LLDir, "/" + fn + ".txt");

				FileWriter writer = new FileWriter(file);
				writer.append(jsonObject.toString());
				writer.flush();
				writer.close();



				errLine = 5;
				File LLFtpDir = new File(getApplicationInfo().dataDir + "/TMAESTRO/LLToFtp" );
				if(!LLFtpDir.exists()){
					LLFtpDir.mkdirs();
				}
				errLine = 6;
				File newFile = new File(LLFtpDir + "/" + fn +".txt");
				file.renameTo(newFile);

		}

		catch (JSONException e) {

			Common.writeLogToFile(Log.WARN, TAG, "JSONException in writeLocToFile: " + e.getMessage());
			e.printStackTrace();
		}
		catch (Exception e){
			Common.writeLogToFile(Log.WARN, TAG, "Exception in writeLocToFile: " + e.getMessage()+"errLine="+errLine);
			e.printStackTrace();
		}
	}
}
