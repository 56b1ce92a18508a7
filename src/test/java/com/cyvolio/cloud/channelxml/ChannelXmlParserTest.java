/*
 * A Robolectric test of two static parsers that take UTF-8 bytes. parseChannelClassify reads the
 * channel list into a ChannelClassfyInfo holding the class titles and the channels.
 * parseChannelPrograms reads a programme guide into a list of ChannelPgmInfo. Both parse only what
 * they are given, with no shared state.
 */
package com.cyvolio.cloud.channelxml;

import static org.junit.Assert.assertEquals;

import com.cyvolio.cloud.model.ChannelClassfyInfo;
import com.cyvolio.cloud.model.ChannelInfo;
import com.cyvolio.cloud.model.ChannelPgmInfo;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChannelXmlParserTest {

    /**
     * The channel list gives the class titles, each channel's name, class, id and addresses (the
     * brackets around them dropped), and a channel without a uname is known by its name; the guide
     * gives each programme's start time (hyphens dropped) and name.
     */
    @Test
    public void readsChannelsAndProgrammes() throws Exception {
        String list = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><channels><header classes=\"新闻,体育\"/>"
                + "<channel name=\"新闻台\" class=\"1\" id=\"3\" uname=\"news\"><url>[http://a/news.m3u8]</url><url>[http://b/news.m3u8]</url></channel>"
                + "<channel name=\"体育台\" class=\"2\" id=\"4\"><url>http://a/sport.m3u8</url></channel></channels>";
        ChannelClassfyInfo info = ChannelXmlParser.parseChannelClassify(list.getBytes("UTF-8"));
        // The classes attribute is kept verbatim as one comma-separated string, not split into
        // parts.
        assertEquals("新闻,体育", info.classify);
        assertEquals(2, info.channels.size());
        ChannelInfo news = info.channels.get(0);
        // classfyId and id come out as integers, since they must equal the boxed 1 and 3 in the
        // expected list.
        assertEquals(Arrays.asList("新闻台", "news", 1, 3), Arrays.<Object>asList(news.name, news.uname, news.classfyId, news.id));
        // Both url elements are kept in document order, with the square brackets removed. The
        // second channel's URL has no brackets to begin with.
        assertEquals(Arrays.asList("http://a/news.m3u8", "http://b/news.m3u8"), news.urls);
        assertEquals("体育台", info.channels.get(1).uname);

        String guide = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><epgs><epg>20:30 晚间新闻</epg><epg>21-00 体育快讯</epg></epgs>";
        // Each epg text is split at its space into a start time and a programme name.
        ArrayList<ChannelPgmInfo> programmes = ChannelXmlParser.parseChannelPrograms(guide.getBytes("UTF-8"));
        assertEquals(2, programmes.size());
        assertEquals("20:30", programmes.get(0).startTime);
        assertEquals("晚间新闻", programmes.get(0).name);
        // "21-00" becomes "2100" with its hyphen removed, while the colon in "20:30" is kept.
        assertEquals("2100", programmes.get(1).startTime);
        assertEquals("体育快讯", programmes.get(1).name);
    }
}
