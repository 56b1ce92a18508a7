package com.cyvolio.cloud.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvolio.cloud.model.PlayingHistoryList.PlayingHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryDaoTest {

    /**
     * A play is kept once per user and episode (saving it again updates it); each user reads back
     * only their own, guests (user 0) none of them; removing a title removes all its episodes for
     * that user alone.
     */
    @Test
    public void playsKeptPerUser() {
        HistoryDao dao = new HistoryDao(RuntimeEnvironment.getApplication());
        dao.savePlayingHistory(play(10001, "2001_1", "00:10:00"));
        dao.savePlayingHistory(play(10001, "2001_1", "00:30:00"));
        dao.savePlayingHistory(play(10001, "2001_2", "00:05:00"));
        dao.savePlayingHistory(play(10002, "2001_1", "00:40:00"));

        assertEquals("00:30:00", dao.queryHistory(10001, "2001", "2001_1").playingTime);
        assertEquals(2, dao.queryHistoryByUidAndMovie(10001, "2001").size());
        assertEquals("00:40:00", dao.queryHistory(10002, "2001", "2001_1").playingTime);
        assertTrue(dao.queryAllHistory(0).playingHistories.isEmpty());

        assertTrue(dao.removeHistoryOrFavourite(dao.queryHistory(10001, "2001", "")));
        assertNull(dao.queryHistory(10001, "2001", ""));
        assertEquals("00:40:00", dao.queryHistory(10002, "2001", "").playingTime);
    }

    private static PlayingHistory play(long user, String episode, String position) {
        return new PlayingHistory(user, "2001", episode, "山城往事", position, "00:45:00", 0, 0, "kankan", null);
    }
}
