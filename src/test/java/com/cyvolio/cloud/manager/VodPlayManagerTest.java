/*
 * Checks how VodPlayManager pages the cloud list for a signed-in user. Each requestVod call
 * answers on the given Handler with a VodSpaceData page, and the list that getVodSpaceData keeps
 * grows or is replaced according to the last argument. The test signs in through VodListsTest
 * after StandIns.start and collects replies on the main looper. Replies are handled only while
 * that looper is idled, so waitFor pumps it between requests. tearDown logs out and stops StandIns
 * so the singleton user state does not carry into other tests.
 */
package com.cyvolio.cloud.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyvolio.cloud.StandIns;
import com.cyvolio.cloud.VodListsTest;
import com.cyvolio.cloud.manager.data.VodPlayData.VodSpaceData;
import com.cyvolio.cloud.taskinfo.DownloadTaskInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VodPlayManagerTest {

    @After
    public void tearDown() {
        UserManager.getInstance().logout(false, false);
        StandIns.stop();
    }

    /**
     * The cloud list comes in pages of count from offset with the whole count in record_num; the list
     * kept for My Cloud takes a next page (request 1) after the others and a first page (request 0)
     * in their place.
     */
    @Test
    public void cloudListPages() throws Exception {
        StandIns.start();
        VodListsTest.signIn(10001);
        final List<Message> replies = new ArrayList<Message>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) copies the message because the looper recycles the original
                // once handleMessage returns.
                replies.add(Message.obtain(msg));
            }
        };
        // Waiting for zero replies lets work queued by the sign-in run first, and it asserts that
        // nothing has reached the handler yet.
        waitFor(replies, 0);
        VodPlayManager manager = VodPlayManager.getInstance();

        // Three items from offset 0: the page holds three of the four records, while record_num
        // reports the whole count of 4.
        manager.requestVod(3, 0, "kongjian", "create", 0, handler);
        waitFor(replies, 1);
        VodSpaceData first = (VodSpaceData) replies.get(0).obj;
        assertEquals(Arrays.asList("星河彼岸.mp4", "山城往事 第1集.mp4", "山城往事 第2集.mp4"), names(first.list));
        assertEquals(4, first.record_num);
        // Offset 3 with the same page size fetches the single remaining record, and the kept list
        // then holds all four in server order.
        manager.requestVod(3, 3, "kongjian", "create", 1, handler);
        waitFor(replies, 2);
        assertEquals(Arrays.asList("迷雾侦探"), names(((VodSpaceData) replies.get(1).obj).list));
        assertEquals(Arrays.asList("星河彼岸.mp4", "山城往事 第1集.mp4", "山城往事 第2集.mp4", "迷雾侦探"),
                names(manager.getVodSpaceData().list));

        // A new first page of size 2 replaces the kept list of four with two items, while
        // record_num still reports 4.
        manager.requestVod(2, 0, "kongjian", "create", 0, handler);
        waitFor(replies, 3);
        assertEquals(Arrays.asList("星河彼岸.mp4", "山城往事 第1集.mp4"), names(manager.getVodSpaceData().list));
        assertEquals(4, manager.getVodSpaceData().record_num);
    }

    /**
     * Reduces a page to its file names so that lists can be compared in order.
     */
    private static List<String> names(List<DownloadTaskInfo> list) {
        List<String> names = new ArrayList<String>();
        for (DownloadTaskInfo info : list) {
            names.add(info.fileName);
        }
        return names;
    }

    /** Runs the main looper until count replies came. */
    private static void waitFor(List<Message> replies, int count) throws InterruptedException {
        // Each round idles 100 ms of looper time and also sleeps 100 ms of real time, for at most
        // 100 rounds, about 10 s in all.
        for (int i = 0; i < 100 && replies.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // Fails both when too few replies came and when more came than expected.
        assertEquals(count, replies.size());
    }
}
