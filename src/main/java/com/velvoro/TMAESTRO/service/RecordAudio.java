package com.velvoro.TMAESTRO.service;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

import com.velvoro.TMAESTRO.util.AppPreference;
import com.velvoro.TMAESTRO.util.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records the microphone to an AMR-NB file under the data directory in TMAESTRO/CR. isRecording
 * allows only one recording at a time.
 */
public class RecordAudio implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {
    private final static String TAG = "velvoro";
    private Context mContext;
    private MediaRecorder recorder;
    private String phoneNumberOwn, admin;
    private AppPreference appPreference;
    private String callStartdatetime;
    private FileInputStream fis;
    private boolean isRecording = false;
    private File recFile = null;

    public RecordAudio(Context c) {
        mContext = c;
        appPreference = AppPreference.getInstance(mContext);
        phoneNumberOwn = appPreference.getownName();
        recorder = new MediaRecorder();
    }

    public void onStart() {
        admin = AppPreference.getInstance(mContext).getownName();
        // A second start while recording is ignored, so the running file is not replaced.
        if (isRecording) {
            return;
        }
        // An earlier failure or error released the recorder; each attempt gets a working one.
        if (recorder == null) {
            recorder = new MediaRecorder();
        }

        recFile = makeOutputFile();

        // If no file could be made, the recorder is released. The next onStart creates a new one.
        if (recFile == null) {
            Common.writeLogToFile(0, TAG, "Error: Recording file not created");
            onDestroy();
            return;
        }

        try {
            // reset returns a used recorder to its initial state. MediaRecorder then requires this
            // order: source, output format, encoder, file.
            recorder.reset();
            //Record from the microphone
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(recFile.getAbsolutePath());

            recorder.setOnInfoListener(this);
            recorder.setOnErrorListener(this);

            try {
                // prepare must follow all setters and come before start.
                recorder.prepare();
            } catch (IOException e) {
                Common.writeLogToFile(0, TAG, "RecordService::onStart() IOException attempting recorder.prepare(): "+e.getMessage());
                onDestroy();
                return;
            }
            recorder.start();
            isRecording = true;
        } catch (Exception e) {
            Common.writeLogToFile(Log.WARN, TAG, "RecordService::onStart caught unexpected exception:" + e.getMessage());
            onDestroy();
        }
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        isRecording = false;
        // After an error the recorder cannot be used again, so it is dropped. onStart will make a
        // new one.
        mr.release();
        recorder = null;
        return;
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        Common.writeLogToFile(0, TAG, "onInfo: ");
        // The recorder is neither stopped nor released here. The next onStart resets and reuses
        // it.
        isRecording = false;
        return;
    }

    /**
     * Creates a new audio recording output file where the recorded audio will be stored.
     * @return a writable File instance where we can store the recorded audio, or null if the
     * directory cannot be created or written to, or the file cannot be created.
     */
    private File makeOutputFile() {
        File mediaStorageDir = new File(mContext.getApplicationInfo().dataDir + "/TMAESTRO/CR");
        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            try {
                mediaStorageDir.mkdirs();
            }
            catch (Exception e) {
                Common.writeLogToFile(Log.WARN, TAG, "RecordService::makeOutputFile unable to create directory " + mediaStorageDir+": "+e);
                return null;
            }
        } else {
            // Only an existing directory is checked for write access; a newly created one is not.
            if (! mediaStorageDir.canWrite()) {
                Common.writeLogToFile(0, TAG, "RecordService::makeOutputFile does not have write permission for directory: " + mediaStorageDir);
                return null;
            }
        }

        callStartdatetime = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        String timeStamp = "A_" + callStartdatetime;
        String mediaFilename = timeStamp +"_"+phoneNumberOwn;
        // The name is stored before the file exists. It stays stored even if creating the file
        // fails.
        appPreference.setRecordAudioFilename(mediaFilename+".amr");

        try {
            File mediaFile = new File(mediaStorageDir + "/" + mediaFilename + ".amr");

            Common.writeLogToFile(0, TAG, "CreatingFile: Prefix "+mediaStorageDir + "/" + mediaFilename + ".amr");
            // This returns false if the file already exists, for example after two starts in the
            // same second.
            boolean result = mediaFile.createNewFile();

            // If a file was successfully created, return a fully qualified
            // file name; otherwise, return null.
            return (result) ? mediaFile : null;

        } catch (IOException ioe) {
            Common.writeLogToFile(0, TAG, "RecordService::makeOutputFile unable to create temp file in " + mediaStorageDir+": "+ioe.getMessage());
            return null;
        }
    }

    /**
     * Calling this again does nothing once the recorder is null.
     */
    public void onDestroy() {
        if (recorder != null) {
            // Signal our variables that we are no longer recording.
            isRecording = false;

            // Release the recorder so others can use it and null it out
            recorder.release();
            recorder = null;
        }
    }
}
