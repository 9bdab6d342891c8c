/*
 * Collects one expense entry, stores it in Common.appPreference, starts an UploadEvent in
 * STATE_EXPRPT, then closes. onCreate stamps the current time into a read-only date field and
 * wires the photo and submit buttons. The photo button starts the camera with request code 2.
 * onActivityResult then shows the thumbnail, saves it under dataDir/TMAESTRO/IMG, stores its file
 * name in preferences and sets isImageAvailable. On submit, a saved image is moved to
 * dataDir/TMAESTRO/IMGToFtp; otherwise the stored image name is cleared. The date, description,
 * category and amount are written to preferences before the upload event is created.
 */
package com.velvoro.TMAESTRO.cust_activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velvoro.TMAESTRO.R;
import com.velvoro.TMAESTRO.service.UploadEvent;
import com.velvoro.TMAESTRO.util.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExpenseActivity extends AppCompatActivity {
    private final String TAG = "velvoro";
    /**
     * Becomes true only after the photo file is fully written. onUpload reads it to choose between
     * moving the image and clearing the stored image name.
     */
    private boolean isImageAvailable = false;
    /**
     * Static, so every instance shares it. It is reset to STATE_EXPRPT in onCreate and is the
     * state passed to UploadEvent.
     */
    private static int progState = Common.STATE_EXPRPT;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_expense);

            // The pattern gives year-month-day_hour-minute-second, using only dashes and an
            // underscore, the same shape used for image file names.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            String currentDateandTime = sdf.format(new Date());
            TextView tv = findViewById(R.id.expDate);
            tv.setText(currentDateandTime);
            //to make the view not to be clickable
            tv.setEnabled(false);

            Button bimage = findViewById(R.id.bimage);
            bimage.setOnClickListener(onTakePicture);
            Button bsubmit = findViewById(R.id.bsubmit);
            bsubmit.setOnClickListener(onUpload);
            // The image and submit listeners are attached before the static state is reset. Any
            // exception in this setup is only logged, and the activity stays on screen.
            progState = Common.STATE_EXPRPT;

        } catch (Exception e) {
            Common.writeLogToFile(Log.WARN, TAG, "MeetingActivity:onCreate" + e.getMessage());
            e.printStackTrace();
        }
    }

    private View.OnClickListener onTakePicture = new View.OnClickListener() {
        public void onClick(View view) {
            try {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // If no app can handle image capture, the click does nothing. The request code 2
                // must match the check in onActivityResult.
                if (intent.resolveActivity(getPackageManager()) != null)
                    startActivityForResult(intent, 2);
            } catch (Exception e) {
                Common.writeLogToFile(Log.WARN, TAG, "MeetingActivity:onCreate" + e.getMessage());
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener onUpload = new View.OnClickListener() {
        public void onClick(View view) {
            try {
                // The image is moved first, using the file name stored in preferences. Without a
                // written photo, that name is cleared so the preference does not keep the name of
                // an earlier photo.
                if (isImageAvailable)
                    uploadRecordedImage();
                else
                    Common.appPreference.setRecordImageFilename("");

                TextView tv = findViewById(R.id.expDate);
                String date = tv.getText().toString();
                // The date is the text set in onCreate, because the field is disabled for editing.
                Common.appPreference.setExpenseDate(date);

                tv = findViewById(R.id.expDescription);
                String desc = tv.getText().toString();
                Common.appPreference.setExpenseDescr(desc);

                Spinner categorySpinner = findViewById(R.id.expCategory);
                // If the spinner has no selection, getSelectedItem returns null. toString then
                // throws, the catch below logs it, and finish is never reached.
                String category = categorySpinner.getSelectedItem().toString();
                Common.appPreference.setExpenseCategory(category);

                tv = findViewById(R.id.expAmount);
                String amount = tv.getText().toString();
                Common.appPreference.setExpenseAmount(amount);

                // Every field and the image name are already in preferences at this point. Only
                // the state, an empty string and the data directory are passed directly.
                new UploadEvent(getApplicationContext(), progState, "",
                        getApplicationInfo().dataDir);
                // The activity closes only when every step above succeeds. Any exception leaves it
                // open.
                finish();
            } catch (Exception e) {
                Common.writeLogToFile(Log.WARN, TAG, "MeetingActivity:onCreate" + e.getMessage());
                e.printStackTrace();
            }
        }
    };



    /**
     * Builds a path from the external storage root plus the data directory path, creates that
     * directory if needed, and creates an empty file named ownName_timestamp.jpg. It returns null
     * if the directory can't be made. It also returns null if createNewFile returns false, for
     * example when a file with the same name already exists from a call in the same second.
     */
    private File getOutputMediaFile(int type)
    {
        File mediaStorageDir = null;
        String uploadFileDir = "";
        String mediaFilename = "";

        try {
            if (type == 2)
                uploadFileDir = getApplicationInfo().dataDir+"/TMAESTRO/IMG";
            else
                uploadFileDir = getApplicationInfo().dataDir+"/TMAESTRO/IMG";

            // To be safe, you should check that the SDCard is mounted
            // using Environment.getExternalStorageState() before doing this.
            mediaStorageDir = new File(Environment.getExternalStorageDirectory(), uploadFileDir);

            // Create the storage directory if it does not exist
            if (!mediaStorageDir.exists()) {
                if (! (mediaStorageDir.mkdirs())) {
                    Log.d(TAG, "Creation of Media Directory failed!");
                    return null;
                }
            }

            // Create a media file name
            String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
            mediaFilename = Common.appPreference.getownName()+"_"+ timeStamp + ".jpg";

            File mediaFile = new File(mediaStorageDir + "/" + mediaFilename);

            Log.i(TAG, "CreatingFile: Prefix "+mediaStorageDir + "/" + mediaFilename);
            boolean result = mediaFile.createNewFile();

            // If a file was successfully created, return a fully qualified
            // file name; otherwise, return null.
            return (result) ? mediaFile : null;

        } catch (IOException ioe) {
            Log.e(TAG, "RecordService::makeOutputFile unable to create temp file in " + mediaStorageDir + " with name " + mediaFilename);
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The owner name is read before the request code is checked. It becomes the suffix of the
        // image file name.
        String customername = Common.appPreference.getownName();
        if((requestCode == 2) && (resultCode == RESULT_OK)) {
            FileOutputStream out = null;
            // With ACTION_IMAGE_CAPTURE and no output URI, the result carries only a small
            // thumbnail Bitmap in the "data" extra.
            Bitmap bitmap = (Bitmap)data.getExtras().get("data");
            ImageView imageView = findViewById(R.id.mPhoto);
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);

            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                String currentDateandTime = sdf.format(new Date());
                // The file name is "I_" + timestamp + "_" + owner name, and ".bmp" is appended
                // when stored and written.
                String timeStamp = "I_" + currentDateandTime;
                String mediaFilename = timeStamp +"_"+customername;
                // The name is stored before the file is written. If writing fails,
                // isImageAvailable stays false, so onUpload clears this name again.
                Common.appPreference.setRecordImageFilename(mediaFilename + ".bmp");

                //Ensure IMG directory exists
                File f = new File(getApplicationInfo().dataDir + "/TMAESTRO/IMG");
                if (!f.exists()) {
                    // A failed mkdirs only shows a toast. The FileOutputStream below then throws,
                    // and the catch swallows it.
                    if (!f.mkdirs()) {
                        Toast.makeText(ExpenseActivity.this, "ERROR: Cannot create Image Directory" + "/TMAESTRO/IMG", Toast.LENGTH_LONG).show();
                    }
                }

                out = new FileOutputStream(getApplicationInfo().dataDir + "/TMAESTRO/IMG/" + mediaFilename + ".bmp");
                // PNG is a lossless format, the compression factor (100) is ignored
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

                out.close();
                // This is set only after compress and close finish without an exception.
                isImageAvailable = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        // This covers the case where an exception happened after the stream was
                        // opened but before the close above.
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Moves the saved image from IMG to IMGToFtp under the same name, taken from preferences. A
     * toast appears only when renameTo succeeds. A failed move leaves the file in IMG and shows
     * nothing.
     */
    private void uploadRecordedImage()
    {
        try {
            File srcFile = new File(getApplicationInfo().dataDir + "/TMAESTRO/IMG/" + Common.appPreference.getRecordImageFilename());

            //Ensure IMGToFtp directory exists
            File f = new File(getApplicationInfo().dataDir + "/TMAESTRO/IMGToFtp");
            if (!f.exists()) {
                try {
                    // mkdirs reports most failures by returning false rather than throwing. In
                    // that case the rename below fails quietly, and the catch only handles thrown
                    // exceptions.
                    f.mkdirs();
                } catch (Exception e) {
                    Log.e(TAG, "RecordService::makeOutputFile unable to create directory " + f + ": " + e);
                    return;
                }
            }
            File dest = new File(getApplicationInfo().dataDir + "/TMAESTRO/IMGToFtp/" + Common.appPreference.getRecordImageFilename());
            // renameTo returns a boolean instead of throwing, so success is checked here.
            if (srcFile.renameTo(dest)) { //only used for source and destination files on the same filesystem.
                Toast.makeText(ExpenseActivity.this, "Image File uploaded", Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e)
        {
            Common.writeLogToFile(Log.WARN, TAG, "MeetingActivity:uploadRecordedImage" + e.getMessage());
            e.printStackTrace();
        }
    }
}
