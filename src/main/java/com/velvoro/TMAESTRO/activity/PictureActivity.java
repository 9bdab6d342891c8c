/*
 * Lets the agent take a picture, tag it with a contact and a report type, and hand it to the
 * upload service. onCreate opens the camera app with request code 2 and wires the contact button.
 * onActivityResult handles code 2 by showing the returned bitmap, writing it under
 * dataDir/TMAESTRO/IMG with a timestamped name kept in Common.appPreference, and revealing submit
 * and cancel; if the capture was not confirmed, the activity finishes. Code 1001 fills the name
 * and number fields from a picked contact. onUpload saves the form to the preferences, moves the
 * picture into dataDir/TMAESTRO/IMGToFtp, builds an UploadEvent and starts UploadService. It
 * depends on the filename stored during capture, which is why submit is only wired after a capture
 * succeeds.
 */
package com.velvoro.TMAESTRO.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velvoro.TMAESTRO.R;
import com.velvoro.TMAESTRO.service.UploadEvent;
import com.velvoro.TMAESTRO.service.UploadService;
import com.velvoro.TMAESTRO.util.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PictureActivity extends AppCompatActivity {
    // Declare event code (meeting, pickup, etc.)
    private int progState = Common.STATE_IMAGE;
    private String TAG = "velvoro";  // Tag for App logger

    /**
     * Opens the system contact picker. The request code 1001 must match the branch in
     * onActivityResult that copies the chosen contact into the name and number fields. A failure
     * to launch is only logged, and the screen stays usable.
     */
    private View.OnClickListener onSelectContact = new View.OnClickListener() {
        public void onClick(View v) {
            try
            {
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(contactPickerIntent, 1001);
            }
            catch(Exception e)
            {
                Common.writeLogToFile(Log.WARN, TAG, "MeetingActivity:onCreate" + e.getMessage());
                e.printStackTrace();
            }
        }
    };
    /**
     * Attached only after a confirmed capture, so the image filename preference names the file
     * written then. The order matters: form values go to the preferences first, then the file is
     * moved, then the event is built and the service started.
     */
    private View.OnClickListener onUpload = new View.OnClickListener() {
            public void onClick(View v) {
                // Capture Meeting Data
                String mName  = ((TextView)findViewById(R.id.name)).getText().toString();
                // Whatever is in the field now replaces the name that picking a contact already
                // stored.
                Common.appPreference.setMeetUserName(mName);
                String mNumber  = ((TextView)findViewById(R.id.mobnr)).getText().toString();
                Common.appPreference.setMeetNumber(mNumber);
                RadioGroup rg = findViewById(R.id.radioGroup1);
                // Converts the checked button's position to a 1-based value, e.g. the second
                // button gives index 1 and rValue 2, which is "Meeting". With nothing checked, the
                // id is -1, findViewById returns null, indexOfChild gives -1, and rValue 0 falls
                // to the default.
                int rValue = rg.indexOfChild(rg.findViewById(rg.getCheckedRadioButtonId())) + 1;
                switch(rValue)
                {
                    // The cases assume the group's buttons are ordered Suspect, Meeting, Pickup,
                    // Delivered; any unexpected value is reported as "Suspect".
                    case 2:
                            Common.appPreference.setMeetReport("Meeting");
                            break;
                    case 3:
                            Common.appPreference.setMeetReport("Pickup");
                            break;
                    case 4:
                            Common.appPreference.setMeetReport("Delivered");
                            break;
                    case 1:
                            Common.appPreference.setMeetReport("Suspect");
                            break;
                    default:
                            Common.appPreference.setMeetReport("Suspect");
                            break;
                }
                // The source is the file written in onActivityResult, and the target folder is
                // created on first use.
                File newfile = new File(getApplicationInfo().dataDir + "/TMAESTRO/IMG/" + Common.appPreference.getRecordImageFilename());
                File path    = new File(getApplicationInfo().dataDir + "/TMAESTRO/IMGToFtp");
                if (!path.exists())
                {
                    try
                    {
                        // mkdirs reports failure through a false return, not an exception. In that
                        // case the code falls through to the rename below, which then takes the
                        // "not ready" branch.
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
                    // If the rename returns false, the picture stays in IMG and only the toast
                    // tells the user; the event and the service start still run.
                    if (newfile.renameTo(new File(getApplicationInfo().dataDir + "/TMAESTRO/IMGToFtp/" + Common.appPreference.getRecordImageFilename()))) {
                        Toast.makeText(getApplicationContext(), "Image File ready for upload", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), "Image File not ready for upload", Toast.LENGTH_LONG).show();
                    }

                    // The instance is not kept, so any effect it has comes from its constructor,
                    // which receives this screen's event code.
                    new UploadEvent(getApplicationContext(), progState, "", getApplicationInfo().dataDir);
                    Intent uploadSvc = new Intent(getApplicationContext(), UploadService.class);
                    startService(uploadSvc);
                    //Finish this activity
                    finish();
                }
                catch(Exception e)
                {
                    Common.writeLogToFile(Log.WARN, TAG, "PictureActivity:onCreate" + e.getMessage());
                    e.printStackTrace();
                }
            }
    };
    /**
     * Leaves the picture written during capture in IMG and the stored filename as it is.
     */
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
            setContentView(R.layout.activity_picture);

            // Launched before the contact button is wired. If no camera app resolves, no capture
            // result arrives, so submit is never wired and only the contact picker works.
            Intent cameraIntent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);

            // Checks whether a camera app is available
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(cameraIntent, 2);
            }
            // Set On Select Contact
            ImageButton btnSelectContact = findViewById(R.id.bSelectContact);
            btnSelectContact.setOnClickListener(onSelectContact);
        }
        catch(Exception e)
        {
            Common.writeLogToFile(Log.WARN, TAG, "PictureActivity:onCreate" + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Both request codes are checked independently, and any other code is ignored. The agent's own
     * name is read up front for the image filename.
     */
    protected void onActivityResult(int request_code, int result_code, Intent Data) {
        String agentName = Common.appPreference.getownName();
        // Check if camera has taken an Image and been confirmed
        if(request_code==2)
        {
            try
            {
                // A cancelled capture sets the event code to STATE_ACTIVE and closes the screen.
                if (result_code==RESULT_OK) {

                    // Save taken Picture
                    Bitmap photo = (Bitmap) Data.getExtras().get("data");
                    ImageView imageView = findViewById(R.id.mPhoto);
                    imageView.setImageBitmap(photo);
                    imageView.setVisibility(View.VISIBLE);

                    // Save copy in internal memory
                    FileOutputStream fos = null;
                    try {
                        // The name is "I_" plus a timestamp to the second, "_", and the agent
                        // name, e.g. I_<yyyy-MM-dd_HH-mm-ss>_X.bmp for agent X. Two captures in
                        // the same second by the same agent get the same name, and the second
                        // write replaces the first.
                        String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
                        String filename = "I_" + timestamp + "_";
                        // Creating the File name to a unique one with time:
                        filename = filename + agentName;
                        // Stored before the write, so if the write fails the preference still
                        // names a file that was never created.
                        Common.appPreference.setRecordImageFilename(filename + ".bmp");
                        File path = new File(getApplicationInfo().dataDir + "/TMAESTRO/IMG");
                        if (!path.exists())
                        {
                            // Only a toast on failure; the FileOutputStream below then throws into
                            // the catch, and the buttons are still shown afterwards.
                            if (!path.mkdirs()) {
                                Toast.makeText(this, "ERROR: Cannot create Image Directory/TMAESTRO/IMG", Toast.LENGTH_LONG).show();
                            }
                        }
                        fos = new FileOutputStream(getApplicationInfo().dataDir + "/TMAESTRO/IMG/" + filename + ".bmp");
                        // Writes PNG data; PNG is lossless, so the quality value 100 has no
                        // effect.
                        photo.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.close();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    finally
                    {
                        try
                        {
                            // Calling close again on a stream already closed in the try block does
                            // nothing, so this only matters when the write threw first.
                            if (fos != null) fos.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // Submit and cancel become usable only at this point, after the save has been
                    // attempted.
                    Button Confirm = findViewById(R.id.bsubmit);
                    Confirm.setVisibility(View.VISIBLE);
                    // Set On Upload Image
                    Confirm.setOnClickListener(onUpload);
                    Button Cancel = findViewById(R.id.bcancel);
                    Cancel.setVisibility(View.VISIBLE);
                    // Set On Cancel
                    Cancel.setOnClickListener(onCancel);
                } else {
                    // Dead End for the moment
                    progState = Common.STATE_ACTIVE;
                    finish();
                }
            }
            catch(Exception e)
            {
                Common.writeLogToFile(Log.WARN, TAG, "PictureActivity:onCreate" + e.getMessage());
                e.printStackTrace();
            }
        }

        // Contact Choosen
        if (request_code == 1001 && result_code == Activity.RESULT_OK) {
            try {
                Uri returnUri = Data.getData();
                // The URI comes from the contact picker; if the cursor has no first row, neither
                // field changes.
                Cursor cursor = managedQuery(returnUri, null, null, null, null);
                if (cursor.moveToFirst()) {
                    String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                    // The contacts provider gives "1" in this column when the contact has at least
                    // one phone number.
                    String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    if (hasPhone.equalsIgnoreCase("1"))
                    {
                        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{id},
                                null);
                        // Only the first phone row is used. "data1" is the column that holds the
                        // number for phone rows.
                        phones.moveToFirst();
                        // Find Phone Number
                        String cNumber = phones.getString(phones.getColumnIndex("data1"));
                        System.out.println("number is:" + cNumber);
                        Toast.makeText(this,"number is " + cNumber,Toast.LENGTH_LONG).show();
                        // Set Number in View
                        TextView phone = findViewById(R.id.mobnr);
                        phone.setText(cNumber);
                        phones.close();
                    }
                    // Find Name
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    // Set Name in View
                    TextView nameView = findViewById(R.id.name);
                    nameView.setText(name);
                    Common.appPreference.setMeetUserName(name);
                }
            }
            catch(Exception e)
            {
                Common.writeLogToFile(Log.WARN, TAG, "MeetingActivity:onActivityResult" + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
