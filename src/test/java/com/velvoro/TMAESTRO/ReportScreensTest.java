package com.velvoro.TMAESTRO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvoro.TMAESTRO.activity.AudioActivity;
import com.velvoro.TMAESTRO.activity.PictureActivity;
import com.velvoro.TMAESTRO.activity.Settings;
import com.velvoro.TMAESTRO.activity.TripActivity;
import com.velvoro.TMAESTRO.activity.VideoActivity;
import com.velvoro.TMAESTRO.cust_activity.ExpenseActivity;
import com.velvoro.TMAESTRO.service.RecordAudio;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

/** Jobs 10 to 15: picture, expense, video, audio, trip and transport mode. */
public class ReportScreensTest extends AppTest {

    @Test
    public void pictureReportQueuesPhotoContactAndReportType() throws Exception {
        loggedIn("anna");
        install(MediaStore.ACTION_IMAGE_CAPTURE);
        // The contact name, the has_phone_number flag and the number are all served from these
        // rows.
        Robolectric.setupContentProvider(Rows.class, ContactsContract.AUTHORITY);
        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
        Rows.put(contact, new String[]{"_id", "has_phone_number", "display_name"}, new String[]{"7", "1", "Ravi Kumar"});
        Rows.put(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{"data1"}, new String[]{"+91 98200 00007"});
        PictureActivity picture = Robolectric.buildActivity(PictureActivity.class).setup().get();
        // Submit stays hidden until a photo has come back.
        assertEquals(View.GONE, picture.findViewById(R.id.bsubmit).getVisibility());

        returnPhoto(picture);
        String photo = prefs.getRecordImageFilename();
        assertTrue(photo, photo.matches("I_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d_anna\\.bmp"));
        assertArrayEquals(new String[]{photo}, files("IMG"));
        assertEquals(View.VISIBLE, picture.findViewById(R.id.bsubmit).getVisibility());

        picture.findViewById(R.id.bSelectContact).performClick();
        Intent pick = shadowOf(picture).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Hands the picked contact URI back as the pick result.
        shadowOf(picture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        assertEquals("Ravi Kumar", ((TextView) picture.findViewById(R.id.name)).getText().toString());
        assertEquals("+91 98200 00007", ((TextView) picture.findViewById(R.id.mobnr)).getText().toString());
        ((RadioButton) ((RadioGroup) picture.findViewById(R.id.radioGroup1)).getChildAt(2)).setChecked(true);
        // Drains started services so the check after submit sees only what the submit started.
        startedServices();

        picture.findViewById(R.id.bsubmit).performClick();

        assertArrayEquals(new String[]{photo}, files("IMGToFtp"));
        JSONObject e = event(2);
        assertEquals("Ravi Kumar", e.getString("custname"));
        assertEquals("+91 98200 00007", e.getString("custnumber"));
        assertEquals("Pickup", e.getString("report"));
        assertEquals(photo, e.getString("image"));
        assertEquals(Arrays.asList(".service.UploadService"), startedServices());
        assertTrue(picture.isFinishing());
    }

    @Test
    public void reportTypeRadioMapsToItsWordAndNoneToSuspect() {
        // Indexed by checked + 1: nothing checked (-1) and child 0 both give "Suspect", and
        // children 1 to 3 give the other words.
        String[] words = {"Suspect", "Suspect", "Meeting", "Pickup", "Delivered"};
        for (int checked = -1; checked < 4; checked++) {
            install(MediaStore.ACTION_IMAGE_CAPTURE);
            PictureActivity picture = Robolectric.buildActivity(PictureActivity.class).setup().get();
            returnPhoto(picture);
            RadioGroup group = picture.findViewById(R.id.radioGroup1);
            if (checked >= 0) {
                ((RadioButton) group.getChildAt(checked)).setChecked(true);
            }
            picture.findViewById(R.id.bsubmit).performClick();
            assertEquals(words[checked + 1], prefs.getMeetReport());
        }
    }

    @Test
    public void expenseQueuesItsFields() throws Exception {
        loggedIn("anna");
        install(MediaStore.ACTION_IMAGE_CAPTURE);
        ExpenseActivity expense = Robolectric.buildActivity(ExpenseActivity.class).setup().get();
        String date = ((TextView) expense.findViewById(R.id.expDate)).getText().toString();
        // The date is prefilled with the current time in the yyyy-MM-dd_HH-mm-ss form.
        assertTrue(date, date.matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d"));
        ((EditText) expense.findViewById(R.id.expDescription)).setText("Taxi to depot");
        ((Spinner) expense.findViewById(R.id.expCategory)).setSelection(1);
        ((EditText) expense.findViewById(R.id.expAmount)).setText("350");
        expense.findViewById(R.id.bimage).performClick();
        returnPhoto(expense);
        String photo = prefs.getRecordImageFilename();

        expense.findViewById(R.id.bsubmit).performClick();

        JSONObject e = event(10);
        assertEquals(date, e.getString("expensedate"));
        assertEquals("Taxi to depot", e.getString("expensedescr"));
        assertEquals(app.getResources().getStringArray(R.array.expense_category)[1], e.getString("expensecategory"));
        // The amount is sent as the entered text, not as a number.
        assertEquals("350", e.getString("expenseamount"));
        assertEquals(photo, e.getString("image"));
        assertArrayEquals(new String[]{photo}, files("IMGToFtp"));
        assertTrue(expense.isFinishing());
    }

    @Test
    public void videoIsCopiedPlayedAndQueued() throws Exception {
        prefs.setownName("anna");   // nothing written yet: no TMAESTRO folder
        install(MediaStore.ACTION_VIDEO_CAPTURE);
        // The clip's path is served as the _data column, and the file is copied from there.
        File clip = new File(dataDir, "camera-clip.3gp");
        Files.write(clip.toPath(), new byte[]{1, 2, 3, 4, 5});
        Uri uri = Uri.parse("content://media/external/video/media/5");
        Robolectric.setupContentProvider(Rows.class, "media");
        Rows.put(uri, new String[]{"_data"}, new String[]{clip.getPath()});
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class).setup().get();

        // Answers the capture intent that the screen started on setup.
        shadowOf(video).receiveResult(shadowOf(video).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(uri));
        String name = prefs.getRecordVideoFilename();
        assertArrayEquals(new String[]{name}, files("VR"));
        assertEquals(View.VISIBLE, video.findViewById(R.id.bplay).getVisibility());
        video.findViewById(R.id.bplay).performClick();
        startedServices();

        video.findViewById(R.id.bsubmit).performClick();

        assertArrayEquals(new String[]{name}, files("VRToFtp"));
        // The queued copy must hold exactly the source bytes.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5},
                Files.readAllBytes(new File(dataDir + "/TMAESTRO/VRToFtp", name).toPath()));
        assertEquals(name, event(4).getString("video"));
        assertEquals(Arrays.asList(".service.UploadService"), startedServices());
    }

