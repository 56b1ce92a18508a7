/*
 * Each test writes a small subtitle sample to the cache directory and passes it to the parse
 * helper together with the parser and that format's checker. The helper first asserts that every
 * other format's checker returns false for the file. It then runs the parser's own check, which
 * leaves cues in a database beside the file, and reads those cues back. assertCue compares times
 * in whole seconds and content with line breaks written as "<br />".
 */
package com.cyvolio.cloud.caption.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyvolio.cloud.database2.CaptionCue;
import com.cyvolio.cloud.database2.CaptionDatabase;
import com.cyvolio.cloud.database2.ExistenceChecker;
import com.cyvolio.cloud.subtitle.parser.AssSubtitleChecker;
import com.cyvolio.cloud.subtitle.parser.SccSubtitleChecker;
import com.cyvolio.cloud.subtitle.parser.SrtSubtitleChecker;
import com.cyvolio.cloud.subtitle.parser.StlSubtitleChecker;
import com.cyvolio.cloud.subtitle.parser.XmlSubtitleChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Each subtitle format is parsed into cues timed in whole seconds (the unit of the play position
 * that the players give CaptionTextView) in the per-file caption database that CaptionTextView
 * reads, and the checkers of the other formats refuse the file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CaptionParsersTest {

    /**
     * Robolectric's application context supplies the cache directory and the database context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void srtBlocksPastOneHour() throws Exception {
        // 00:00:01,500 gives 1 and 00:00:03,200 gives 3, so fractions are dropped rather than
        // rounded. 01:00:04,000 gives 3600 + 4 = 3604. Every SRT text line, the last one included,
        // is followed by "<br />".
        ArrayList<CaptionCue> cues = parse(new SrtCaptionParser(), new SrtSubtitleChecker(), "a.srt",
                "1\n00:00:01,500 --> 00:00:03,200\nHello\nworld\n\n2\n01:00:04,000 --> 01:00:05,000\nSecond\n");
        assertCue(cues.get(0), 1, 3, "Hello<br />world<br />");
        assertCue(cues.get(1), 3604, 3605, "Second<br />");
    }

    @Test
    public void ssaDialogueLines() throws Exception {
        ArrayList<CaptionCue> cues = parse(new SsaCaptionParser(), new AssSubtitleChecker(), "a.ass",
                "[Script Info]\nTitle: test\n\n[V4+ Styles]\nFormat: Name, Fontname\nStyle: Default,Arial\n\n[Events]\n"
                        + "Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
                        + "Dialogue: 0,0:00:01.50,0:00:03.20,Default,,0,0,0,,{\\i1}Hello{\\i0}\\NWorld, again\n");
        assertEquals(1, cues.size());
        // The {\i1} and {\i0} tags are dropped and \N becomes "<br />". "World, again" keeps its
        // comma because Text is the last of the ten format fields. Unlike SRT, no "<br />" is
        // added at the end.
        assertCue(cues.get(0), 1, 3, "Hello<br />World, again");
    }

    @Test
    public void sccPopOnCaptionAtNtscFrameRate() throws Exception {
        // RCL, ENM, PAC, "Hello", PAC row 15, "World", EOC; EDM two seconds (60 frames) later.
        ArrayList<CaptionCue> cues = parse(new SccCaptionParser(), new SccSubtitleChecker(), "a.scc",
                "Scenarist_SCC V1.0\n\n00:00:00:00\t9420 9420 94ae 94ae 9452 9452 c8e5 ecec ef80 9470 9470 d7ef f2ec e480 942f 942f\n\n"
                        + "00:00:02:00\t942c 942c\n");
        assertEquals(1, cues.size());
        // The cue runs from 0 s to the two-second EDM. The two lines are joined by one "<br />",
        // with none after the last.
        assertCue(cues.get(0), 0, 2, "Hello<br />World");
    }

    @Test
    public void stlLinesAtPalFrameRate() throws Exception {
        ArrayList<CaptionCue> cues = parse(new StlCaptionParser(), new StlSubtitleChecker(), "a.stl",
                "$FontName = Arial\n//comment\n00:00:01:00 , 00:00:02:12 , ^BHello^B|World\n");
        assertEquals(1, cues.size());
        // The "$FontName" and "//comment" lines yield no cue. 00:00:02:12 is 2 s plus 12 PAL
        // frames, under a second at 25 fps, so it gives 2. The ^B markers are dropped and "|"
        // becomes "<br />".
        assertCue(cues.get(0), 1, 2, "Hello<br />World");
    }

    @Test
    public void ttmlParagraphs() throws Exception {
        ArrayList<CaptionCue> cues = parse(new XmlCaptionParser(), new XmlSubtitleChecker(), "a.xml",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tt xmlns=\"http://www.w3.org/ns/ttml\"><body><div>\n"
                        + "<p begin=\"00:00:01.500\" end=\"00:00:03.000\">Hello<br/>\n  World</p>\n</div></body></tt>\n");
        assertEquals(1, cues.size());
        // begin 1.500 gives 1 and end 3.000 gives 3. <br/> is written as "<br />", and the newline
        // and spaces after it are dropped.
        assertCue(cues.get(0), 1, 3, "Hello<br />World");
    }

    /**
     * Writes the file, checks that every other format's checker refuses it, parses it and returns
     * the stored cues.
     */
    private ArrayList<CaptionCue> parse(ExistenceChecker parser, ExistenceChecker own, String name, String text)
            throws Exception {
        // The sample is written as UTF-8, the same charset then passed to every checker.
        File file = new File(context.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        String path = file.getPath();
        ExistenceChecker[] checkers = { new SrtSubtitleChecker(), new AssSubtitleChecker(), new SccSubtitleChecker(),
                new StlSubtitleChecker(), new XmlSubtitleChecker() };
        for (ExistenceChecker checker : checkers) {
            // Classes are compared so the format's own checker is skipped. The failing checker's
            // simple name becomes the assertion message.
            if (checker.getClass() != own.getClass()) {
                assertFalse(checker.getClass().getSimpleName(), checker.check(path, "UTF-8", context));
            }
        }
        assertTrue(parser.check(path, "UTF-8", context));
        // The cues are read back from the database at the file path plus ".db", which the parser's
        // check filled.
        return CaptionDatabase.getInstance(context, path + ".db").queryCaptions(0, 100, null);
    }

    private void assertCue(CaptionCue cue, int start, int end, String content) {
        // The millis fields are compared with whole seconds, for example 3604 for 01:00:04.
        assertEquals(start, cue.start.millis);
        assertEquals(end, cue.end.millis);
        assertEquals(content, cue.content);
    }
}
