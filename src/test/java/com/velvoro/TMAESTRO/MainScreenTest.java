package com.velvoro.TMAESTRO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.velvoro.TMAESTRO.activity.ExceptionActivity;
import com.velvoro.TMAESTRO.activity.ExitActivity;
import com.velvoro.TMAESTRO.activity.MainActivity;
import com.velvoro.TMAESTRO.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import android.os.Looper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/** Jobs 5 (main screen), 6 (log out), 7 (day change), 18 (exit) and 19 (crash screen). */
public class MainScreenTest extends AppTest {

    /**
     * setup() runs create, start and resume, so the screen's resume-time checks of login state and
     * day have already run when this returns.
     */
    private MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Assumes the newest dialog is an AlertDialog with a positive button; idle() then runs the
     * work that the confirm posts, before the caller asserts.
     */
    private void confirmLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void onlyLoginStatesTwoAndThreeMayUseTheMainScreen() {
        // Both states must close the screen in onCreate and start no service, so create() alone is
        // enough here.
        for (int state : new int[]{0, Common.LOGGED_OUT}) {
            prefs.setLoginstate(state);
            assertTrue(Robolectric.buildActivity(MainActivity.class).create().get().isFinishing());
            assertEquals(Arrays.asList(), startedServices());
        }
        prefs.setLoginstate(Common.LOGGED_IN);
        assertFalse(main().isFinishing());
        assertEquals(Common.LOGGED_IN, prefs.getLoginState());
    }

    @Test
    public void freshLoginStartsTrackingAndWritesTheLoginEventAfterTenSeconds() throws Exception {
        prefs.setownName("anna");
        prefs.setLoginstate(Common.LOGGED_IN_NOTSENT);
        prefs.setTripName("North line");
        MainActivity main = main();

        // The exact list is compared, so UploadService must be started twice and in this order.
        assertEquals(Arrays.asList(".service.UploadLocation", ".service.UploadService", ".service.UploadService"),
                startedServices());
        assertEquals(Common.LOGGED_IN, prefs.getLoginState());
        assertEquals("End-> North line", ((TextView) main.findViewById(R.id.lText)).getText().toString());
        // Right after start nothing is queued yet, because the login event is written only after a
        // delay.
        assertEquals(0, records("LEToFtp").size());

        // Moving the main looper's clock on by 10 s runs the delayed login write.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("anna", event(1).getString("user"));

        assertTrue(shadowOf(main).clickMenuItem(R.id.version));
        assertEquals("Version Number is 1.09",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void breakButtonTogglesBreakAndBlocksTheOtherButtons() throws Exception {
        loggedIn("anna");
        MainActivity main = main();
        TextView label = main.findViewById(R.id.bbreak);

        main.findViewById(R.id.brkLt).performClick();
        assertEquals("Resume", label.getText().toString());
        assertEquals(6, event(6).getInt("event"));
        main.findViewById(R.id.mtgLt).performClick();
        assertEquals("Please Resume from Break!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.brkLt).performClick();
        assertEquals("Break", label.getText().toString());
        assertEquals(11, event(11).getInt("event"));
    }

    @Test
    public void buttonMenuAndBackKeyEachLogOut() throws Exception {
        for (int way = 0; way < 3; way++) {
            // Each pass starts with an empty event queue, so event(7) below reads this pass's
            // logout and not an earlier one.
            Common.purgeDirectory(dataDir + "/TMAESTRO/LEToFtp");
            loggedIn("anna");
            MainActivity main = main();
            // Drains the started-service list so the check below sees only what the logout
            // started.
            startedServices();
            if (way == 0) {
                main.findViewById(R.id.logoutLt).performClick();
            } else if (way == 1) {
                shadowOf(main).clickMenuItem(R.id.logout);
            } else {
                main.onBackPressed();
            }
            confirmLatestDialog();

            assertEquals(7, event(7).getInt("event"));
            // The message names the pass, so a failure shows which of button, menu or back key
            // broke.
            assertEquals("way " + way, Arrays.asList(".service.UploadService"), startedServices());
            assertEquals("way " + way, Common.LOGGED_OUT, prefs.getLoginState());
            assertStarted(main, ExitActivity.class);
            assertTrue(main.isFinishing());
        }
    }

    @Test
    public void resumeOnTheSameDayStaysAndAWeekLaterLogsOut() throws Exception {
        loggedIn("anna");
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), prefs.getLastActivityDay());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Common.LOGGED_IN, prefs.getLoginState());

        // 7 × 24 × 3600 × 1000 = 604,800,000 ms; the trailing L makes the whole product long.
        Date weekAgo = new Date(System.currentTimeMillis() - 7 * 24 * 3600 * 1000L);
        // Any stored value will do; the logout event must carry this stored value, which is
        // checked below.
        prefs.setLastActivityDateTime("2026-01-01_08-00-00");
        // These are stored in Date's own form: year minus 1900 and a zero-based month.
        prefs.setLastActivityYear(weekAgo.getYear());
        prefs.setLastActivityMonth(weekAgo.getMonth());
        prefs.setLastActivityDay(weekAgo.getDate());
        startedServices();
        // pause() then resume() repeats the resume-time day check on the same activity instead of
        // building a new one.
        controller.pause().resume();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Date changed. Logging out"));
        assertEquals(Common.LOGGED_OUT, prefs.getLoginState());
        assertEquals("2026-01-01_08-00-00", event(8).getString("datetime"));
        assertTrue(startedServices().contains(".service.UploadService"));
        assertStarted(controller.get(), ExitActivity.class);
    }

    /** Runs the action as the host would, and returns the status it ended the process with (-1: none). */
    private static int exitStatus(Runnable action) {
        // A one-element array lets the anonymous manager hand the code back out.
        final int[] status = {-1};
        // System.exit consults checkExit before halting, so throwing from it records the code and
        // unwinds instead of ending the JVM. The empty checkPermission lets every other check,
        // including the reset below, pass.
        SecurityManager host = new SecurityManager() {
            @Override public void checkPermission(java.security.Permission p) { }
            @Override public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        };
        System.setSecurityManager(host);
        try {
            action.run();
        } catch (SecurityException ended) {
            // the process would have ended here
        } finally {
            // Always cleared, so later tests run with no manager installed.
            System.setSecurityManager(null);
        }
        return status[0];
    }

    @Test
    public void exitStopsTrackingAndEndsTheProcess() {
        ExitActivity exit = Robolectric.buildActivity(ExitActivity.class).setup().get();
        // The exit button must end the process with status 0.
        assertEquals(0, exitStatus(() -> exit.findViewById(R.id.button).performClick()));
        assertEquals("com.velvoro.TMAESTRO.service.UploadLocation",
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(exit.isFinishing());
    }

    @Test
    public void uncaughtExceptionShowsTheCrashScreen() {
        loggedIn("anna");
        MainActivity main = main();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The app's default handler must end with status 2; the thread is only passed in and is
        // never started.
        assertEquals(2, exitStatus(() -> handler.uncaughtException(new Thread(), new IllegalStateException("boom"))));
        assertStarted(main, ExceptionActivity.class);
        // Building the crash screen checks that it sets up without throwing.
        Robolectric.buildActivity(ExceptionActivity.class).setup();
    }
}
