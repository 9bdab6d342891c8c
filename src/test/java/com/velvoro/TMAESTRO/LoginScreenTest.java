package com.velvoro.TMAESTRO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.velvoro.TMAESTRO.activity.LoginActivity;
import com.velvoro.TMAESTRO.activity.MainActivity;
import com.velvoro.TMAESTRO.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 1 (start the app) and 4 (login menu tools). */
public class LoginScreenTest extends AppTest {

    private LoginActivity launch() {
        // Resolving the launcher intent checks that the manifest makes LoginActivity the launch
        // screen.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
        assertEquals(LoginActivity.class.getName(), name);
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    @Test
    public void startShowsLoginAsksPermissionsAndStartsUpload() {
        LoginActivity login = launch();

        assertEquals(View.VISIBLE, login.findViewById(R.id.user).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.password).getVisibility());
        assertEquals("Sign in", ((TextView) login.findViewById(R.id.user_sign_in_button)).getText().toString());
        assertTrue(Arrays.asList(shadowOf(login).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Launching alone is enough to start the upload service.
        assertEquals(Arrays.asList(".service.UploadService"), startedServices());
        assertEquals(Common.LOGGED_OUT, prefs.getLoginState());
        assertTrue(!login.isFinishing());
    }

    @Test
    public void gpsOffAndNoDataConnectionArePrompted() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A mobile network that is present but disconnected, so the data prompt is expected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));

        launch();

        List<String> messages = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            messages.add(shadowOf((AlertDialog) d).getMessage().toString());
        }
        // get(0) and get(1) depend on the GPS prompt being shown before the mobile-data prompt.
        assertTrue(messages.toString(), messages.get(0).startsWith("Enable GPS"));
        assertTrue(messages.toString(), messages.get(1).startsWith("Enable MobileData"));
    }

    @Test
    public void loggedInUserGoesStraightToMain() {
        // Set before launch, as an earlier login would leave it.
        prefs.setLoginstate(Common.LOGGED_IN);
        LoginActivity login = launch();
        assertStarted(login, MainActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void cleanupEmptiesAllFifteenFoldersAndVersionIsShown() throws Exception {
        List<File> planted = new ArrayList<>();
        // 5 kinds × 3 stages gives the 15 folders of the test name.
        for (String kind : new String[]{"IMG", "CR", "VR", "LL", "LE"}) {
            for (String stage : new String[]{"", "ToFtp", "Ftped"}) {
                File dir = new File(dataDir + "/TMAESTRO/" + kind + stage);
                dir.mkdirs();
                // One file per folder, so an empty folder afterwards shows cleanup reached it.
                File f = new File(dir, "x.txt");
                assertTrue(f.createNewFile());
                planted.add(dir);
            }
        }
        LoginActivity login = launch();

        assertTrue(shadowOf(login).clickMenuItem(R.id.cleanup));
        for (File dir : planted) {
            // Expects an empty array rather than null, so each folder must still exist, with only
            // its contents removed.
            assertArrayEquals(dir.toString(), new String[0], dir.list());
        }
        assertEquals("Cleaned Directories.....", ShadowToast.getTextOfLatestToast());

        assertTrue(shadowOf(login).clickMenuItem(R.id.version));
        // Compared in full, so any change to the version or its wording fails here.
        assertEquals("Version Number is 1.09",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
