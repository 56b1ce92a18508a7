/*
 * Every counting method funnels into count, which bumps an entry keyed by action name; stopPlay
 * turns the map into alternating names and counts for StatisticsReporter.record and then empties
 * it. The map keeps insertion order, so actions appear in the record in the order they were first
 * done.
 */
package com.cyvolio.cloud.provider.stats;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects what the user does around playback (pause-menu choices, plays, recommendation clicks,
 * favourites) as counts, and reports them as one "user_behavior" record when the play ends:
 * release() when a player closes, stopPlay() when the home screen stops playing.
 */
public class PlayerController {
	private static PlayerController instance;
	private final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();

	public static synchronized PlayerController getInstance() {
		if (instance == null) {
			instance = new PlayerController();
		}
		return instance;
	}

	/**
	 * Synchronized with stopPlay, so no count can land between reading the map and clearing it.
	 */
	private synchronized void count(String action) {
		Integer count = counts.get(action);
		counts.put(action, count == null ? 1 : count + 1);
	}

	public void reportPlay() {
		count("play");
	}

	public void reportPlayPause() {
		count("play_pause");
	}

	public void reportResume() {
		count("resume");
	}

	public void reportEpisodeClick() {
		count("episode");
	}

	public void reportResolutionClick() {
		count("resolution");
	}

	public void reportCaptionClick() {
		count("caption");
	}

	public void reportRatioClick() {
		count("ratio");
	}

	public void reportExit() {
		count("exit");
	}

	public void onFavouriteAdded() {
		count("favourite");
	}

	public void onRecommendationClick(int position) {
		// Each position gets its own key, e.g. a click at 3 counts under recommendation_3.
		count("recommendation_" + position);
	}

	/**
	 * Reports the counts collected so far, if any, and starts counting anew.
	 */
	public synchronized void stopPlay() {
		if (counts.isEmpty()) {
			return;
		}
		// Counts {play=2, play_pause=1} become the array play, 2, play_pause, 1 and the line
		// user_behavior?play=2&play_pause=1.
		Object[] keyValues = new Object[counts.size() * 2];
		int i = 0;
		for (Map.Entry<String, Integer> entry : counts.entrySet()) {
			keyValues[i++] = entry.getKey();
			keyValues[i++] = entry.getValue();
		}
		counts.clear();
		StatisticsReporter.getInstance().record("user_behavior", keyValues);
	}

	public void release() {
		stopPlay();
	}
}
