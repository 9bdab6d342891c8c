/*
 * Records one user event as a JSON text file and places it in an outgoing folder. The constructor
 * stores the context, event code and owner name, then builds and writes the record before it
 * returns. Each record has common fields: time, user, event code, the last coordinates saved in
 * preferences, battery level and a reverse-geocoded address. It also has extra fields that the
 * event code selects from values already saved in preferences, so callers must save those values
 * before constructing. The file is written under dataDir/TMAESTRO/LE and then renamed into
 * dataDir/TMAESTRO/LEToFtp, and exceptions are only logged or printed, never passed to the caller.
 */
package com.velvoro.TMAESTRO.service;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.velvoro.TMAESTRO.util.AppPreference;
import com.velvoro.TMAESTRO.util.Common;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadEvent {
	/**
	 * These are static, so each new instance overwrites the context and event code left by the
	 * previous one.
	 */
	private static Context ueContext;
	private  LocationManager mLocationManager= null;
	private  String mOwnNumber ;
	private static int mEvent;
	public static Location mLastLocation;


	/**
	 * An empty dateTime makes the record use the current time, and dataDir is the base folder
	 * under which the TMAESTRO directories are created.
	 */
	public UploadEvent(Context mContext,int pEvent,String dateTime,String dataDir) {
		super();
		try {
			// The owner name must be read before writeEventFile, which uses it both for the "user"
			// field and as the file-name suffix.
			mOwnNumber = AppPreference.getInstance(mContext).getownName();
			mEvent = pEvent;
			ueContext = mContext;

			writeEventFile(pEvent,dateTime,dataDir);
		}
		catch(Exception e){
			Common.writeLogToFile(Log.WARN, "ContentValues",  "VideoActivity:onCreate"+e.getMessage());
			e.printStackTrace();
		}
	}

	private  void writeEventFile(int pEvent,String dateTime,String dataDir){

		JSONObject jsonObject = null;
		double latVal = 0,longVal=0;
		String addressString= "Null";
		StringBuilder sb=new StringBuilder();

		// The coordinates are the last fix that UploadLocation saved to preferences as floats, not
		// a fresh reading.
		latVal = Common.appPreference.getLat();
		longVal = Common.appPreference.getLong();
		try {
			// An empty dateTime gets the current time, e.g. "2024-03-05_14-07-09"; this value also
			// names the file, so two events in the same second with the same user share one file
			// name.
			String eventDateTime = "";
			if(dateTime.length() == 0 ){
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
				Date date = new Date();
				eventDateTime = dateFormat.format(date);
			}
			else {
				eventDateTime = dateTime;
			}
			try {

				// The geocoder is built on Common.mContext rather than on the constructor's
				// context.
				Geocoder geocoder = new Geocoder(Common.mContext, Locale.getDefault());
				List<Address> addresses = null;

				addresses = geocoder.getFromLocation(latVal,longVal, 1);
				// If no address matches or the geocoder throws, the coordinates are reset to 0 and
				// the address stays "Null". For example, a saved latitude of 12.97 with no match
				// is written as latitude 0, longitude 0, address "Null".
				if (addresses.size() > 0) {
					Address obj = addresses.get(0);
					addressString = obj.getAddressLine(0);
				}
				else {
					latVal=0;
					longVal=0;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				latVal=0;
				longVal=0;
			}
			jsonObject = new JSONObject();
			jsonObject.put("datetime", eventDateTime);
			jsonObject.put("user", mOwnNumber);
			jsonObject.put("event", pEvent);
			jsonObject.put("latitude", latVal);
			jsonObject.put("longitude", longVal);
			jsonObject.put("battery", Common.getBattery());

			// An event code that matches no case gets only the common fields plus the address.
			switch (pEvent) {
				case Common.STATE_IMAGE: //meet
					jsonObject.put("ip", Common.appPreference.getIPAddress());
					jsonObject.put("image", Common.appPreference.getRecordImageFilename());
					jsonObject.put("custname", Common.appPreference.getMeetUserName());
					jsonObject.put("custnumber", Common.appPreference.getMeetNumber());
					jsonObject.put("report", Common.appPreference.getMeetReport());
					break;
				case Common.STATE_AUDIO: //collect audio
					jsonObject.put("ip", Common.appPreference.getIPAddress());
					jsonObject.put("audio", Common.appPreference.getRecordAudioFilename());
					break;
				case Common.STATE_VIDEO: //collect video
					jsonObject.put("ip", Common.appPreference.getIPAddress());
					jsonObject.put("video", Common.appPreference.getRecordVideoFilename());
					break;

				case Common.STATE_MTGRPT: //meetlocation
					jsonObject.put("ip", Common.appPreference.getIPAddress());
					jsonObject.put("taskid", Common.appPreference.getTaskid());
					jsonObject.put("custname", Common.appPreference.getMeetUserName());
					jsonObject.put("custnumber", Common.appPreference.getMeetNumber());
					jsonObject.put("purpose", Common.appPreference.getMeetPurpose());
					jsonObject.put("report", Common.appPreference.getMeetReport());
					jsonObject.put("audio", Common.appPreference.getRecordAudioFilename());
					jsonObject.put("image", Common.appPreference.getRecordImageFilename());
					jsonObject.put("contactlat", Common.appPreference.getContactLat());
					jsonObject.put("contactlong", Common.appPreference.getContactLong());
					break;
				case Common.STATE_TRIP_START: //new activity
					jsonObject.put("ip", Common.appPreference.getIPAddress());
					jsonObject.put("tripname", Common.appPreference.getTripName());
					break;

				case Common.STATE_TRIP_END: //event ImageShared
					jsonObject.put("ip", Common.appPreference.getIPAddress());
					break;

				case Common.STATE_EXPRPT: //expense
					jsonObject.put("ip", Common.appPreference.getIPAddress());
					jsonObject.put("expensedate", Common.appPreference.getExpenseDate());
					jsonObject.put("expensedescr", Common.appPreference.getExpenseDescr());
					jsonObject.put("expensecategory", Common.appPreference.getExpenseCategory());
					jsonObject.put("expenseamount", Common.appPreference.getExpenseAmount());
					jsonObject.put("image", Common.appPreference.getRecordImageFilename());

					break;

				// Unlike every other case, the rail report adds no "ip" field.
				case Common.RAIL_POLE_REPORT: // Rail Capture
					jsonObject.put("taskid", Common.appPreference.getTaskid());
					jsonObject.put("railsection", Common.appPreference.getRailSection());
					jsonObject.put("railsubsection", Common.appPreference.getRailSubSection());
					jsonObject.put("railpolenr", Common.appPreference.getRailPolenr());
					jsonObject.put("raildescription", Common.appPreference.getRailDescription());
					jsonObject.put("image", Common.appPreference.getRecordImageFilename());

					break;
			}
			// The address is added after the switch so that it is present whatever the event code.
			jsonObject.put("address", addressString);

			Common.writeLogToFile(Log.WARN, "ContentValues",  "UploadEvent New"+jsonObject.toString());

			// The file is completed in LE before it is renamed into LEToFtp, so a partly written
			// file does not appear in LEToFtp.
			File LEDir = new File(dataDir + "/TMAESTRO/LE" );
			if(!LEDir.exists()){
				LEDir.mkdirs();
			}

			// The name has the form "LE_" + time + "_" + owner + ".txt".
			String fn = "LE_" + eventDateTime ;
			fn = fn+"_"+mOwnNumber;
			File file = new File(LEDir, "/" + fn + ".txt");

			// FileWriter replaces any existing file that has the same name.
			FileWriter writer = new FileWriter(file);
			writer.append(jsonObject.toString());
			writer.flush();
			writer.close();

		File LEFtpDir = new File(dataDir + "/TMAESTRO/LEToFtp" );
		if(!LEFtpDir.exists()){
			LEFtpDir.mkdirs();
		}
		File newFile = new File(LEFtpDir + "/" + fn +".txt");
		// If the rename returns false, the file remains in LE.
		file.renameTo(newFile);
		}

		catch (JSONException e) {
			e.printStackTrace();
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

}
