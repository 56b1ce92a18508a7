/*
 * A MediaPlayer carrying one string tag that callers set and read; the tag is null until set.
 */
package com.cyvolio.cloud.player;

import android.media.MediaPlayer;

public class TaggedMediaPlayer extends MediaPlayer {
    private String tag;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
