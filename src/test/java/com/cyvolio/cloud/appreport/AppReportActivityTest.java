/*
 * A Robolectric test of the report screen opened from the More tab. The first click on its button
 * starts recording, the second stops it and uploads a zip, and the test then reads the zip back
 * from the upload address. The status TextView shows first the running clock and then the upload
 * result. The button's enabled state is what tells the test that the upload has ended.
 */
package com.cyvolio.cloud.appreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.cyvolio.cloud.StandIns;
import com.cyvolio.cloud.TVCloudActivity;
import com.cyvolio.tvcloud.R;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class AppReportActivityTest {

    @Before
    public void setUp() {
        StandIns.start();
    }

    @After
    public void tearDown() {
        StandIns.stop();
    }

    /** More's report item records a log, then zips and uploads it; the server keeps the report. */
    @Test
    public void recordedLogIsUploadedAndKept() throws Exception {
        TVCloudActivity home = Robolectric.buildActivity(TVCloudActivity.class).setup().get();
        home.switchTabs(TVCloudActivity.TAB_INDEX_MORE, false);
        idle(3);
        home.findViewById(R.id.app_report).performClick();
        // The report activity is built from the intent that the click recorded.
        AppReportActivity report = Robolectric.buildActivity(AppReportActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        Button button = (Button) report.findViewById(R.id.rl_report_reportbutton);
        button.performClick();
        // About 1.2 s pass, so the clock should read between 00:00:01 and 00:00:09. The regex
        // allows one or more spaces after the label.
        idle(12);
        TextView status = (TextView) report.findViewById(R.id.tv_report_reportview);
        assertTrue(status.getText().toString(), status.getText().toString().matches("正在记录 +00:00:0[1-9]"));

        button.performClick();
        // The button is expected to be disabled while the upload runs. The loop waits up to 50
        // rounds for it to be enabled again.
        for (int i = 0; i < 50 && !button.isEnabled(); i++) {
            idle(1);
        }
        // The status shows the log's file name followed directly by the completion text.
        assertEquals(report.fileName + "上传完成", status.getText().toString());

        // The uploaded name is the log name with ".txt" replaced by ".zip", for example "r.txt"
        // becomes "r.zip". replace swaps every ".txt" in the name.
        String kept = report.fileName.replace(".txt", ".zip");
        InputStream in = new URL("http://upload.example/" + kept).openStream();
        // The first entry of the fetched archive must carry the original log file name.
        ZipEntry entry = new ZipInputStream(in).getNextEntry();
        assertEquals(report.fileName, entry.getName());
        in.close();
    }

    private static void idle(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
