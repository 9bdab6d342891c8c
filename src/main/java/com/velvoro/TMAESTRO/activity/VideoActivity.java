/*
 * Records a video with the system capture app, keeps a copy in dataDir/TMAESTRO/VR, and on submit
 * moves it to dataDir/TMAESTRO/VRToFtp, builds an UploadEvent and starts UploadService. onCreate
 * launches capture with request code 4. onActivityResult loads the returned URI into the
 * VideoView, resolves it to a file path, copies that file under a timestamped name stored in
 * Common.appPreference, and then reveals play, submit and cancel. A cancelled capture or any other
 * request code finishes the activity.
 */
package com.velvoro.TMAESTRO.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.velvoro.TMAESTRO.R;
import com.velvoro.TMAESTRO.service.UploadEvent;
import com.velvoro.TMAESTRO.service.UploadService;
import com.velvoro.TMAESTRO.util.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoActivity extends AppCompatActivity {
    // Declare event code (meeting, pickup, etc.)
    private int progState = Common.STATE_VIDEO;
    private String TAG = "velvoro";  // Tag for App logger

    /**
     * Restarts playback from the beginning on each press, not from where it last stopped.
     */
    private View.OnClickListener onPlay = new View.OnClickListener() {
        public void onClick(View v) {
            try
            {
               VideoView myVideoView = findViewById(R.id.mVideo);
               myVideoView.seekTo(0);
               myVideoView.start();
            }
            catch(Exception e)
            {
                Common.writeLogToFile(Log.WARN, TAG, "VideoActivity:onCreate" + e.getMessage());
                e.printStackTrace();
            }
        }
    };
    private View.OnClickListener onUpload = new View.OnClickListener() {
        public void onClick(View v) {
            // These paths must match the path used when copying.
            File newfile = new File(getApplicationInfo().dataDir + "/TMAESTRO/VR/" + Common.appPreference.getRecordVideoFilename());
            File path    = new File(getApplicationInfo().dataDir + "/TMAESTRO/VRToFtp");
            if (!path.exists())
            {
                try
                {
                    // mkdirs signals failure with a false return rather than an exception, so that
                    // case reaches the rename below and shows the "not ready" toast.
                    path.mkdirs();
                }
                catch(Exception excp)
                {
                    Common.writeLogToFile(Log.WARN, TAG, "RecordService::makeOutputFile unable to create directory " + path + ": " + excp);
                    return;
                }
            }
            try
            {
                // On a false return the copy stays in VR, yet the event and the service start
                // still run.
                if (newfile.renameTo(new File(getApplicationInfo().dataDir + "/TMAESTRO/VRToFtp/" + Common.appPreference.getRecordVideoFilename()))) {
                    Toast.makeText(getApplicationContext(), "Video File ready for upload", Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(getApplicationContext(), "Video File not ready for upload", Toast.LENGTH_LONG).show();
                }

                // The instance is not kept, so any effect comes from its constructor, which
                // receives STATE_VIDEO.
                new UploadEvent(getApplicationContext(), progState, "", getApplicationInfo().dataDir);
                Intent uploadSvc = new Intent(getApplicationContext(), UploadService.class);
                startService(uploadSvc);

                //Finish this activity
                finish();
            }
            catch(Exception e)
            {
                Common.writeLogToFile(Log.WARN, TAG, "VideoActivity:onUpload" + e.getMessage());
                e.printStackTrace();
            }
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
            setContentView(R.layout.activity_video);

            Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // Checks whether a video capture app is available
            if (videoIntent.resolveActivity(getPackageManager()) != null)
            {
              startActivityForResult(videoIntent,4);
            }
        }
        catch(Exception e)
        {
            Common.writeLogToFile(Log.WARN, TAG, "VideoActivity:onCreate" + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Any request code other than 4 closes the screen. The agent name is read up front for the
     * copy's filename.
     */
    protected void onActivityResult(int request_code, int result_code, Intent Data) {
        String agentName = Common.appPreference.getownName();
        try
        {
            if (request_code == 4)
            {
                // Check if camera has taken a video and been confirmed
                if (result_code == RESULT_OK)
                {

                    Uri videoUri=Data.getData();
                    VideoView myVideoView;
                    myVideoView = findViewById(R.id.mVideo);
                    myVideoView.setVideoURI(videoUri);


                    // Save copy of the recorded video
                    String realPath = getRealPathFromURI(videoUri);
                    try
                    {
                        String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
                        // Same pattern as the picture names, e.g. I_<yyyy-MM-dd_HH-mm-ss>_X.3gp
                        // for agent X. Two recordings in the same second by the same agent share a
                        // name, and the second overwrites the first.
                        String filename = "I_" + timestamp + "_";
                        filename =  filename  + agentName;
                        Common.appPreference.setRecordVideoFilename(filename + ".3gp");
                        File path = new File(getApplicationInfo().dataDir + "/TMAESTRO/VR");
                        if (!path.exists())
                        {
                            // mkdirs also creates <dataDir>/TMAESTRO when it is missing.
                            if (!path.mkdirs()) {
                                Toast.makeText(this, "ERROR: Cannot create Image Directory/TMAESTRO/VR", Toast.LENGTH_LONG).show();
                            }
                        }
                        CopyFile(realPath, getApplicationInfo().dataDir + "/TMAESTRO/VR/" + filename + ".3gp");

                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    Button bPlay = findViewById(R.id.bplay);
                    bPlay.setVisibility(View.VISIBLE);
                    bPlay.setOnClickListener(onPlay);
                    Button Confirm = findViewById(R.id.bsubmit);
                    Confirm.setVisibility(View.VISIBLE);
                    Confirm.setOnClickListener(onUpload);
                    Button Cancel = findViewById(R.id.bcancel);
                    Cancel.setVisibility(View.VISIBLE);
                    Cancel.setOnClickListener(onCancel);
                    // Moves to the 100 ms point so the view shows a frame from the recording
                    // before play is pressed.
                    myVideoView.seekTo(100);
                }
                else
                {
                      // Dead End for the moment
                      progState = Common.STATE_ACTIVE;
                      finish();
                }
            }
            else
            {
                finish();
            }

        }
        catch(Exception e)
        {
            Common.writeLogToFile(Log.WARN, TAG, "VideoActivity:onCreate" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Resolves a content URI to a file path through the DATA column; if the query fails, it returns
     * null.
     */
    public String getRealPathFromURI(Uri contentUri) {
        // Uses the image DATA constant; media tables share this file-path column name, so it also
        // works for a video URI.
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = null;
        int column_index = 0;
        try
        {
            cursor = managedQuery(contentUri, proj, null, null, null);
            column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // If there is no row, getString throws, and the catch below logs it and returns null.
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        catch(Exception e)
        {
            Common.writeLogToFile(Log.WARN, TAG, "VideoActivity:getRealPathFromUri" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies a file in 1 KB chunks and returns false on I/O failure; the return value is not
     * checked by the caller. The streams are closed on every path.
     */
    public boolean CopyFile(String fromFileName, String toFileName) {
        try (FileInputStream inputStream = new FileInputStream(fromFileName);
             FileOutputStream outStream = new FileOutputStream(toFileName)) {
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the stream, which ends the loop; each pass writes only
            // the bytes just read, so the last partial chunk is copied exactly.
            while( (length = inputStream.read(buffer) ) > 0 )
            {
                outStream.write(buffer, 0, length );
            }

        }catch (IOException e) {
            Common.writeLogToFile(Log.WARN, TAG, "Copying Videofile " + fromFileName + " to " + toFileName + " failed" + e.getMessage());
            return false;
        }
        return true;
    }
}
