/*
 * Checks the history detail screen against records written by HistoryRecords. It checks the header
 * fields and which charts show, then the FIT and TCX exports, read back through the content Uri
 * the share chooser carries. The default time zone is set to Europe/Berlin before Host.install and
 * restored after each test, so the FIT local timestamp has a known offset. The first test uses a
 * 40 s and a 20 s segment, giving two laps and 60 one-second records. The second uses a single
 * power-only segment.
 */
package com.dorrodex.jabit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.dorrodex.jabitapp.R;
import com.garmin.fit.ActivityMesg;
import com.garmin.fit.DateTime;
import com.garmin.fit.FitDecoder;
import com.garmin.fit.FitMessages;
import com.garmin.fit.RecordMesg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class HistoryDetailActivityTest {

    private static final Date START = new Date(1709362800000L); // 2024-03-02 07:00:00 UTC
    /**
     * The zone in force before the test, put back in tearDown so later tests in the same JVM run
     * with it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        Host.install();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private static HistoryDetailActivity open(String id) {
        // The component is named by class with the app's package, and the record to show is chosen
        // by the item_id extra.
        return Host.start(HistoryDetailActivity.class,
                new Intent().setClassName("com.dorrodex.jabitapp", HistoryDetailActivity.class.getName())
                        .putExtra("item_id", id));
    }

    /** Chooses the export in the menu and returns the shared file's contents, read through the chooser's Uri. */
    private static InputStream export(HistoryDetailActivity activity, int item, String path) throws Exception {
        assertTrue(shadowOf(activity).clickMenuItem(item));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The Uri path shows where each export lives: FIT files are shared from history beside the
        // record, and TCX files from exports.
        assertEquals("content://com.dorrodex.jabitapp/" + path, uri.toString());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // The bytes are copied into memory so the resolver's stream is closed before the
            // caller decodes them.
            return new ByteArrayInputStream(in.readAllBytes());
        }
    }

    private static Document xml(InputStream in) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }

    @Test
    public void showsRecordAndExportsFitAndTcx() throws Exception {
        HistoryRecords.write("20240302_080000", START, "Sprints", "short and hard",
                new int[] {40, 4, 170, 400, 100}, new int[] {20, 1, 120, 100, 70});
        HistoryDetailActivity activity = open("20240302_080000");

        assertEquals("Sprints", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(DateFormat.getDateTimeInstance().format(START),
                ((TextView) activity.findViewById(R.id.date)).getText().toString());
        // 40 s plus 20 s of ticks give a one-minute record, shown as 1m 00s.
        assertEquals("1m 00s", ((TextView) activity.findViewById(R.id.duration)).getText().toString());
        for (int chart : new int[] {R.id.overviewHeartRate, R.id.overviewPower, R.id.overviewCadence}) {
            assertEquals(View.VISIBLE, activity.findViewById(chart).getVisibility());
        }

        FitMessages fit = new FitDecoder().decode(export(activity, R.id.action_export_fit, "history/20240302_080000.fit"));
        // One lap per segment, with the segment lengths of 40 and 20 seconds as elapsed times.
        assertEquals(2, fit.getLapMesgs().size());
        assertEquals(40f, fit.getLapMesgs().get(0).getTotalElapsedTime(), 0f);
        assertEquals(20f, fit.getLapMesgs().get(1).getTotalElapsedTime(), 0f);
        // The 60 ticks at 0 to 59 s give 60 records, and the closing tick HistoryRecords writes at
        // 60 s adds none.
        assertEquals(60, fit.getRecordMesgs().size());
        RecordMesg first = fit.getRecordMesgs().get(0);
        RecordMesg last = fit.getRecordMesgs().get(59);
        // DateTime converts START into FIT's own timestamp scale, so both sides are compared in
        // the same units.
        assertEquals(new DateTime(START).getTimestamp(), first.getTimestamp().getTimestamp());
        assertEquals(170, (int) first.getHeartRate());
        assertEquals(400, (int) first.getPower());
        assertEquals(100, (int) first.getCadence());
        // The last record, at 59 s, carries the second segment's values of 120, 100 and 70.
        assertEquals(120, (int) last.getHeartRate());
        assertEquals(100, (int) last.getPower());
        assertEquals(70, (int) last.getCadence());
        assertEquals(1, fit.getSessionMesgs().size());
        assertEquals(60f, fit.getSessionMesgs().get(0).getTotalElapsedTime(), 0f);
        ActivityMesg summary = fit.getActivityMesgs().get(0);
        // Berlin is UTC+1 in March: the local timestamp is exactly one hour on.
        assertEquals(3600L, summary.getLocalTimestamp() - summary.getTimestamp().getTimestamp());

        Document tcx = xml(export(activity, R.id.action_export_tcx, "exports/20240302_080000.tcx"));
        NodeList laps = tcx.getElementsByTagName("Lap");
        assertEquals(2, laps.getLength());
        // TCX times are UTC with milliseconds whatever the default zone. START is 07:00 UTC, the
        // second lap starts 40 s later, and Time element 59 is the record at 59 s.
        assertEquals("2024-03-02T07:00:00.000Z", tcx.getElementsByTagName("Id").item(0).getTextContent());
        assertEquals("2024-03-02T07:00:40.000Z", ((Element) laps.item(1)).getAttribute("StartTime"));
        assertEquals("2024-03-02T07:00:59.000Z", tcx.getElementsByTagName("Time").item(59).getTextContent());
    }

    @Test
    public void powerOnlyRecordShowsOnlyPowerAndKeepsItsTcxSummary() throws Exception {
        // One 30 s segment with heart rate 0, power 250 and cadence 0. The test expects the zero
        // channels to be hidden on screen and left out of the export.
        HistoryRecords.write("20240302_090000", START, "Watts", "", new int[] {30, 3, 0, 250, 0});
        HistoryDetailActivity activity = open("20240302_090000");
        assertEquals(View.GONE, activity.findViewById(R.id.overviewHeartRate).getVisibility());
        // For cadence, the test checks the tvOverviewCadence text view rather than a chart view.
        assertEquals(View.GONE, activity.findViewById(R.id.tvOverviewCadence).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overviewPower).getVisibility());

        Document tcx = xml(export(activity, R.id.action_export_tcx, "exports/20240302_090000.tcx"));
        // Power is 250 on every tick, so the average is 250, written under the ns3 prefix. With
        // heart rate zero throughout, no HeartRateBpm element appears.
        assertEquals("250", tcx.getElementsByTagName("ns3:AvgWatts").item(0).getTextContent());
        assertEquals(0, tcx.getElementsByTagName("HeartRateBpm").getLength());
    }
}
