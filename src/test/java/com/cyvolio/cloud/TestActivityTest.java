/*
 * Starts the test activity under a plain Application and checks what it logs. A WriterAppender on
 * the log4j root logger copies output into a StringWriter. The test polls that writer for up to
 * ten seconds, until the second caption line appears.
 */
package com.cyvolio.cloud;

import static org.junit.Assert.assertTrue;

import com.cyvolio.cloud.util.LogUtil;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TestActivityTest {

    /** The test screen copies its caption asset, finds it where it wrote it and logs both Dialogue lines parsed. */
    @Test
    public void captionAssetCopiedAndParsed() throws Exception {
        // initLog runs before the appender is added, so the appender is in place when the activity
        // logs.
        LogUtil.initLog(true, "test-activity.log");
        StringWriter written = new StringWriter();
        Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), written));
        Robolectric.buildActivity(TestActivity.class).setup();
        String log = "";
        for (int i = 0; i < 100 && !log.contains("第二句字幕"); i++) {
            Thread.sleep(100);
            log = written.toString();
        }
        assertTrue(log, log.contains("file exists:true"));
        assertTrue(log, log.contains("第一句字幕"));
        assertTrue(log, log.contains("第二句字幕"));
    }
}
