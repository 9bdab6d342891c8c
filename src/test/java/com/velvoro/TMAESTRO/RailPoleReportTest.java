package com.velvoro.TMAESTRO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvoro.TMAESTRO.activity.MeetingActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** Job 9: the rail pole report, and the section / sub-section / pole cascade it rests on. */
public class RailPoleReportTest extends AppTest {

    /**
     * Reads the labels that the adapter holds right now, in order.
     */
    private static String[] items(Spinner spinner) {
        String[] out = new String[spinner.getAdapter().getCount()];
        for (int i = 0; i < out.length; i++) {
            out[i] = spinner.getAdapter().getItem(i).toString();
        }
        return out;
    }

    private String[] array(int id) {
        return app.getResources().getStringArray(id);
    }

    /**
     * Dependent spinners refill only once the main looper runs, so idle() must follow every
     * selection.
     */
    private void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        idle();
    }

    @Test
    public void eachSectionListsItsStretchesAndEachStretchItsPoles() {
        MeetingActivity meeting = Robolectric.buildActivity(MeetingActivity.class).setup().get();
        Spinner section = meeting.findViewById(R.id.dropdownSection);
        Spinner sub = meeting.findViewById(R.id.dropdownSubSection);
        Spinner pole = meeting.findViewById(R.id.dropdownPoleNr);
        // The default position-0 selections fill the sub-section and pole lists only after this
        // idle.
        idle();

        // With the defaults, section 0 shows csmt_cla and the poles of its first stretch.
        assertArrayEquals(array(R.array.section), items(section));
        assertArrayEquals(array(R.array.csmt_cla), items(sub));
        assertArrayEquals(array(R.array.csmt_cla_csmt_msd), items(pole));
        assertArrayEquals(array(R.array.description), items((Spinner) meeting.findViewById(R.id.description)));

        // The last row switches back to section 0, so refilling is also checked when returning to
        // the first section.
        int[][] cases = {   // section, stretch, sub-section array, pole array
                {1, 15, R.array.cla_kyn, R.array.cla_kyn_thk_kyn},
                {2, 24, R.array.csmt_pnvl, R.array.csmt_pnvl_knds_pnvl},
                {3, 7, R.array.tna_uran, R.array.tna_uran_swdv_ulv},
                {4, 13, R.array.kyn_igp, R.array.kyn_igp_tgr2_igp},
                {5, 17, R.array.kyn_lnl, R.array.kyn_lnl_pdi_kop},
                {6, 14, R.array.bsrd_jasai, R.array.bsr_jasai_jsle_drt},
                {7, 12, R.array.kjt_roha, R.array.kjt_roha_nidi_roha},
                {0, 9, R.array.csmt_cla, R.array.csmt_cla_sion_cla},
        };
        for (int[] c : cases) {
            // Choosing a section refills the sub-section list before a stretch is picked from it.
            select(section, c[0]);
            assertArrayEquals(array(c[2]), items(sub));
            select(sub, c[1]);
            assertArrayEquals("section " + c[0], array(c[3]), items(pole));
        }
    }

    @Test
    public void aTaskFixesItsOwnSectionStretchAndPole() {
        // With task extras, each spinner holds only the single value passed in.
        Intent task = new Intent().putExtra("railsection", "KYN - IGP").putExtra("railsubsection", "KDV - VSD")
                .putExtra("railpolenr", "88/4").putExtra("taskid", 42);
        MeetingActivity meeting = Robolectric.buildActivity(MeetingActivity.class, task).setup().get();
        idle();
        assertArrayEquals(new String[]{"KYN - IGP"}, items((Spinner) meeting.findViewById(R.id.dropdownSection)));
        assertArrayEquals(new String[]{"KDV - VSD"}, items((Spinner) meeting.findViewById(R.id.dropdownSubSection)));
        assertArrayEquals(new String[]{"88/4"}, items((Spinner) meeting.findViewById(R.id.dropdownPoleNr)));
        assertEquals(42, prefs.getTaskid());
    }

    @Test
    public void submitQueuesThePhotoAndTheRailEvent() throws Exception {
        prefs.setownName("anna");   // nothing written yet: no TMAESTRO folder
        prefs.setLat(19.07f);
        prefs.setLong(72.87f);
        install(MediaStore.ACTION_IMAGE_CAPTURE);
        MeetingActivity meeting = Robolectric.buildActivity(MeetingActivity.class).setup().get();
        idle();
        // The float is widened to double before it is shown, so the text is not "19.07".
        assertEquals(String.valueOf((double) 19.07f), ((TextView) meeting.findViewById(R.id.dlat)).getText().toString());
        // Section 2 and then stretch 3 give "CSMT - PNVL" and "DKRD - RRD", checked in the event
        // below.
        select((Spinner) meeting.findViewById(R.id.dropdownSection), 2);
        select((Spinner) meeting.findViewById(R.id.dropdownSubSection), 3);
        select((Spinner) meeting.findViewById(R.id.dropdownPoleNr), 1);
        select((Spinner) meeting.findViewById(R.id.description), 2);

        meeting.findViewById(R.id.bphoto).performClick();
        returnPhoto(meeting);
        String photo = prefs.getRecordImageFilename();
        assertTrue(photo, photo.matches("I_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d_anna\\.bmp"));
        assertEquals(View.VISIBLE, meeting.findViewById(R.id.mPhoto).getVisibility());
        assertArrayEquals(new String[]{photo}, files("IMG"));
        startedServices();

        meeting.findViewById(R.id.bsubmit).performClick();

        // Submit moves the photo out of IMG instead of copying it.
        assertArrayEquals(new String[0], files("IMG"));
        assertArrayEquals(new String[]{photo}, files("IMGToFtp"));
        JSONObject e = event(14);
        // Without a task extra the event carries taskid 0.
        assertEquals(0, e.getInt("taskid"));
        assertEquals("CSMT - PNVL", e.getString("railsection"));
        assertEquals("DKRD - RRD", e.getString("railsubsection"));
        assertEquals(array(R.array.csmt_pnvl_dkrd_rrd)[1], e.getString("railpolenr"));
        assertEquals(array(R.array.description)[2], e.getString("raildescription"));
        assertEquals(photo, e.getString("image"));
        // The 1e-4 tolerance absorbs the float rounding of 19.07f and 72.87f.
        assertEquals(19.07, prefs.getContactLat(), 1e-4);
        assertEquals(72.87, prefs.getContactLong(), 1e-4);
        assertEquals(Arrays.asList(".service.UploadService"), startedServices());
        assertTrue(meeting.isFinishing());
    }
}
