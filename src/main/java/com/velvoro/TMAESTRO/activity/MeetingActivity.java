/*
 * Runs a report screen where the user picks a section, sub-section, description and pole number
 * from chained spinners, can attach a camera photo, and submits. The section listener stores its
 * position in the static sectionPos. The sub-section listener passes that position to
 * setPoleNrSpinner, so each change further up the chain rebuilds the lists below it. Intent extras
 * can fix any of the three chained spinners to a single value. On submit, onUpload moves the saved
 * photo into IMGToFtp and copies each selection and the shown coordinates into
 * Common.appPreference. It then builds an UploadEvent, starts UploadService, runs GetTasks and
 * closes the screen. A photo is included only if the camera result arrived and its file was
 * written before submit, because isImageAvailable gates the move.
 */
package com.velvoro.TMAESTRO.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velvoro.TMAESTRO.R;
import com.velvoro.TMAESTRO.service.GetTasks;
import com.velvoro.TMAESTRO.service.RecordAudio;
import com.velvoro.TMAESTRO.service.UploadEvent;
import com.velvoro.TMAESTRO.service.UploadService;
import com.velvoro.TMAESTRO.util.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The instance flags below last only as long as one activity object. The three static fields
 * outlive it and are shared by every instance. progState is reset in each onCreate, sectionPos is
 * overwritten on each section pick, and recordAudio is replaced on each recording start.
 */
public class MeetingActivity extends AppCompatActivity {

    /**
     * Request code for the contacts picker. onActivityResult tells this result apart from the
     * camera result by this value, which differs from the literal 2 that onTakePicture uses.
     */
    static final int PICK_CONTACT=1001;
    /**
     * Tag passed with every message to Common.writeLogToFile and Log.e, so all warnings from this
     * screen share one label.
     */
    private final String TAG = "velvoro";

    /**
     * True from the start branch of onRecordAudio until its stop branch runs. While it is true,
     * onTakePicture shows a toast instead of opening the camera.
     */
    private boolean isRecording = false;
    /**
     * Set only after the camera bitmap has been written and its stream closed without error.
     * onUpload reads it to choose between moving the image into IMGToFtp and clearing the stored
     * image filename to "".
     */
    private boolean isImageAvailable = false;
    /**
     * Created in the stop branch of onRecordAudio. The forward, rewind, stop, play and pause
     * handlers all call it, and each catches and logs the exception raised while it is still null.
     */
    MediaPlayer mPlayer;
    /**
     * Set to true when a recording is stopped and when the playback stop button is pressed, and
     * inside the camera result branch.
     */
    private boolean isRecordingAvailable = false;
    /**
     * Position of the last section chosen in the section spinner. The sub-section listener reads
     * it, rather than a captured local, when it calls setPoleNrSpinner.
     */
    private static int sectionPos;
    /**
     * Because this field is static, the stop branch of onRecordAudio calls onDestroy on whatever
     * recorder the most recent start branch stored, even if a different activity instance created
     * it.
     */
    private static RecordAudio recordAudio;
    /**
     * Holds one of Common.STATE_MTGRPT, Common.RAIL_POLE_REPORT or Common.STATE_AUDIO. It is
     * written in onCreate, onUpload and onRecordAudio.
     */
    private static int progState = Common.STATE_MTGRPT;







