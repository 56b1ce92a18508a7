/*
 * A Robolectric test of the CloudDataRepository singleton's recommendation request when the server
 * cannot be reached. A handler on the main looper collects a copy of every reply. The test then
 * expects two replies: first the bundled defaults with arg1 0, then a failure with a non-zero
 * arg1.
 */
package com.cyvolio.cloud.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyvolio.cloud.model.Recommendation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudDataRepositoryTest {

    /** With the server down, the recommendations come from the app's bundled defaults, and the failed fetch is reported after them. */
    @Test
    public void recommendationFallsBackToTheBundledDefaultsWhenTheServerIsDown() throws Exception {
        final List<Message> replies = new ArrayList<Message>();
        CloudDataRepository.getInstance().requestRecommendation(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A copy is kept because the looper recycles the original message once
                // handleMessage returns.
                replies.add(Message.obtain(msg));
            }
        });
        // Idles for up to 100 rounds (about 10 s) until both replies have arrived.
        for (int i = 0; i < 100 && replies.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals(2, replies.size());
        assertEquals(0, replies.get(0).arg1);
        // The Recommendation is stored in the reply's data bundle under the class's full name as
        // the key.
        Recommendation defaults = replies.get(0).getData().getParcelable(Recommendation.class.getName());
        assertEquals(13, defaults.nodes.size());
        assertEquals("山城往事", defaults.nodes.get(0).title);
        // Any non-zero arg1 counts as the failed-fetch report; the test does not check a specific
        // code.
        assertTrue(replies.get(1).arg1 != 0);
    }
}
