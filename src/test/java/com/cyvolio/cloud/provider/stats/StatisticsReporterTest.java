/*
 * Checks two reporters. ReportEvent records a play report in the StatisticsDbHelper store only
 * when the play URL carries a cc parameter. HaboReporter hands out heartbeat ids that go on
 * counting after a fresh init.
 */
package com.cyvolio.cloud.provider.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvolio.cloud.XlShareApplication;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatisticsReporterTest {

    @Test
    public void playReportIsRecordedOnlyWithChannelCode() {
        ReportEvent withoutCode = new ReportEvent();
        withoutCode.setPlayInfo(null, 0, "http://vod.example/a.mp4?g=7");
        // Without cc in the URL, reportCode returns false and stores nothing; the count of exactly
        // one record below depends on this.
        assertFalse(withoutCode.reportCode(3));

        ReportEvent play = new ReportEvent();
        play.setPlayInfo(null, 1, "http://vod.example/a.mp4?g=7&cc=tv1");
        // With cc=tv1 the report is kept, and the stored url starts with play_code?cc=tv1& and
        // ends with the code passed, &code=3.
        assertTrue(play.reportCode(3));

        ArrayList<StatisticsDbHelper.StatisticsRecord> records =
                new StatisticsDbHelper(XlShareApplication.instance).queryRecords(10);
        assertEquals(1, records.size());
        assertTrue(records.get(0).url, records.get(0).url.startsWith("play_code?cc=tv1&"));
        assertTrue(records.get(0).url.endsWith("&code=3"));
    }

    @Test
    public void heartbeatIdsGoOnAfterRestart() {
        HaboReporter habo = HaboReporter.getInstance();
        habo.init(XlShareApplication.instance);
        ArrayList<String> ext = new ArrayList<String>();
        int first = habo.reportHeartBeatStart(HaboReporter.ReportType.PLAY, true, ext);
        habo.reportHeartBeatEnd(first, HaboReporter.ReportType.PLAY, ext);
        // a new start of the app reads the next id back from the preferences
        habo.init(XlShareApplication.instance);
        // A different ReportType still gets the next id, so one counter serves all types.
        assertEquals(first + 1, habo.reportHeartBeatStart(HaboReporter.ReportType.ONLINE, true, ext));
    }
}
