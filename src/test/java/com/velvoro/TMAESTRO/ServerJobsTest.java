package com.velvoro.TMAESTRO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvoro.TMAESTRO.activity.LoginActivity;
import com.velvoro.TMAESTRO.activity.MainActivity;
import com.velvoro.TMAESTRO.activity.MeetingActivity;
import com.velvoro.TMAESTRO.activity.OrgNameActivity;
import com.velvoro.TMAESTRO.activity.TaskListActivity;
import com.velvoro.TMAESTRO.activity.TripActivity;
import com.velvoro.TMAESTRO.service.UploadService;
import com.velvoro.TMAESTRO.util.Common;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Jobs 2, 3, 8, 9's task refresh and 17, against the stand-in servers of stubs/ (started by Maven
 * before the tests) and their data file, stubs/orgs.json.
 */
public class ServerJobsTest extends AppTest {

    /**
     * Polls each port every 100 ms; after 601 failed tries (about 60 s) the test class fails.
     */
    @BeforeClass
    public static void awaitStubs() throws Exception {
        for (int port : new int[]{443, 80, 21}) {
            for (int i = 0; ; i++) {
                // A successful connect is all that is needed; the socket is closed at once.
                try (Socket s = new Socket("127.0.0.1", port)) {
                    break;
                } catch (java.io.IOException e) {
                    if (i == 600) {
                        throw new AssertionError("no stub server on port " + port, e);
                    }
                    Thread.sleep(100);
                }
            }
        }
    }

