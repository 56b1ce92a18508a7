/*
 * Holds a choice index and whether it is enabled; enabled defaults to true.
 */
package com.cyvolio.cloud.player;

public class PlaybackChoice {
    public int index;
    public boolean enabled = true;
    public PlaybackChoice(int index, boolean enabled) {
        this.index = index;
        this.enabled = enabled;
    }
}
