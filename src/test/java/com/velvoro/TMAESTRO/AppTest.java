package com.velvoro.TMAESTRO;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.velvoro.TMAESTRO.util.AppPreference;
import com.velvoro.TMAESTRO.util.Common;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Each test starts as a fresh install: the manifest's Application (Common) with empty preferences
 * and an empty data dir. The helpers do the host's part (camera, content providers, time passing)
 * and read what the app wrote.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Common app;
    protected String dataDir;
    protected AppPreference prefs;

    @Before
    public void startApp() throws Exception {
        // AppPreference lives as long as the process; a new test is a new install.
        Field instance = AppPreference.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The cast holds only while the manifest names Common as the Application.
        app = (Common) RuntimeEnvironment.getApplication();
        // Robolectric already ran onCreate before the reset above; running it again makes Common
        // build a new AppPreference.
        app.onCreate();
        dataDir = app.getApplicationInfo().dataDir;
        // Read after onCreate, so this is the new instance and not the previous test's.
        prefs = Common.appPreference;
    }

    @After
    public void dropCrashHandler() {
        // The default handler is process-wide and outlives the test, so it is cleared to keep one
        // test's handler out of the next.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** What a login leaves behind: the user, its dates, state 3 and the login event. */
    protected void loggedIn(String user) {
        prefs.setownName(user);
        Common.storeCurrentDateTime();
        Common.storeLoginDateTime();
        prefs.setLoginstate(Common.LOGGED_IN);
        new com.velvoro.TMAESTRO.service.UploadEvent(app, 1, "", dataDir);
    }

    protected String[] files(String folder) {
        // A folder that was never created reads as empty rather than failing.
        String[] names = new File(dataDir + "/TMAESTRO/" + folder).list();
        if (names == null) {
            return new String[0];
        }
        // Sorted by name, so records come back in the order their names give.
        Arrays.sort(names);
        return names;
    }

    protected List<JSONObject> records(String folder) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (String name : files(folder)) {
            // Each file must hold exactly one JSON object.
            out.add(new JSONObject(new String(Files.readAllBytes(
                    new File(dataDir + "/TMAESTRO/" + folder, name).toPath()))));
        }
        return out;
    }

    /** The queued event of that type; fails when there is none. */
    protected JSONObject event(int type) throws Exception {
        for (JSONObject e : records("LEToFtp")) {
            if (e.getInt("event") == type) {
                return e;
            }
        }
        fail("no event " + type + " in " + records("LEToFtp"));
        // fail() throws; this return only satisfies the compiler.
        return null;
    }

    /** The class names of the services started since the last call. */
    protected List<String> startedServices() {
        List<String> names = new ArrayList<>();
        Intent i;
        // Draining the queue means the next call reports only services started later.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            names.add(i.getComponent().getShortClassName());
        }
        return names;
    }

    protected void assertStarted(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // A null intent means no activity was started.
        assertTrue("started " + next, next != null
                && next.getComponent().getClassName().equals(expected.getName()));
    }

    /** Makes an app that answers the action, as a camera or video recorder does. */
    protected void install(String action) {
        ComponentName handler = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // Adding the activity only if absent lets one test call install more than once.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(action);
        // Implicit startActivity intents match only filters carrying CATEGORY_DEFAULT, so without
        // it the handler is never found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    /** The camera's answer to the activity's last request: a small photo in "data". */
    protected void returnPhoto(Activity activity) {
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // Consumes the activity's oldest pending started intent and answers it as RESULT_OK.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, photo);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks post their results). */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 50 ms, about 20 s, before the assertion below fails.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** A content provider answering each path with the rows a test gave it. */
    public static class Rows extends ContentProvider {
        /**
         * Static, so rows stay from one test to the next until overwritten.
         */
        public static final Map<String, String[][]> BY_PATH = new HashMap<>();

        /** First row: column names; the rest: values. */
        public static void put(Uri uri, String[]... rows) {
            // Keyed by path only; the authority is ignored.
            BY_PATH.put(uri.getPath(), rows);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String[][] rows = BY_PATH.get(uri.getPath());
            // A path nobody put gives null rows here and a NullPointerException.
            MatrixCursor cursor = new MatrixCursor(rows[0]);
            for (int i = 1; i < rows.length; i++) {
                cursor.addRow(rows[i]);
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
