/*
 * Abstract base for a playable video that keeps its identity, paging values, error state and a map
 * of streams keyed by an integer spec. Subclasses supply loadUrl, setState and the source-type
 * accessors, while callers read streams through getStream or getStreamUrl and record a choice with
 * setSelectedStream. The constructor sets selectedStream to 1 and errorCode to -100, nulls the
 * ids, and fills levelMap with names for keys 0 to 2. finished starts false and can only be set,
 * through markFinished, never cleared.
 */
package com.cyvolio.cloud.player;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public abstract class VideoSource {
    protected Context context;
    private boolean finished;
    protected int type;
    protected String coverUrl;
    protected String sourceId;
    protected String sessionId;
    protected int pageIndex;
    protected int pageSize;
    protected String gcid;
    protected String cacheKey;

    protected String fileUrl;
    protected String playUrl;

    /**
     * Both collections are public and filled outside this class; getStream and hasFpStream read
     * only the map.
     */
    public Map<Integer, StreamInfo> streams = new HashMap<Integer, StreamInfo>();
    public ArrayList<Integer> streamIds = new ArrayList<Integer>();
    /**
     * Spec key of the chosen stream; it starts at 1 and is not checked against the streams map.
     */
    protected int selectedStream;

    public int errorCode;
    public String message;
    protected String thumbnail;
    protected String title;
    protected long duration;
    protected String shareLink;
    protected long fileSize;
    protected String originUrl;
    /** The level names of the resolutions 0-2 (normal, high, super), as the cloud tasks and reports name them. */
    public Map<Integer, String> levelMap = new HashMap<Integer, String>();
    /** Whether the normal, high or super level carries a caption of its own (then none is loaded). */
    public boolean normalDefaultCaption, highDefaultCaption, superDefaultCaption;

    public VideoSource(Context context, int type) {
        this.type = type;
        this.context = context;

        selectedStream = 1;

        pageIndex = 0;
        pageSize = 0;

        errorCode = -100;
        message = "";

        sourceId = null;
        sessionId = null;
        gcid = null;
        cacheKey = null;
        fileUrl = null;
        duration = 0;

        levelMap.put(0, "normal");
        levelMap.put(1, "high");
        levelMap.put(2, "super");
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setPlayUrl(String url) {
        playUrl = url;
    }

    public boolean isSpecialType() {
        return 2 == type;
    }

    public int getType() {
        return type;
    }

    public String getGcid() {
        return gcid;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public abstract int getSourceType();

    public abstract void setSourceType(int sourceType);

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public abstract void loadUrl(String url);

    public abstract void setState(int state);

    public StreamInfo getStream(int spec) {
        return streams.get(spec);
    }

    /**
     * Returns null both when no stream exists for spec and when that stream's url is null.
     */
    public String getStreamUrl(int spec) {
        StreamInfo info = getStream(spec);
        return info != null ? info.url : null;
    }

    public int getSelectedStream() {
        return selectedStream;
    }

    public void setSelectedStream(int stream) {
        selectedStream = stream;
    }

    /**
     * Scans the streams and stops at the first one flagged isFp; an empty map gives false.
     */
    public boolean hasFpStream() {
        boolean result = false;
        Iterator<Entry<Integer, StreamInfo>> it = streams.entrySet().iterator();
        while (it.hasNext()) {
            Entry<Integer, StreamInfo> e = it.next();
            if (e.getValue().isFp) {
                result = true;
                break;
            }
        }

        return result;
    }

    public boolean isFinished() {
        return finished;
    }

    public void markFinished() {
        finished = true;
    }
}