    private OrgNameActivity setOrganisation(String name) {
        OrgNameActivity screen = Robolectric.buildActivity(OrgNameActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.editText)).setText(name);
        screen.findViewById(R.id.button2).performClick();
        return screen;
    }

    @Test
    public void organisationIsLookedUpAndStored() throws Exception {
        OrgNameActivity known = setOrganisation("centralrail");
        // Right after the click the lookup has not finished, so the screen is not closing yet.
        assertFalse("the lookup runs off the UI thread", known.isFinishing());
        await(known::isFinishing);
        assertEquals("127.0.0.1", prefs.getOrgIp());
        assertEquals("cr24", prefs.getOrg1());
        assertEquals("mum", prefs.getOrg2());
        assertEquals("centralrail", prefs.getOrgName());
        assertTrue(known.isFinishing());

        OrgNameActivity unknown = setOrganisation("nowhere");
        await(() -> "Organisation nowheredoes not exist.".equals(ShadowToast.getTextOfLatestToast()));
        // A failed lookup keeps the organisation stored earlier.
        assertEquals("centralrail", prefs.getOrgName());
        assertFalse(unknown.isFinishing());

        OrgNameActivity empty = setOrganisation("");
        // An empty name is refused at once, with no lookup to wait for.
        assertEquals("Empty OrgNameActivity", ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());

        // This value is stored unchanged as both the IP and the organisation name.
        OrgNameActivity direct = setOrganisation("6666.10.0.0.5");
        await(direct::isFinishing);
        assertEquals("6666.10.0.0.5", prefs.getOrgIp());
        assertEquals("6666.10.0.0.5", prefs.getOrgName());
        assertTrue(direct.isFinishing());
    }

    private LoginActivity signIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.user)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.user_sign_in_button).performClick();
        return login;
    }

    @Test
    public void loginChecksThePasswordWithTheOrganisation() throws Exception {
        signIn("anna", "pole-42");
        // Without an organisation, login is refused before any request is made.
        assertEquals("Please set Organisation by selecting top right Menu!", ShadowToast.getTextOfLatestToast());

        await(setOrganisation("centralrail")::isFinishing);
        LoginActivity wrong = signIn("anna", "pole-43");
        await(() -> "Username or password is wrong!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Common.LOGGED_OUT, prefs.getLoginState());
        assertFalse(wrong.isFinishing());

        // Clears the previous toast, which has the same text, so the await below cannot pass on
        // the old one.
        ShadowToast.reset();
        LoginActivity unknown = signIn("nobody", "pole-42");
        await(() -> "Username or password is wrong!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Common.LOGGED_OUT, prefs.getLoginState());
        assertFalse(unknown.isFinishing());

        LoginActivity right = signIn("anna", "pole-42");
        await(right::isFinishing);
        // A good login leaves LOGGED_IN_NOTSENT; the main screen later moves it to LOGGED_IN.
        assertEquals(Common.LOGGED_IN_NOTSENT, prefs.getLoginState());
        assertEquals("anna", prefs.getownName());
        assertFalse(prefs.getLastActivityDateTime().isEmpty());
        assertFalse(prefs.getLoginDateTime().isEmpty());
        assertStarted(right, MainActivity.class);
    }

    private Intent openTasks(MainActivity main) throws Exception {
        main.findViewById(R.id.taskLt).performClick();
        // Nothing started right after the click shows that the fetch did not complete on the UI
        // thread.
        assertNull("the fetch runs off the UI thread", shadowOf(main).peekNextStartedActivity());
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void taskListShowsTheUsersTasksAndOpensOne() throws Exception {
        await(setOrganisation("centralrail")::isFinishing);
        loggedIn("anna");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent open = openTasks(main);
        assertEquals(TaskListActivity.class.getName(), open.getComponent().getClassName());
        TaskListActivity list = Robolectric.buildActivity(TaskListActivity.class, open).setup().get();
        ListView rows = list.findViewById(R.id.taskDesc);
        // Lays out the rows so that getChildAt returns them.
        shadowOf(rows).populateItems();

        assertEquals(2, rows.getChildCount());
        String[][] shown = {
                {"Check leaning mast", "14-12-2026", "09:05", "CSMT - CLA", "BY - CHG", "4/2"},
                {"Insulator report", "15-12-2026", "14:30", "KYN - LNL", "NRL - BVS", "102/3"}};
        int[] ids = {R.id.ltaskname, R.id.ldate, R.id.ltime, R.id.lsection, R.id.lsubsection, R.id.lpolenr};
        for (int row = 0; row < 2; row++) {
            for (int i = 0; i < ids.length; i++) {
                assertEquals(shown[row][i], ((TextView) rows.getChildAt(row).findViewById(ids[i])).getText().toString());
            }
        }

        // Cleared so the size check below sees what the sync refills, not the old list.
        MainActivity.tasksList.clear();
        assertTrue(shadowOf(list).clickMenuItem(R.id.sync_tasklist));
        assertEquals("the sync runs off the UI thread", 0, MainActivity.tasksList.size());
        await(() -> MainActivity.tasksList.size() == 2);

        shadowOf(rows).performItemClick(1);
        Intent task = shadowOf(list).getNextStartedActivity();
        assertEquals(MeetingActivity.class.getName(), task.getComponent().getClassName());
        assertEquals("KYN - LNL", task.getStringExtra("railsection"));
        assertEquals("NRL - BVS", task.getStringExtra("railsubsection"));
        assertEquals("102/3", task.getStringExtra("railpolenr"));
        assertEquals(102, task.getIntExtra("taskid", 0));
        assertEquals(18.9894, (Double) task.getSerializableExtra("contactlat"), 1e-9);

        // A user with no tasks gets the empty-list toast.
        prefs.setownName("ravi");
        Robolectric.buildActivity(TaskListActivity.class, openTasks(Robolectric.buildActivity(MainActivity.class).setup().get())).setup();
        assertEquals("Empty Tasklist. Please contact Administrator", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void railReportRefreshesTheTasks() throws Exception {
        await(setOrganisation("centralrail")::isFinishing);
        loggedIn("anna");
        MainActivity.tasksList.clear();
        MeetingActivity meeting = Robolectric.buildActivity(MeetingActivity.class).setup().get();
        idle();
        meeting.findViewById(R.id.bsubmit).performClick();
        await(() -> MainActivity.tasksList.size() == 2);
        assertEquals(Integer.valueOf(101), MainActivity.tasksList.get(0).getTaskid());
    }

    private String[] onServer(String folder) throws Exception {
        FTPClient ftp = new FTPClient();
        ftp.connect("127.0.0.1");
        assertTrue(ftp.login("mctel-centralrail", "FTP_PASSWORD_PREFIXcr24@centralrailmum"));
        ftp.enterLocalPassiveMode();
        String[] names = ftp.listNames("files/" + folder);
        ftp.disconnect();
        for (int i = 0; i < names.length; i++) {
            names[i] = new File(names[i]).getName();
        }
        return names;
    }

    @Test
    public void queuedFilesAreSentAndMovedAndARefusedLoginLeavesThem() throws Exception {
        await(setOrganisation("centralrail")::isFinishing);
        loggedIn("anna");
        // Starting a trip queues events, so LEToFtp is not empty.
        Robolectric.buildActivity(TripActivity.class).setup().get().findViewById(R.id.bsubmit).performClick();
        // nanoTime keeps the file name unique on the shared server across runs.
        File photo = new File(dataDir + "/TMAESTRO/IMGToFtp/I_" + System.nanoTime() + "_anna.bmp");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff});
        String[] events = files("LEToFtp");
        assertTrue(events.length > 0);

        // With a wrong org2 the FTP login is refused, and every queued file must stay where it is.
        prefs.setOrg2("wrong");
        Robolectric.buildService(UploadService.class).create().startCommand(0, 1);
        File log = new File(dataDir, Common.TAG + ".txt");
        // The refusal shows only in the log file, so the test waits until it is written.
        await(() -> log.exists() && readable(log).contains("FTP login refused"));
        assertArrayEquals(events, files("LEToFtp"));
        assertArrayEquals(new String[]{photo.getName()}, files("IMGToFtp"));

        prefs.setOrg2("mum");
        Robolectric.buildService(UploadService.class).create().startCommand(0, 2);
        // Both queues being empty means every file was sent and moved.
        await(() -> files("IMGToFtp").length == 0 && files("LEToFtp").length == 0);
        assertArrayEquals(events, files("LEFtped"));
        assertArrayEquals(new String[]{photo.getName()}, files("IMGFtped"));
        assertTrue(Arrays.asList(onServer("LocationEvent")).containsAll(Arrays.asList(events)));
        assertTrue(Arrays.asList(onServer("Image")).contains(photo.getName()));
    }

    /**
     * A missing or unreadable file reads as empty, so the await keeps polling.
     */
    private static String readable(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