    /** Start, then stop: the recording plays back; returns the player. */
    private MediaPlayer recordAndStop(AudioActivity audio) throws Exception {
        Button record = audio.findViewById(R.id.baudio);
        record.performClick();
        assertEquals("Stop", record.getText().toString());
        String name = prefs.getRecordAudioFilename();
        assertTrue(Arrays.asList(files("CR")).contains(name));
        // Gives the recording a 5000 ms length and no prepare delay, so the player can start as
        // soon as recording stops.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(dataDir + "/TMAESTRO/CR/" + name)),
                new ShadowMediaPlayer.MediaInfo(5000, 0));

        record.performClick();
        assertEquals("Start Recording Audio", record.getText().toString());
        assertEquals(View.VISIBLE, audio.findViewById(R.id.bsubmit).getVisibility());
        // mPlayer is private, so reflection is the only way to check that playback started.
        Field field = AudioActivity.class.getDeclaredField("mPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(audio);
        assertTrue(player.isPlaying());
        return player;
    }

    @Test
    public void audioIsRecordedPlayedBackWithSeekAndQueued() throws Exception {
        loggedIn("anna");
        AudioActivity audio = Robolectric.buildActivity(AudioActivity.class).setup().get();
        MediaPlayer first = recordAndStop(audio);
        // A second take must release the first take's player.
        MediaPlayer player = recordAndStop(audio);
        assertEquals("the first take's player is released", ShadowMediaPlayer.State.END, shadowOf(first).getState());
        String name = prefs.getRecordAudioFilename();
        // Each forward step is 1000 ms: two forwards reach 2000, and one rewind returns to 1000.
        audio.findViewById(R.id.bForward).performClick();
        idle();
        audio.findViewById(R.id.bForward).performClick();
        idle();
        assertEquals(2000, player.getCurrentPosition());
        audio.findViewById(R.id.bRewind).performClick();
        idle();
        assertEquals(1000, player.getCurrentPosition());
        startedServices();

        audio.findViewById(R.id.bsubmit).performClick();

        assertArrayEquals(new String[]{name}, files("CRToFtp"));
        assertEquals(name, event(3).getString("audio"));
        assertEquals(Arrays.asList(".service.UploadService"), startedServices());
    }