    /**
     * Wires the photo and submit buttons and builds the section → sub-section → pole number
     * cascade plus the description spinner. It fills the coordinate labels and stores the task id.
     * The whole body sits in one try block: an exception at any step skips every later step and is
     * only logged, so a failure early on can leave buttons or spinners without listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_meeting);
            Button mPic = findViewById(R.id.bphoto);
            mPic.setOnClickListener(onTakePicture);

            // getStringExtra returns null for an extra the caller did not set. Each null below
            // selects the full resource list instead of a fixed single value.
            String railsection = getIntent().getStringExtra("railsection");
            String railsubsection = getIntent().getStringExtra("railsubsection");
            String railpolenr = getIntent().getStringExtra("railpolenr");

            //Rail Section configuration
            Spinner mDropdownSection = findViewById(R.id.dropdownSection);
            // Full section list from resources, used only when no railsection extra was passed.
            String sections[] = getResources().getStringArray(R.array.section);
            // Built even when railsection is null. In that case the ternary below discards it, so
            // a list holding null never reaches the adapter.
            String defaultSection[] = new String[]{railsection};

            // For example, a caller passing railsection gets a one-entry spinner holding just that
            // value, so the user cannot pick another section. With no extra, every entry of
            // R.array.section is offered.
            String finalSection[] = (railsection != null ? defaultSection : sections);

            ArrayAdapter<String> aSectionAdapter = new ArrayAdapter<String>(this,
                    R.layout.rail_spinner, finalSection);
            // The listener is attached before the adapter, so the automatic selection of position
            // 0 that follows setAdapter already starts the sub-section and pole cascade.
            mDropdownSection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    Object item = parent.getItemAtPosition(pos);
                    String subsections[];
                    // sectionPos is static, so it is shared by every instance of this activity. It
                    // must be set here, before the sub-section adapter is attached, because the
                    // sub-section listener reads it to pick the pole number list.
                    sectionPos = pos;
                    // Maps the section position to its sub-section array. Positions 1 and 8 both
                    // use R.array.cla_kyn. Any position past 8 falls back to R.array.csmt_cla.
                    // When railsection fixed the spinner to one entry, pos is always 0, so case 0
                    // is taken here whatever that entry says.
                    switch (pos) {
                        case 0:
                            subsections = getResources().getStringArray(R.array.csmt_cla);
                            break;
                        case 1:
                            subsections = getResources().getStringArray(R.array.cla_kyn);
                            break;
                        case 2:
                            subsections = getResources().getStringArray(R.array.csmt_pnvl);
                            break;
                        case 3:
                            subsections = getResources().getStringArray(R.array.tna_uran);
                            break;
                        case 4:
                            subsections = getResources().getStringArray(R.array.kyn_igp);
                            break;
                        case 5:
                            subsections = getResources().getStringArray(R.array.kyn_lnl);
                            break;
                        case 6:
                            subsections = getResources().getStringArray(R.array.bsrd_jasai);
                            break;
                        case 7:
                            subsections = getResources().getStringArray(R.array.kjt_roha);
                            break;
                        case 8:
                            subsections = getResources().getStringArray(R.array.cla_kyn);
                            break;
                        default:
                            subsections = getResources().getStringArray(R.array.csmt_cla);
                    }

                    // Same single-value rule as for sections. When railsubsection was passed, the
                    // array picked by the switch above is discarded and the spinner holds only
                    // that value.
                    String defaultRailSubSection[] = new String[]{railsubsection};
                    String finalSubSections[] = (railsubsection != null ? defaultRailSubSection : subsections);

                    // Looked up again on every section change. Each call installs a new adapter
                    // and a new listener, replacing the ones set by the previous section choice.
                    Spinner mDropdownSubSection = findViewById(R.id.dropdownSubSection);
                    ArrayAdapter<String> aSubSectAdapter = new ArrayAdapter<String>(getApplicationContext(),
                            R.layout.rail_spinner, finalSubSections);
                    // The listener is attached before setAdapter, so the initial selection of
                    // sub-section 0 already builds a pole list for the new section.
                    mDropdownSubSection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                            Object item = parent.getItemAtPosition(pos);
                            // The pole number list depends on both the section position (held in
                            // sectionPos) and this sub-section position. It is rebuilt every time
                            // the sub-section changes.
                            setPoleNrSpinner(sectionPos,pos,railpolenr);
                        }
                        // Called when the selection disappears, for example when the adapter
                        // becomes empty. It only shows a toast and leaves the pole list as it was.
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            Toast.makeText(getApplicationContext(), "Nothing Selected ", Toast.LENGTH_LONG).show();
                        }
                    });
                    // Installing the new adapter moves the selection to position 0. That reaches
                    // the listener above and rebuilds the pole numbers, so any earlier pole choice
                    // is lost whenever the section changes.
                    mDropdownSubSection.setAdapter(aSubSectAdapter);
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    Toast.makeText (getApplicationContext(), "Nothing Selected ", Toast.LENGTH_LONG).show();
                }
            });
            // This call starts the whole chain: the section selection fires, which sets the
            // sub-section adapter, which fires setPoleNrSpinner.
            mDropdownSection.setAdapter(aSectionAdapter);



            //Rail description configuration
            Spinner mDropdownDescription = findViewById(R.id.description);
            // The description list always comes in full from R.array.description. No intent extra
            // restricts it, unlike the three chained spinners.
            String description[] = getResources().getStringArray(R.array.description);
            ArrayAdapter<String> aDescriptionAdapter = new ArrayAdapter<String>(this,
                    R.layout.rail_spinner,description);
            // The listener does nothing with the chosen description. onUpload reads the spinner's
            // current selection directly at submit time.
            mDropdownDescription.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    Object item = parent.getItemAtPosition(pos);
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    Toast.makeText (getApplicationContext(), "Nothing Selected ", Toast.LENGTH_LONG).show();
                }
            });
            mDropdownDescription.setAdapter(aDescriptionAdapter);



            // The submit button, handled by onUpload below.
            Button sBtn = findViewById(R.id.bsubmit);
            sBtn.setOnClickListener(onUpload);

            // Resets the shared static state, because a previous instance may have left it at
            // RAIL_POLE_REPORT or STATE_AUDIO.
            progState = Common.STATE_MTGRPT;

            // The latitude from preferences is shown as Double.toString text. onUpload later
            // parses this same text back with Double.parseDouble, so a value such as 12.5 goes to
            // "12.5" on screen and back to 12.5 at submit.
            Double lat =  Common.appPreference.getLat();
            TextView llat = findViewById(R.id.dlat);
            llat.setText(lat.toString());

            // Longitude follows the same display-then-parse round trip as the latitude above.
            Double lon =  Common.appPreference.getLong();
            TextView llong = findViewById(R.id.dlong);
            llong.setText(lon.toString());

            // Defaults to 0 when the caller passed no taskid. The value is stored in
            // Common.appPreference right away, before the user submits anything.
            int taskid = getIntent().getIntExtra("taskid",0);
            Common.appPreference.setTaskid(taskid);

        }catch (Exception e) {
            Common.writeLogToFile(Log.WARN, TAG, "MeetingActivity:onCreate" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Handles two results: request code 2 from the camera and PICK_CONTACT from the contacts
     * picker. The camera branch shows and saves the photo. The contact branch fills the name and
     * mobile fields. Any other code, or a result other than RESULT_OK, leaves the screen
     * unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The user's own name is read up front. Only the image filename uses it.
        String retrivedName = Common.appPreference.getownName();

        if (requestCode == 2 && resultCode == RESULT_OK) {

            // ACTION_IMAGE_CAPTURE started without an output URI returns a small thumbnail Bitmap
            // under the extra "data". This is what is shown and saved, not a full-size photo.
            Bundle extras = data.getExtras();
            Bitmap imageBitmap = (Bitmap) extras.get("data");
            // The preview view is made visible only once a bitmap has been set on it.
            ImageView meetImg = findViewById(R.id.mPhoto);
            meetImg.setImageBitmap(imageBitmap);
            meetImg.setVisibility(View.VISIBLE);

            FileOutputStream outStream = null;

            try {
                // Builds a name of the form I_<yyyy-MM-dd_HH-mm-ss>_<own name>, using the device's
                // default time zone. Two photos taken within the same second by the same user get
                // the same name, so the later file replaces the earlier one.
                String date = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
                date = "I_" +date+"_"+retrivedName;
                // The filename is stored before the file is written. If the write then fails, the
                // name stays in preferences but isImageAvailable stays false, and onUpload
                // overwrites the name with "".
                Common.appPreference.setRecordImageFilename(date+".bmp");

                // mkdirs also creates TMAESTRO under dataDir when it does not exist yet.
                File path = new File(getApplicationInfo().dataDir + "/TMAESTRO/IMG");

                // A failed mkdirs only shows a toast. The write below still runs, fails to open
                // the file and is caught, so no image becomes available.
                if (!path.exists()) {
                    boolean dirCreation = path.mkdirs();
                    if(!dirCreation){
                        Toast.makeText(MeetingActivity.this, "ERROR: Cannot create Image Directory/TMAESTRO/IMG", Toast.LENGTH_LONG).show();
                    }
                }

                try {
                    // Same directory and name that were just stored in preferences.
                    // uploadRecordedImage rebuilds this path from the stored name to find the
                    // file.
                    outStream = new FileOutputStream(getApplicationInfo().dataDir + "/TMAESTRO/IMG/" + date + ".bmp");
                    // PNG is a lossless format, so the quality argument of 100 has no effect. The
                    // bytes written are PNG-encoded whatever the file extension.
                    imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                    outStream.close();
                    // Reached only after compress and close both returned without throwing, so a
                    // true flag means the file on disk is complete.
                    isImageAvailable = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Covers the case where compress throws between opening and closing the stream. On
                // the normal path the stream is already closed, and closing a FileOutputStream a
                // second time does nothing.
                if(outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            if(requestCode == 3 && resultCode == RESULT_OK) {
                isRecordingAvailable = true;
            }

        }

        // Contact result from onSelectContact. It fills the mobile number field when the contact
        // has a phone, then always fills the name field.
        if(requestCode == PICK_CONTACT && resultCode == RESULT_OK){

            try {
                Uri contactData = data.getData();
                // A cursor from managedQuery is tied to this activity's lifecycle, so it is not
                // closed here. The phone cursor below comes from a plain query and is closed
                // explicitly.
                Cursor c = managedQuery(contactData, null, null, null, null);
                // An empty cursor makes moveToFirst return false, and then neither the name nor
                // the number is set.
                if (c.moveToFirst()) {
                    String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                    // The contacts provider reports HAS_PHONE_NUMBER as "1" when at least one
                    // number exists, so only that string triggers the phone lookup.
                    String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                    if (hasPhone.equalsIgnoreCase("1")) {
                        // The contact id read above is joined directly into the selection string,
                        // matching every phone row that belongs to this contact.
                        Cursor phones = getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                        // Only the first row is used, so a contact with several numbers
                        // contributes just one.
                        phones.moveToFirst();
                        // "data1" is the column named by
                        // ContactsContract.CommonDataKinds.Phone.NUMBER, so this reads the phone
                        // number of the first row.
                        String cNumber = phones.getString(phones.getColumnIndex("data1"));
                        System.out.println("number is:" + cNumber);
                        Toast.makeText(MeetingActivity.this, "number is " + cNumber, Toast.LENGTH_LONG).show();
                        TextView mob = findViewById(R.id.mobnr);
                        mob.setText(cNumber);
                        phones.close();
                    }
                    // The display name is set and saved as the meet user name even when the
                    // contact has no phone number.
                    String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    TextView nm = findViewById(R.id.name);
                    nm.setText(name);
                    Common.appPreference.setMeetUserName(name);

                }
            }catch (Exception e){
                // Any failure in the contact lookup, such as a missing column, is logged with the
                // message only, and the fields set before the failure keep their new values.
                Common.writeLogToFile(Log.WARN, TAG, "MeetingActivity:onActivityResult" + e.getMessage());
                e.printStackTrace();
            }

        }
    }

    /**
     * Opens the camera for a thumbnail photo unless a recording is running. If no app on the
     * device handles ACTION_IMAGE_CAPTURE, resolveActivity returns null and the click does
     * nothing, with no message.
     */
    private View.OnClickListener onTakePicture = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                if (isRecording) {
                    Toast.makeText(getApplicationContext(), "Please cancel existing recording", Toast.LENGTH_LONG).show();
                } else {

                    Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                        // Request code 2 is the value onActivityResult checks to treat the result
                        // as a photo.
                        startActivityForResult(cameraIntent, 2);
                    }

                }
            } catch (Exception e) {
                Common.writeLogToFile(Log.WARN, TAG, "MeetingActivity:onCreate" + e.getMessage());
                e.printStackTrace();
            }
        }
    };

    /**
     * Opens the system contacts list. The chosen contact comes back to onActivityResult under
     * PICK_CONTACT.
     */
    private View.OnClickListener onSelectContact = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, PICK_CONTACT);
            }catch (Exception e){
                Common.writeLogToFile(Log.WARN, TAG, "MeetingActivity:onCreate" + e.getMessage());
                e.printStackTrace();
            }
        }
    };


    private View.OnClickListener onUpload = new View.OnClickListener() {

        // Submit handler. It moves any saved photo, checks that each spinner has a non-empty
        // selection, and copies the selections and coordinates into Common.appPreference. It then
        // creates the upload event, starts the upload service, runs GetTasks and closes the
        // screen.
        @Override
        public void onClick(View v) {

            try {

                // Set before any check, so progState stays RAIL_POLE_REPORT even when a check
                // below returns early and the screen stays open.
                progState = Common.RAIL_POLE_REPORT;
                // The image is moved before the spinner checks run. If a check then returns early,
                // the photo is already in IMGToFtp and a second submit with isImageAvailable still
                // true tries to move it again from IMG, where it no longer exists.
                if(isImageAvailable){
                    uploadRecordedImage();
                }else{
                    // An empty filename is what the stored value holds when no photo was taken or
                    // the photo could not be saved.
                    Common.appPreference.setRecordImageFilename("");
                }
                //Rail spinner section
                String rSection = ((Spinner) findViewById(R.id.dropdownSection)).getSelectedItem().toString();
                // If the spinner had no adapter items, getSelectedItem returns null and the
                // toString call above throws. The outer catch then logs it and the screen stays
                // open. Only an entry that is literally an empty string reaches this branch.
                if(rSection.isEmpty()){
                    Toast.makeText(getApplicationContext(), "Please select a section", Toast.LENGTH_LONG).show();
                    return;
                }else{
                    // Each value is stored as soon as its check passes. An early return further
                    // down leaves the earlier values already written to preferences.
                    Common.appPreference.setRailSection(rSection);
                }

                //Rail spinner sub section
                String rSubSection = ((Spinner) findViewById(R.id.dropdownSubSection)).getSelectedItem().toString();
                // Same empty-entry check for the sub-section, which holds the single
                // railsubsection value when that extra was passed.
                if(rSubSection.isEmpty()){
                    Toast.makeText(getApplicationContext(), "Please select a Sub Section", Toast.LENGTH_LONG).show();
                    return;
                }else{
                    Common.appPreference.setRailSubsection(rSubSection);
                }

                //Rail spinner description
                String rDesc = ((Spinner) findViewById(R.id.description)).getSelectedItem().toString();
                // Same empty-entry check for the description selection.
                if(rDesc.isEmpty()){
                    Toast.makeText(getApplicationContext(), "Please select a description", Toast.LENGTH_LONG).show();
                    return;
                }else{
                    Common.appPreference.setRailDescription(rDesc);
                }

                //Rail polenr spinner
                String rPoleNr = ((Spinner) findViewById(R.id.dropdownPoleNr)).getSelectedItem().toString();
                // Same empty-entry check for the pole number, which comes from whichever list
                // setPoleNrSpinner installed last.
                if(rPoleNr.isEmpty()){
                    Toast.makeText(getApplicationContext(), "Please select a description", Toast.LENGTH_LONG).show();
                    return;
                }else{
                    Common.appPreference.setRailPolenr(rPoleNr);
                }

                String tLat = ((TextView) findViewById(R.id.dlat)).getText().toString();
                // Parses the text that onCreate wrote from the stored latitude. Text that is not a
                // number throws NumberFormatException, which the outer catch logs, so nothing is
                // uploaded and the screen stays open.
                Common.appPreference.setContactLat(Double.parseDouble(tLat));

                String tLong = ((TextView) findViewById(R.id.dlong)).getText().toString();
                // Same parse for the longitude, and the same failure path.
                Common.appPreference.setContactLong(Double.parseDouble(tLong));

                // Runs after every preference above has been written. The new UploadEvent is not
                // kept in any field, so whatever it does with these values happens during its
                // construction.
                new UploadEvent(getApplicationContext(), Common.RAIL_POLE_REPORT, "",getApplicationInfo().dataDir);

                // The service is started only after the event object has been built, so it starts
                // after the report values are already in preferences.
                Intent uploadService = new Intent(getApplicationContext(), UploadService.class);
                startService(uploadService);

                GetTasks gettask = new GetTasks();
                // GetTasks is created and started with execute() on each submit.
                gettask.execute();

                // Reached only when every step above succeeded. Any exception skips it and the
                // report screen stays open.
                finish();
            }catch (Exception e){
                Common.writeLogToFile(Log.WARN, TAG, "MeetingActivity:onCreate" + e.getMessage());
                e.printStackTrace();
            }

        }
    };

    /**
     * Moves the recorded audio file, named by the stored audio filename, from CR into CRToFtp
     * under the same name, creating CRToFtp when needed. A failed move is written to the log file
     * and the source stays where it was.
     */
    private void uploadRecordedAudio() {

        try {
            File oldFile, newFile;
            File toFtp;


                oldFile = new File(getApplicationInfo().dataDir + "/TMAESTRO/CR/" + Common.appPreference.getRecordAudioFilename());

                toFtp = new File(getApplicationInfo().dataDir + "/TMAESTRO/CRToFtp");
                if (!toFtp.exists()) {
                    try {
                        // mkdirs reports ordinary failure by returning false, which this code does
                        // not check; the rename below then fails and is logged. The catch sees
                        // only exceptions such as SecurityException, and in that case the method
                        // returns without attempting the move.
                        toFtp.mkdirs();
                    } catch (Exception e) {
                        Log.e(TAG, "RecordService::makeOutputFile unable to create directory " + toFtp + ": " + e);
                        return;
                    }
                }

                newFile = new File(getApplicationInfo().dataDir + "/TMAESTRO/CRToFtp/" + Common.appPreference.getRecordAudioFilename());
                // renameTo returns false when, for example, the source file does not exist or the
                // target directory is missing. The file is then not moved.
                if (!oldFile.renameTo(newFile)) {
                    Common.writeLogToFile(Log.WARN, TAG, "MeetingLog - could not rename audio file" + "/TMAESTRO/CRToFtp/"+ Common.appPreference.getRecordAudioFilename());
                }

        }catch (Exception e){
            Common.writeLogToFile(Log.WARN, TAG, "MeetingActivity:uploadRecordedAudio" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Moves the saved photo from IMG into IMGToFtp under the stored image filename, creating
     * IMGToFtp when needed. Only a successful move shows a toast. A false result from renameTo is
     * silent and leaves the photo in IMG.
     */
    private void uploadRecordedImage() {

        try {
            File oldFile, newFile;
            File toFtp;


            oldFile = new File(getApplicationInfo().dataDir + "/TMAESTRO/IMG/" + Common.appPreference.getRecordImageFilename());

            toFtp = new File(getApplicationInfo().dataDir + "/TMAESTRO/IMGToFtp");
            if (!toFtp.exists()) {
                try {
                    // As in uploadRecordedAudio, a false return from mkdirs is not checked here.
                    // Only an exception from it stops the method.
                    toFtp.mkdirs();
                } catch (Exception e) {
                    Log.e(TAG, "RecordService::makeOutputFile unable to create directory " + toFtp + ": " + e);
                    return;
                }
            }

            newFile = new File(getApplicationInfo().dataDir + "/TMAESTRO/IMGToFtp/" + Common.appPreference.getRecordImageFilename());
            // renameTo moves rather than copies, so after success the file exists only in
            // IMGToFtp. A second call with the same stored name finds no source and fails quietly.
            if (oldFile.renameTo(newFile)) {
                Toast.makeText(MeetingActivity.this, "Image File uploaded", Toast.LENGTH_LONG).show();
            }

        }catch (Exception e){
            Common.writeLogToFile(Log.WARN, TAG, "MeetingActivity:uploadRecordedImage" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Toggles recording. The start branch creates and starts a RecordAudio and makes the button
     * blink. The stop branch calls onDestroy on it, stops the blinking, plays the recorded file
     * back and reveals the playback buttons with their handlers.
     */
    private View.OnClickListener onRecordAudio = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                if (isRecording) {
                    // Calls onDestroy on the static recorder, which may have been started by
                    // another activity instance.
                    recordAudio.onDestroy();
                    Button stopBtn = findViewById(R.id.baudio);
                    // Restores the button label that the start branch replaced with "Stop".
                    stopBtn.setText("Record AudioActivity");
                    // Stops the infinite alpha animation that the start branch set on this same
                    // button.
                    stopBtn.clearAnimation();

                    try {
                        System.out.println("Should Play");
                        // The URI is parsed from the plain file path in CR plus the stored audio
                        // filename. MediaPlayer.create returns null when it cannot prepare the
                        // source; start then throws, the inner catch prints the trace, and the
                        // playback buttons stay hidden.
                        Uri myUri = Uri.parse(getApplicationInfo().dataDir + "/TMAESTRO/CR/"+Common.appPreference.getRecordAudioFilename()); // initialize Uri here
                        mPlayer = MediaPlayer.create(getApplicationContext(), myUri);
                        mPlayer.start();
                        // The playback controls appear and get their listeners only here, so they
                        // do nothing until a recording has been stopped once.
                        findViewById(R.id.dynButtons1).setVisibility(View.VISIBLE);
                        //Forward
                        ImageButton audioForward = findViewById(R.id.bForward);
                        audioForward.setOnClickListener(onAudioForward);
                        //Rewind
                        ImageButton audioRewind = findViewById(R.id.bRewind);
                        audioRewind.setOnClickListener(onAudioRewind);
                        //Stop
                        ImageButton audioStop = findViewById(R.id.bStop);
                        audioStop.setOnClickListener(onAudioStop);
                        //Play
                        ImageButton audioPlay = findViewById(R.id.bPlay);
                        audioPlay.setOnClickListener(onAudioPlay);
                        //Pause
                        ImageButton audioPause = findViewById(R.id.bPause);
                        audioPause.setOnClickListener(onAudioPause);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // These lines sit outside the inner try, so the state is reset even when
                    // playback could not start.
                    isRecording = false;
                    isRecordingAvailable = true;
                    progState = Common.STATE_MTGRPT;
                } else {
                    // A new recorder is created on every start, replacing whatever recorder the
                    // static field held before.
                    recordAudio = new RecordAudio(getApplicationContext());
                    recordAudio.onStart();
                    isRecording = true;

                    Button recordBtn = findViewById(R.id.baudio);
                    recordBtn.setText("Stop");
                    // Alpha goes from 1 to 0 over 500 ms, then REVERSE brings it back over the
                    // next 500 ms, and INFINITE repeats this. The button therefore fades out and
                    // back in once per second until clearAnimation is called.
                    Animation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setDuration(500);
                    anim.setInterpolator(new LinearInterpolator());
                    anim.setRepeatCount(Animation.INFINITE);
                    anim.setRepeatMode(Animation.REVERSE);

                    recordBtn.startAnimation(anim);

                    // Marks the shared state as recording until the stop branch sets it back to
                    // STATE_MTGRPT.
                    progState = Common.STATE_AUDIO;



                }
            }catch (Exception e){
                Common.writeLogToFile(Log.WARN, TAG, "MeetingActivity:onCreate" + e.getMessage());
                e.printStackTrace();
            }

        }
    };

    private View.OnClickListener onAudioForward = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // skip one second forward
                int currentPosition = mPlayer.getCurrentPosition();
                // For example, at 4000 ms this seeks to 5000 ms. No upper bound is applied here.
                mPlayer.seekTo(currentPosition + 1000);
            }catch (Exception e){
                Common.writeLogToFile(Log.WARN, TAG, "MeetingActivity:onAudioForward" + e.getMessage());
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener onAudioRewind = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // skip one second back
                int currentPosition = mPlayer.getCurrentPosition();
                // At 3500 ms this seeks to 2500 ms. At 600 ms it passes -400 to seekTo, since this
                // code does not clamp the value at zero.
                mPlayer.seekTo(currentPosition - 1000);
            }catch (Exception e){
                Common.writeLogToFile(Log.WARN, TAG, "MeetingActivity:onCreate" + e.getMessage());
                e.printStackTrace();
            }
        }
    };

    /**
     * Returns the player to the start without pausing it. A clip that is playing carries on from
     * 0, and a paused clip stays paused at 0.
     */
    private View.OnClickListener onAudioStop = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                mPlayer.seekTo(0);
                isRecordingAvailable = true;

            }catch (Exception e){
                Common.writeLogToFile(Log.WARN, TAG, "MeetingActivity:onCreate" + e.getMessage());
                e.printStackTrace();
            }
        }
    };

    /**
     * Resumes from the current position. After playback has completed, MediaPlayer.start begins
     * again from the start.
     */
    private View.OnClickListener onAudioPlay = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                mPlayer.start();
            }catch (Exception e){
                Common.writeLogToFile(Log.WARN, TAG, "MeetingActivity:onCreate" + e.getMessage());
                e.printStackTrace();
            }
        }
    };

    /**
     * Pauses at the current position. A later press of play resumes from there.
     */
    private View.OnClickListener onAudioPause = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                mPlayer.pause();
            }catch (Exception e){
                Common.writeLogToFile(Log.WARN, TAG, "MeetingActivity:onCreate" + e.getMessage());
                e.printStackTrace();
            }
        }
    };

    /**
     * Chooses the pole number list for a section and sub-section position pair, or the single
     * existingPole when that is non-null, and installs it on dropdownPoleNr. The sub-section
     * listener calls it with the static sectionPos on every sub-section selection. Each call
     * creates a new adapter and listener, so the pole selection goes back to position 0.
     */
    private void setPoleNrSpinner(int sectionPosition, int subSectionPosition,String existingPole) {
        String poleNumbers[];

        Spinner mDropdownPoleNr = findViewById(R.id.dropdownPoleNr);
        // Built even when existingPole is null. It is used only in the branch below where
        // existingPole is set.
        String defaultPoleNr[] = new String[]{existingPole};

        // A non-null railpolenr from the intent overrides both positions: the spinner then holds
        // just that value whatever section and sub-section are shown.
        if(existingPole != null){
            poleNumbers = defaultPoleNr;
        }else {
            // Outer switch on section position, inner switch on sub-section position. For example,
            // (2, 11) selects R.array.csmt_pnvl_cla_tkng. Each inner default returns that
            // section's first list, so (3, 13) gives R.array.tna_uran_tna_psk.
            switch (sectionPosition) {
                case 0:
                    //CSMT - CLA
                    switch (subSectionPosition) {
                        // Sub-section positions 0 to 9 each have a list. The match is purely by
                        // position, so these cases must stay in the same order as the entries of
                        // R.array.csmt_cla shown in the sub-section spinner.
                        case 0:
                            poleNumbers = getResources().getStringArray(R.array.csmt_cla_csmt_msd);
                            break;
                        case 1:
                            poleNumbers = getResources().getStringArray(R.array.csmt_cla_msd_snrd);
                            break;
                        case 2:
                            poleNumbers = getResources().getStringArray(R.array.csmt_cla_snrd_by);
                            break;
                        case 3:
                            poleNumbers = getResources().getStringArray(R.array.csmt_cla_by_chg);
                            break;
                        case 4:
                            poleNumbers = getResources().getStringArray(R.array.csmt_cla_chg_crd);
                            break;
                        case 5:
                            poleNumbers = getResources().getStringArray(R.array.csmt_cla_crd_pr);
                            break;
                        case 6:
                            poleNumbers = getResources().getStringArray(R.array.csmt_cla_pr_dr);
                            break;
                        case 7:
                            poleNumbers = getResources().getStringArray(R.array.csmt_cla_dr_mtn);
                            break;
                        case 8:
                            poleNumbers = getResources().getStringArray(R.array.csmt_cla_mtn_sion);
                            break;
                        case 9:
                            poleNumbers = getResources().getStringArray(R.array.csmt_cla_sion_cla);
                            break;
                        default:
                            poleNumbers = getResources().getStringArray(R.array.csmt_cla_csmt_msd);
                    }
                    break;
                // Both section positions share this block, just as onCreate gives both of them
                // R.array.cla_kyn as their sub-section list.
                case 1:
                case 8:
                    //CLA - KYN, like the sub-sections of section positions 1 and 8
                    switch (subSectionPosition) {
                        // Positions 0 to 15 have their own lists. A sub-section position of 16 or
                        // more falls to the default cla_kyn_cla_vvh.
                        case 0:
                            poleNumbers = getResources().getStringArray(R.array.cla_kyn_cla_vvh);
                            break;
                        case 1:
                            poleNumbers = getResources().getStringArray(R.array.cla_kyn_vvh_gc);
                            break;
                        case 2:
                            poleNumbers = getResources().getStringArray(R.array.cla_kyn_gc_vk);
                            break;
                        case 3:
                            poleNumbers = getResources().getStringArray(R.array.cla_kyn_vk_kjrd);
                            break;
                        case 4:
                            poleNumbers = getResources().getStringArray(R.array.cla_kyn_kjrd_bnd);
                            break;
                        case 5:
                            poleNumbers = getResources().getStringArray(R.array.cla_kyn_bnd_nhu);
                            break;
                        case 6:
                            poleNumbers = getResources().getStringArray(R.array.cla_kyn_nhu_mlnd);
                            break;
                        case 7:
                            poleNumbers = getResources().getStringArray(R.array.cla_kyn_mlnd_tna);
                            break;
                        case 8:
                            poleNumbers = getResources().getStringArray(R.array.cla_kyn_tna_divaviatunnel);
                            break;
                        case 9:
                            poleNumbers = getResources().getStringArray(R.array.cla_kyn_tna_klva);
                            break;
                        case 10:
                            poleNumbers = getResources().getStringArray(R.array.cla_kyn_klva_mbq);
                            break;
                        case 11:
                            poleNumbers = getResources().getStringArray(R.array.cla_kyn_mbq_diva);
                            break;
                        case 12:
                            poleNumbers = getResources().getStringArray(R.array.cla_kyn_diva_kopar);
                            break;
                        case 13:
                            poleNumbers = getResources().getStringArray(R.array.cla_kyn_kopar_di);
                            break;
                        case 14:
                            poleNumbers = getResources().getStringArray(R.array.cla_kyn_di_thk);
                            break;
                        case 15:
                            poleNumbers = getResources().getStringArray(R.array.cla_kyn_thk_kyn);
                            break;
                        default:
                            poleNumbers = getResources().getStringArray(R.array.cla_kyn_cla_vvh);
                    }
                    break;
                // Positions 0 to 24 have their own lists. Any other sub-section position, such as
                // 25, falls to the default csmt_pnvl_csmt_msd.
                case 2:
                    //CSMT - PNVL
                    switch (subSectionPosition) {
                        case 0:
                            poleNumbers = getResources().getStringArray(R.array.csmt_pnvl_csmt_msd);
                            break;
                        case 1:
                            poleNumbers = getResources().getStringArray(R.array.csmt_pnvl_msd_snrd);
                            break;
                        case 2:
                            poleNumbers = getResources().getStringArray(R.array.csmt_pnvl_snrd_dkrd);
                            break;
                        case 3:
                            poleNumbers = getResources().getStringArray(R.array.csmt_pnvl_dkrd_rrd);
                            break;
                        case 4:
                            poleNumbers = getResources().getStringArray(R.array.csmt_pnvl_rrd_ctgn);
                            break;
                        case 5:
                            poleNumbers = getResources().getStringArray(R.array.csmt_pnvl_ctgn_sve);
                            break;
                        case 6:
                            poleNumbers = getResources().getStringArray(R.array.csmt_pnvl_sve_vdlr);
                            break;
                        case 7:
                            poleNumbers = getResources().getStringArray(R.array.csmt_pnvl_vdlr_gtbn);
                            break;
                        case 8:
                            poleNumbers = getResources().getStringArray(R.array.csmt_pnvl_gtbn_chf);
                            break;
                        case 9:
                            poleNumbers = getResources().getStringArray(R.array.csmt_pnvl_chf_cla);
                            break;
                        case 10:
                            poleNumbers = getResources().getStringArray(R.array.csmt_pnvl_cla_trombay);
                            break;
                        case 11:
                            poleNumbers = getResources().getStringArray(R.array.csmt_pnvl_cla_tkng);
                            break;
                        case 12:
                            poleNumbers = getResources().getStringArray(R.array.csmt_pnvl_tkng_cmbr);
                            break;
                        case 13:
                            poleNumbers = getResources().getStringArray(R.array.csmt_pnvl_cmbr_gv);
                            break;
                        case 14:
                            poleNumbers = getResources().getStringArray(R.array.csmt_pnvl_gv_mnkd);
                            break;
                        case 15:
                            poleNumbers = getResources().getStringArray(R.array.csmt_pnvl_mnkd_vsh);
                            break;
                        case 16:
                            poleNumbers = getResources().getStringArray(R.array.csmt_pnvl_vsh_snpd);
                            break;
                        case 17:
                            poleNumbers = getResources().getStringArray(R.array.csmt_pnvl_snpd_jnj);
                            break;
                        case 18:
                            poleNumbers = getResources().getStringArray(R.array.csmt_pnvl_jnj_neu);
                            break;
                        case 19:
                            poleNumbers = getResources().getStringArray(R.array.csmt_pnvl_neu_swdv);
                            break;
                        case 20:
                            poleNumbers = getResources().getStringArray(R.array.csmt_pnvl_swdv_bepr);
                            break;
                        case 21:
                            poleNumbers = getResources().getStringArray(R.array.csmt_pnvl_bepr_khag);
                            break;
                        case 22:
                            poleNumbers = getResources().getStringArray(R.array.csmt_pnvl_khag_manr);
                            break;
                        case 23:
                            poleNumbers = getResources().getStringArray(R.array.csmt_pnvl_manr_knds);
                            break;
                        case 24:
                            poleNumbers = getResources().getStringArray(R.array.csmt_pnvl_knds_pnvl);
                            break;
                        default:
                            poleNumbers = getResources().getStringArray(R.array.csmt_pnvl_csmt_msd);
                    }
                    break;
                // Positions 0 to 12 have their own lists, matched by order against
                // R.array.tna_uran. Anything else gets tna_uran_tna_psk.
                case 3:
                    //TNA - URAN
                    switch (subSectionPosition) {
                        case 0:
                            poleNumbers = getResources().getStringArray(R.array.tna_uran_tna_psk);
                            break;
                        case 1:
                            poleNumbers = getResources().getStringArray(R.array.tna_uran_psk_airoli);
                            break;
                        case 2:
                            poleNumbers = getResources().getStringArray(R.array.tna_uran_airoli_rabale);
                            break;
                        case 3:
                            poleNumbers = getResources().getStringArray(R.array.tna_uran_rabale_gnsl);
                            break;
                        case 4:
                            poleNumbers = getResources().getStringArray(R.array.tna_uran_gnsl_kphn);
                            break;
                        case 5:
                            poleNumbers = getResources().getStringArray(R.array.tna_uran_kphn_turbhe);
                            break;
                        case 6:
                            poleNumbers = getResources().getStringArray(R.array.tna_uran_turbhe_jnj);
                            break;
                        case 7:
                            poleNumbers = getResources().getStringArray(R.array.tna_uran_swdv_ulv);
                            break;
                        case 8:
                            poleNumbers = getResources().getStringArray(R.array.tna_uran_ulv_kille);
                            break;
                        case 9:
                            poleNumbers = getResources().getStringArray(R.array.tna_uran_kille_targhar);
                            break;
                        case 10:
                            poleNumbers = getResources().getStringArray(R.array.tna_uran_targhar_bamandongari);
                            break;
                        case 11:
                            poleNumbers = getResources().getStringArray(R.array.tna_uran_bamandongari_kharkopar);
                            break;
                        case 12:
                            poleNumbers = getResources().getStringArray(R.array.tna_uran_kharkopar_gavhan);
                            break;
                        default:
                            poleNumbers = getResources().getStringArray(R.array.tna_uran_tna_psk);
                    }
                    break;
                // Positions 0 to 13 have their own lists, matched by order against
                // R.array.kyn_igp. Anything else gets kyn_igp_kyn_shd.
                case 4:
                    //KYN - IGP
                    switch (subSectionPosition) {
                        case 0:
                            poleNumbers = getResources().getStringArray(R.array.kyn_igp_kyn_shd);
                            break;
                        case 1:
                            poleNumbers = getResources().getStringArray(R.array.kyn_igp_shd_aby);
                            break;
                        case 2:
                            poleNumbers = getResources().getStringArray(R.array.kyn_igp_aby_tla);
                            break;
                        case 3:
                            poleNumbers = getResources().getStringArray(R.array.kyn_igp_tla_kdv);
                            break;
                        case 4:
                            poleNumbers = getResources().getStringArray(R.array.kyn_igp_kdv_vsd);
                            break;
                        case 5:
                            poleNumbers = getResources().getStringArray(R.array.kyn_igp_vsd_aso);
                            break;
                        case 6:
                            poleNumbers = getResources().getStringArray(R.array.kyn_igp_aso_atg);
                            break;
                        case 7:
                            poleNumbers = getResources().getStringArray(R.array.kyn_igp_atg_ths);
                            break;
                        case 8:
                            poleNumbers = getResources().getStringArray(R.array.kyn_igp_ths_ke);
                            break;
                        case 9:
                            poleNumbers = getResources().getStringArray(R.array.kyn_igp_ke_omb);
                            break;
                        case 10:
                            poleNumbers = getResources().getStringArray(R.array.kyn_igp_omb_ksra);
                            break;
                        case 11:
                            poleNumbers = getResources().getStringArray(R.array.kyn_igp_ksra_tgr3);
                            break;
                        case 12:
                            poleNumbers = getResources().getStringArray(R.array.kyn_igp_tgr3_tgr2);
                            break;
                        case 13:
                            poleNumbers = getResources().getStringArray(R.array.kyn_igp_tgr2_igp);
                            break;
                        default:
                            poleNumbers = getResources().getStringArray(R.array.kyn_igp_kyn_shd);
                    }
                    break;
                // Positions 0 to 17 have their own lists, matched by order against
                // R.array.kyn_lnl. Anything else gets kyn_lnl_kyn_vdli.
                case 5:
                    //KYN - LNL
                    switch (subSectionPosition) {
                        case 0:
                            poleNumbers = getResources().getStringArray(R.array.kyn_lnl_kyn_vdli);
                            break;
                        case 1:
                            poleNumbers = getResources().getStringArray(R.array.kyn_lnl_vdli_ulnr);
                            break;
                        case 2:
                            poleNumbers = getResources().getStringArray(R.array.kyn_lnl_ulnr_abh);
                            break;
                        case 3:
                            poleNumbers = getResources().getStringArray(R.array.kyn_lnl_abh_bud);
                            break;
                        case 4:
                            poleNumbers = getResources().getStringArray(R.array.kyn_lnl_bud_vgi);
                            break;
                        case 5:
                            poleNumbers = getResources().getStringArray(R.array.kyn_lnl_vgi_shelu);
                            break;
                        case 6:
                            poleNumbers = getResources().getStringArray(R.array.kyn_lnl_shelu_nrl);
                            break;
                        case 7:
                            poleNumbers = getResources().getStringArray(R.array.kyn_lnl_nrl_bvs);
                            break;
                        case 8:
                            poleNumbers = getResources().getStringArray(R.array.kyn_lnl_bvs_kjt);
                            break;
                        case 9:
                            poleNumbers = getResources().getStringArray(R.array.kyn_lnl_kjt_pdi);
                            break;
                        case 10:
                            poleNumbers = getResources().getStringArray(R.array.kyn_lnl_pdi_jbc);
                            break;
                        case 11:
                            poleNumbers = getResources().getStringArray(R.array.kyn_lnl_jbc_ngc);
                            break;
                        case 12:
                            poleNumbers = getResources().getStringArray(R.array.kyn_lnl_ngc_mhc);
                            break;
                        case 13:
                            poleNumbers = getResources().getStringArray(R.array.kyn_lnl_jbc_tkw);
                            break;
                        case 14:
                            poleNumbers = getResources().getStringArray(R.array.kyn_lnl_tkw_mhc);
                            break;
                        case 15:
                            poleNumbers = getResources().getStringArray(R.array.kyn_lnl_mhc_kad);
                            break;
                        case 16:
                            poleNumbers = getResources().getStringArray(R.array.kyn_lnl_kad_lnl_tunnelno49);
                            break;
                        case 17:
                            poleNumbers = getResources().getStringArray(R.array.kyn_lnl_pdi_kop);
                            break;
                        default:
                            poleNumbers = getResources().getStringArray(R.array.kyn_lnl_kyn_vdli);
                    }
                    break;
                // Positions 0 to 14 have their own lists, matched by order against the entries of
                // R.array.bsrd_jasai. Anything else gets bsr_jasai_bsrd_juc.
                case 6:
                    //BSRD - JASAI
                    switch (subSectionPosition) {
                        case 0:
                            poleNumbers = getResources().getStringArray(R.array.bsr_jasai_bsrd_juc);
                            break;
                        case 1:
                            poleNumbers = getResources().getStringArray(R.array.bsr_jasai_juc_kaman);
                            break;
                        case 2:
                            poleNumbers = getResources().getStringArray(R.array.bsr_jasai_kaman_khbv);
                            break;
                        case 3:
                            poleNumbers = getResources().getStringArray(R.array.bsr_jasai_khbv_bird);
                            break;
                        case 4:
                            poleNumbers = getResources().getStringArray(R.array.bsr_jasai_bird_kopar);
                            break;
                        case 5:
                            poleNumbers = getResources().getStringArray(R.array.bsr_jasai_kopar_dcc);
                            break;
                        case 6:
                            poleNumbers = getResources().getStringArray(R.array.bsr_jasai_dcc_nilje);
                            break;
                        case 7:
                            poleNumbers = getResources().getStringArray(R.array.bsr_jasai_nilje_tpnd);
                            break;
                        case 8:
                            poleNumbers = getResources().getStringArray(R.array.bsr_jasai_tpnd_klmg);
                            break;
                        case 9:
                            poleNumbers = getResources().getStringArray(R.array.bsr_jasai_klmg_pnvl);
                            break;
                        case 10:
                            poleNumbers = getResources().getStringArray(R.array.bsr_jasai_pnvl_dapoli);
                            break;
                        case 11:
                            poleNumbers = getResources().getStringArray(R.array.bsr_jasai_dapoli_jasai);
                            break;
                        case 12:
                            poleNumbers = getResources().getStringArray(R.array.bsr_jasai_jasai_holding);
                            break;
                        case 13:
                            poleNumbers = getResources().getStringArray(R.array.bsr_jasai_holding_seva);
                            break;
                        case 14:
                            poleNumbers = getResources().getStringArray(R.array.bsr_jasai_jsle_drt);
                            break;
                        default:
                            poleNumbers = getResources().getStringArray(R.array.bsr_jasai_bsrd_juc);
                    }
                    break;
                // Positions 0 to 12 have their own lists, matched by order against
                // R.array.kjt_roha. Anything else gets kjt_roha_kjt_chouk.
                case 7:
                    //KJT - ROHA
                    switch (subSectionPosition) {
                        case 0:
                            poleNumbers = getResources().getStringArray(R.array.kjt_roha_kjt_chouk);
                            break;
                        case 1:
                            poleNumbers = getResources().getStringArray(R.array.kjt_roha_chouk_mohope);
                            break;
                        case 2:
                            poleNumbers = getResources().getStringArray(R.array.kjt_roha_mohope_chikale);
                            break;
                        case 3:
                            poleNumbers = getResources().getStringArray(R.array.kjt_roha_chikale_pnvl);
                            break;
                        case 4:
                            poleNumbers = getResources().getStringArray(R.array.kjt_roha_pnvl_smtn);
                            break;
                        case 5:
                            poleNumbers = getResources().getStringArray(R.array.kjt_roha_smtn_rasayani);
                            break;
                        case 6:
                            poleNumbers = getResources().getStringArray(R.array.kjt_roha_rasayani_apta);
                            break;
                        case 7:
                            poleNumbers = getResources().getStringArray(R.array.kjt_roha_apta_jite);
                            break;
                        case 8:
                            poleNumbers = getResources().getStringArray(R.array.kjt_roha_jite_pen);
                            break;
                        case 9:
                            poleNumbers = getResources().getStringArray(R.array.kjt_roha_pen_kasu);
                            break;
                        case 10:
                            poleNumbers = getResources().getStringArray(R.array.kjt_roha_kasu_ngtn);
                            break;
                        case 11:
                            poleNumbers = getResources().getStringArray(R.array.kjt_roha_ngtn_nidi);
                            break;
                        case 12:
                            poleNumbers = getResources().getStringArray(R.array.kjt_roha_nidi_roha);
                            break;
                        default:
                            poleNumbers = getResources().getStringArray(R.array.kjt_roha_kjt_chouk);
                    }
                    break;
                // Reached for a section position below 0 or above 8. Sub-section 0 gives
                // csmt_cla_csmt_msd and any other sub-section gives csmt_cla_msd_snrd. For
                // example, (9, 0) picks the first list and (9, 4) picks the second.
                default:
                    poleNumbers = (subSectionPosition != 0) ? getResources().getStringArray(R.array.csmt_cla_msd_snrd) : getResources().getStringArray(R.array.csmt_cla_csmt_msd);
            }
        }
        // The adapter uses the application context, as the sub-section adapter does, and the
        // shared rail_spinner row layout.
        ArrayAdapter<String> aPoleNrAdapter = new ArrayAdapter<String>(getApplicationContext(),
                R.layout.rail_spinner,poleNumbers);
        // The listener only shows a toast when nothing is selected. onUpload reads the chosen pole
        // number directly from the spinner at submit time.
        mDropdownPoleNr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                parent.getItemAtPosition(pos);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Toast.makeText (getApplicationContext(), "Nothing Selected ", Toast.LENGTH_LONG).show();
            }
        });
        // Replaces any earlier pole adapter, so a pole number the user picked before changing the
        // sub-section is discarded and position 0 becomes selected.
        mDropdownPoleNr.setAdapter(aPoleNrAdapter);
    }
}
