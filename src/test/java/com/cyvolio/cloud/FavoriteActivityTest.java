/*
 * Signs in a user through VodListsTest's helpers and stores one favourite with PlayRecordService.
 * It checks that FavoriteActivity lists the favourite and removes it on a long OK followed by OK.
 * The count line 收藏（n） signals that the list has loaded or changed, so each step waits for it
 * before reading the grid. tearDown logs the user out before StandIns stops, so the sign-in does
 * not carry into later tests.
 */
package com.cyvolio.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.model.play.WebPlayRecord;
import com.cyvolio.cloud.service.PlayRecordService;
import com.cyvolio.cloud.util.PlayRecordCache;
import com.cyvolio.tvcloud.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class FavoriteActivityTest {

    @Before
    public void setUp() {
        StandIns.start();
    }

    @After
    public void tearDown() {
        UserManager.getInstance().logout(false, false);
        StandIns.stop();
    }

    /** A signed-in user's favourite kept on the server is listed; a long OK and OK remove it. */
    @Test
    public void favouriteListedAndRemoved() throws Exception {
        VodListsTest.signIn(10001);
        // The first argument is passed as null; the brief record carries only id 1001 and the name
        // 星河彼岸.
        new PlayRecordService(RuntimeEnvironment.getApplication()).addCollections(null,
                Arrays.asList(WebPlayRecord.createBrief("1001", "", "星河彼岸", "")));
        FavoriteActivity favourites = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        ViewGroup grid = (ViewGroup) favourites.findViewById(R.id.fgv_list);
        waitForCount(favourites, 1);
        // The count can change before the grid lays out its child, so the grid is waited for as
        // well.
        VodListsTest.waitForChildren(grid, 1);
        VodListsTest.frames(favourites);
        assertEquals(Arrays.asList("星河彼岸"), Arrays.asList(((TextView) grid.getChildAt(0).findViewById(R.id.tv_title)).getText().toString()));

        VodListsTest.longPressOk(favourites);
        VodListsTest.press(favourites, KeyEvent.KEYCODE_DPAD_CENTER);
        waitForCount(favourites, 0);
        // Queries the favourites again so that PlayRecordCache, checked next, reflects the list
        // after removal.
        new PlayRecordService(favourites).queryCollections(null, 0, 100);
        assertTrue(PlayRecordCache.getCollectRecords().isEmpty());
    }

    private static void waitForCount(FavoriteActivity favourites, int count) throws InterruptedException {
        // Uses full-width parentheses as the title shows them, for example 收藏（1） for one
        // favourite.
        String text = "收藏（" + count + "）";
        for (int i = 0; i < 100 && !text.equals(favourites.mCountTitle.getText().toString()); i++) {
            VodListsTest.idle();
        }
        assertEquals(text, favourites.mCountTitle.getText().toString());
    }
}
