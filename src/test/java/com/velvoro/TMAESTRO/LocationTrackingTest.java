package com.velvoro.TMAESTRO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.velvoro.TMAESTRO.service.UploadLocation;
import com.velvoro.TMAESTRO.util.Common;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;


import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/** Job 16: each fix the location provider hands the service becomes a queued location record. */
public class LocationTrackingTest extends AppTest {

    private UploadLocation service;

    private UploadLocation startService() {
        // Granted before the service is built, so its start runs with the permission in place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service = Robolectric.buildService(UploadLocation.class).create().startCommand(0, 1).get();
        // Drains the starts caused by starting the service, so later checks see only those caused
        // by a fix.
        startedServices();
        return service;
    }

    /** Does the fused location provider's part: hands the fix to the callback the service gave it. */
    private void deliver(double lat, double lon) throws Exception {
        Location fix = new Location("fused");
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // Found by field name; renaming that field in UploadLocation breaks these tests.
        Field callback = UploadLocation.class.getDeclaredField("mLocationCallback");
        callback.setAccessible(true);
        ((LocationCallback) callback.get(service)).onLocationResult(LocationResult.create(Collections.singletonList(fix)));
    }

    @Test
    public void eachFixIsStoredAndQueuedWithDistanceBatteryAddressAndTransport() throws Exception {
        loggedIn("anna");
        prefs.setModeTransport("Train");
        // Sticky, so a later registration for ACTION_BATTERY_CHANGED receives it at once; 57 of
        // 100 is read as battery 57.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
        startService();
        assertEquals(1024, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached());

        deliver(19.186, 72.975);
        assertEquals(19.186, prefs.getLat(), 1e-4);
        assertEquals(72.975, prefs.getLong(), 1e-4);
        assertEquals(Arrays.asList(".service.UploadService"), startedServices());
        JSONObject first = records("LLToFtp").get(0);
        assertEquals(11, first.getInt("event"));
        assertEquals("anna", first.getString("user"));
        assertEquals(19.186, first.getDouble("latitude"), 1e-9);
        assertEquals(0.0, first.getDouble("distance"), 1e-9);
        assertEquals(57, first.getInt("battery"));
        assertEquals("", first.getString("address"));  // the host has no geocoder
        assertEquals("Train", first.getString("transport"));

        Thread.sleep(1000);  // the record's name has one-second resolution
        deliver(19.196, 72.975);
        assertEquals(2, records("LLToFtp").size());
        double distance = records("LLToFtp").get(1).getDouble("distance");
        // 0.01 degree of latitude is about 1.11 km (about 111 km per degree), hence the 1000–1200
        // m window.
        assertTrue("distance " + distance, distance > 1000 && distance < 1200);
    }

    @Test
    public void aFixOnALaterDayThanTheLoginLogsOutOnceAndIsDropped() throws Exception {
        loggedIn("anna");
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), prefs.getLoginActivityDay());
        // Exactly 24 hours back, read through Date's getters (year since 1900, month 0–11).
        Date dayBefore = new Date(System.currentTimeMillis() - 24 * 3600 * 1000L);
        // A distinct marker, so the check below shows the logout event carries the stored login
        // time.
        prefs.setLoginDateTime("2026-03-04_23-59-59");
        prefs.setLoginActivityYear(dayBefore.getYear());
        prefs.setLoginActivityMonth(dayBefore.getMonth());
        prefs.setLoginActivityDay(dayBefore.getDate());
        startService();

        deliver(19.186, 72.975);

        assertEquals(Common.LOGGED_OUT, prefs.getLoginState());
        assertEquals("2026-03-04_23-59-59", event(8).getString("datetime"));
        assertEquals(Arrays.asList(".service.UploadService"), startedServices());
        // The fix that caused the logout is not recorded.
        assertEquals(0, records("LLToFtp").size());

        // After logout a fix writes nothing and starts nothing, so the logout happens only once.
        deliver(19.196, 72.975);
        assertEquals(0, records("LLToFtp").size());
        assertEquals(Arrays.asList(), startedServices());
    }
}