    @Test
    public void audioCancelStopsTheRecorderAndAFailedMoveQueuesNothing() throws Exception {
        loggedIn("anna");
        ActivityController<AudioActivity> cancelled = Robolectric.buildActivity(AudioActivity.class).setup();
        cancelled.get().findViewById(R.id.baudio).performClick();
        // recordAudio is static, so get(null) reads it; its recorder is kept to check its state
        // after teardown.
        Field active = AudioActivity.class.getDeclaredField("recordAudio");
        active.setAccessible(true);
        Field held = RecordAudio.class.getDeclaredField("recorder");
        held.setAccessible(true);
        MediaRecorder recorder = (MediaRecorder) held.get(active.get(null));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        cancelled.get().findViewById(R.id.bcancel).performClick();
        assertTrue(cancelled.get().isFinishing());
        // The recorder is checked as released only after the full pause, stop and destroy.
        cancelled.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());

        AudioActivity audio = Robolectric.buildActivity(AudioActivity.class).setup().get();
        recordAndStop(audio);
        // Deleting the take makes the move to CRToFtp fail.
        assertTrue(new File(dataDir + "/TMAESTRO/CR", prefs.getRecordAudioFilename()).delete());
        startedServices();
        audio.findViewById(R.id.bsubmit).performClick();
        assertEquals("Recording not ready for upload", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[0], files("CRToFtp"));
        // A failed move must not queue an audio event (event 3).
        for (JSONObject e : records("LEToFtp")) {
            assertTrue(e.toString(), e.getInt("event") != 3);
        }
        // Nothing is started and the screen stays open, so the user can record again.
        assertEquals(Arrays.asList(), startedServices());
        assertFalse(audio.isFinishing());
    }

    @Test
    public void tripStartsWithItsNameAndEnds() throws Exception {
        loggedIn("anna");
        TripActivity start = Robolectric.buildActivity(TripActivity.class).setup().get();
        Button submit = start.findViewById(R.id.bsubmit);
        assertEquals("Start Trip", submit.getText().toString());
        ((EditText) start.findViewById(R.id.name)).setText("Panvel run");
        submit.performClick();
        assertEquals("Panvel run", prefs.getTripName());
        assertEquals("Panvel run", event(12).getString("tripname"));

        TripActivity end = Robolectric.buildActivity(TripActivity.class).setup().get();
        assertEquals("End Trip", ((Button) end.findViewById(R.id.bsubmit)).getText().toString());
        // The name cannot be edited while a trip runs.
        assertFalse(end.findViewById(R.id.name).isEnabled());
        end.findViewById(R.id.bsubmit).performClick();
        // Ending the trip clears the stored name to "".
        assertEquals("", prefs.getTripName());
        assertEquals(13, event(13).getInt("event"));
        assertTrue(end.isFinishing());
    }

    @Test
    public void transportRadioShowsAndStoresTheMode() {
        String[] modes = {"Bike", "Car", "Bus", "Train"};
        for (int i = 0; i < modes.length; i++) {
            prefs.setModeTransport(modes[i]);
            Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
            RadioGroup group = settings.findViewById(R.id.radioTransport);
            assertEquals(group.getChildAt(i).getId(), group.getCheckedRadioButtonId());
            ((RadioButton) group.getChildAt((i + 1) % 4)).setChecked(true);
            settings.findViewById(R.id.bsubmit).performClick();
            assertEquals(modes[(i + 1) % 4], prefs.getModeTransport());
            assertTrue(settings.isFinishing());
        }
        // With no stored mode nothing is checked, and submit then stores "Bike".
        prefs.setModeTransport("");
        Settings none = Robolectric.buildActivity(Settings.class).setup().get();
        none.findViewById(R.id.bsubmit).performClick();
        assertEquals("Bike", prefs.getModeTransport());
    }
}
