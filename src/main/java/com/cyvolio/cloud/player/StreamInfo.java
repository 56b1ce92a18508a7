/*
 * Describes one playable stream: its spec id, address, an isFp flag, whether captions exist, its
 * resolution, and its file ids and size.
 */
package com.cyvolio.cloud.player;

public class StreamInfo {
    public int specId;
    public String url;
    public boolean isFp;
    public boolean hasSubtitle;
    public int resolution;
    public String gcid;
    public String cid;
    public long fileSize;

    /**
     * Defaults use empty strings, not null, so toString and url reads never see null unless a
     * caller sets one. hasSubtitle defaults to true.
     */
    public StreamInfo() {
        specId = 0;
        url = "";
        isFp = false;
        hasSubtitle = true;

        resolution = 0;
        gcid = "";
        cid = "";
        fileSize = 0;
    }

    /**
     * Resolution, gcid, cid and fileSize start out at the same defaults as in the no-argument
     * constructor.
     */
    public StreamInfo(int specId, String url, boolean isFp, boolean hasSubtitle) {
        this.specId = specId;
        this.url = url;
        this.isFp = isFp;
        this.hasSubtitle = hasSubtitle;

        // Repeats the defaults of the no-argument constructor; a new field needs its default set
        // in both places.
        resolution = 0;
        gcid = "";
        cid = "";
        fileSize = 0;
    }

    @Override
    public String toString() {
        // A stream built with no arguments prints
        // [specid:0,resolution:0,url:,isFP:false,hasSubtitle:true,gcid:,cid:,filesize:0].
        return "[" + "specid:" + specId + ",resolution:" + resolution + ",url:" + url + ",isFP:" + isFp + ",hasSubtitle:" + hasSubtitle
                + ",gcid:" + gcid + ",cid:" + cid + ",filesize:" + fileSize + "]";
    }
}
