package com.cyvolio.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvolio.cloud.database.HistoryDao;
import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.model.PlayingHistoryList.PlayingHistory;
import com.cyvolio.cloud.model.play.WebPlayRecord;
import com.cyvolio.cloud.player.MovieDetail;
import com.cyvolio.cloud.service.PlayRecordService;
import com.cyvolio.cloud.util.PlayRecordCache;
import com.cyvolio.tvcloud.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class PlayerHistoryActivityTest {

    @Before
    public void setUp() {
        StandIns.start();
    }

    @After
    public void tearDown() {
        // Logging out before the server stops leaves the next test starting as a guest.
        UserManager.getInstance().logout(false, false);
        StandIns.stop();
    }

    /**
     * Plays are read back as playback saves them: a guest's from the local database, a signed-in
     * user's from the server as well, each user's own; OK plays a record (the first OK's release, that
     * of the key which opened the screen, is let go by); a long OK and OK delete it on the server.
     */
    @Test
    public void historyReadBackPerUserAndDeleted() throws Exception {
        // played an hour before the signed-in play below (records are ordered by the second): the app stamps them with
        // its clock as corrected by the server's time, set back here for the save and then left to sync again
        XlShareApplication.startDate = new Date(System.currentTimeMillis() - 3600000);
        XlShareApplication.lastUpdateTime = System.currentTimeMillis();
        new HistoryDao(RuntimeEnvironment.getApplication()).savePlayingHistory(new PlayingHistory(0, "1002", "1002_1", "长街旧事",
                "00:20:00", "01:40:00", 0, 0, "kankan", null));
        XlShareApplication.startDate = null;
        // waitForChildren asserts an exact count, so a guest must see the single local record and
        // nothing else.
        assertEquals(Arrays.asList("长街旧事 观看至00:20:00"), open(1));

        VodListsTest.signIn(10001);
        new PlayRecordService(RuntimeEnvironment.getApplication())
                .addPlayRecord(WebPlayRecord.createFull("stop", 2700, 600, "2001", "2001_2", "kankan", "", "", null));
        // The server record was saved now and the local one an hour earlier, so the server's comes
        // first; the signed-in user still sees the guest's local record.
        assertEquals(Arrays.asList("山城往事 观看至第2集", "长街旧事 观看至00:20:00"), open(2));
        UserManager.getInstance().logout(false, false);
        VodListsTest.signIn(10002);
        // User 10002 sees the local record but not 10001's server record, which shows that server
        // records are kept per user.
        assertEquals(Arrays.asList("长街旧事 观看至00:20:00"), open(1));
        UserManager.getInstance().logout(false, false);

        VodListsTest.signIn(10001);
        PlayerHistoryActivity history = Robolectric.buildActivity(PlayerHistoryActivity.class).setup().get();
        ViewGroup grid = (ViewGroup) history.findViewById(R.id.fgv_list);
        VodListsTest.waitForChildren(grid, 2);
        // Drawing frames lets the grid place its focus frame on the first item before any key is
        // sent.
        VodListsTest.frames(history);
        VodListsTest.press(history, KeyEvent.KEYCODE_DPAD_CENTER);
        VodListsTest.press(history, KeyEvent.KEYCODE_DPAD_CENTER);
        // getNextStartedActivity takes the next intent off the queue of started activities, so
        // only a start caused by the second OK is found here.
        assertEquals(MergePlayActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
        VodListsTest.longPressOk(history);
        VodListsTest.press(history, KeyEvent.KEYCODE_DPAD_CENTER);
        // The long OK and the following OK remove the focused record, leaving only the local one
        // in the grid.
        VodListsTest.waitForChildren(grid, 1);
        new PlayRecordService(history).queryPlayRecords(null, 0, 50);
        // A fresh server query refills PlayRecordCache, so an empty cache shows that the record is
        // gone on the server and not only from the grid.
        assertTrue(PlayRecordCache.getPlayHistory().isEmpty());
    }

    /** A signed-in user who comes back to the history sees it as on the first visit: the later local play still first. */
    @Test
    public void historySameWhenComeBackTo() throws Exception {
        VodListsTest.signIn(10001);
        // the server's play an hour before the local one
        XlShareApplication.startDate = new Date(System.currentTimeMillis() - 3600000);
        XlShareApplication.lastUpdateTime = System.currentTimeMillis();
        new PlayRecordService(RuntimeEnvironment.getApplication())
                .addPlayRecord(WebPlayRecord.createFull("stop", 2700, 600, "2001", "2001_2", "kankan", "", "", null));
        // startDate is cleared before the local save, so the local record gets the current time
        // and is the newer of the two.
        XlShareApplication.startDate = null;
        new HistoryDao(RuntimeEnvironment.getApplication()).savePlayingHistory(new PlayingHistory(0, "1002", "1002_1", "长街旧事",
                "00:20:00", "01:40:00", 0, 0, "kankan", null));
        ActivityController<PlayerHistoryActivity> controller = Robolectric.buildActivity(PlayerHistoryActivity.class).setup();
        // The order is the reverse of the first test, since here the local play is the later one.
        List<String> expected = Arrays.asList("长街旧事 观看至00:20:00", "山城往事 观看至第2集");
        assertEquals(expected, shown(controller.get(), 2));
        // Pausing and resuming takes the screen through a return visit; the same two items must
        // then show in the same order once frames have drawn.
        controller.pause().resume();
        VodListsTest.frames(controller.get());
        assertEquals(expected, shown(controller.get(), 2));
    }

    /** A guest's history names the episode played last (2 after 1), and OK plays that episode under its name. */
    @Test
    public void historyNamesAndPlaysLastEpisode() throws Exception {
        HistoryDao dao = new HistoryDao(RuntimeEnvironment.getApplication());
        // Two episodes of one show are saved in order with a 10 ms pause between them, so episode
        // 2 is saved last.
        for (String episode : new String[] {"2003_1", "2003_2"}) {
            dao.savePlayingHistory(new PlayingHistory(0, "2003", episode, "迷雾侦探", "00:00:05", "00:45:00", 0, 0, "kankan", null));
            Thread.sleep(10);
        }
        PlayerHistoryActivity history = Robolectric.buildActivity(PlayerHistoryActivity.class).setup().get();
        ViewGroup grid = (ViewGroup) history.findViewById(R.id.fgv_list);
        // Both saves share show id 2003, and the grid must show them as exactly one item.
        VodListsTest.waitForChildren(grid, 1);
        VodListsTest.frames(history);
        assertEquals("观看至第2集", ((TextView) grid.getChildAt(0).findViewById(R.id.grid_subtitle)).getText().toString());
        VodListsTest.press(history, KeyEvent.KEYCODE_DPAD_CENTER);
        VodListsTest.press(history, KeyEvent.KEYCODE_DPAD_CENTER);
        // The player receives a movie_list of MovieDetail parcelables, and its first entry must be
        // episode 2 with its display name.
        MovieDetail played = (MovieDetail) shadowOf(history).getNextStartedActivity().getExtras().getParcelableArrayList("movie_list").get(0);
        assertEquals("2003_2 迷雾侦探 第2集", played.subMovieId + " " + played.fileNameDisplay);
    }

    /** Opens the history and gives the title and progress of each of the count records shown. */
    private static List<String> open(int count) throws Exception {
        return shown(Robolectric.buildActivity(PlayerHistoryActivity.class).setup().get(), count);
    }

    /**
     * Waits for exactly count items, then joins each item's grid_title and grid_subtitle with one
     * space. For example, "长街旧事" and "观看至00:20:00" give "长街旧事 观看至00:20:00".
     */
    private static List<String> shown(PlayerHistoryActivity history, int count) throws Exception {
        ViewGroup grid = (ViewGroup) history.findViewById(R.id.fgv_list);
        VodListsTest.waitForChildren(grid, count);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            shown.add(((TextView) grid.getChildAt(i).findViewById(R.id.grid_title)).getText() + " "
                    + ((TextView) grid.getChildAt(i).findViewById(R.id.grid_subtitle)).getText());
        }
        return shown;
    }
}
