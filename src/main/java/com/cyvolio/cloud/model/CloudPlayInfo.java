/*
 * Holds the playback data for an online title: an enabled flag, a URL, a file name, a size, a
 * token and a map from quality level to stream details. It can be carried across Android parcels.
 * The constructor that takes a Parcel reads the fields in the order writeToParcel writes them.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 新版在线剧播放地址信息
 *
 */
public class CloudPlayInfo implements Parcelable {

    public enum Quality {
        // 240p 5
        P240(5),
        // 320p 4
        P320(4),
        // 480p 3
        P480(3),
        // 720p 2
        P720(2),
        // 1080p 1
        P1080(1),
        // PN(normal) 0
        PN(0);

        private final int priority;

        Quality(int p) { priority = p; }
    }

    public static class StreamInfo implements Serializable, Comparable {
        public String path;

        public String name;

        public Quality  quality;

        public String mimeType;

        public String url;

        public long order;

        /**
         * Orders streams by ascending order value. For orders 10 and 4 the result is 6, so the
         * stream with order 4 sorts first.
         */
        @Override
        public int compareTo(Object ano) {

            return (int) (this.order - ((StreamInfo) ano).order);
        }
    }

    public boolean                       enabled = false;

    public String                        url;

    public String                        fileName;

    public HashMap<Quality, StreamInfo>  streams;

    public long size;

    public String token;

    public static final Parcelable.Creator<CloudPlayInfo> CREATOR = new Parcelable.Creator<CloudPlayInfo>(){

        @Override
        public CloudPlayInfo createFromParcel(Parcel source) {
            return new CloudPlayInfo(source);
        }

        @Override
        public CloudPlayInfo[] newArray(int size) {
            return new CloudPlayInfo[size];
        }
    };
    
    public CloudPlayInfo(){

    }
    
    public CloudPlayInfo(Parcel source){
        // The flag is stored inverted: true is written as 0 and false as 1. This read treats 0 as
        // true, so the value survives the round trip.
        enabled = source.readByte() == 0;
        url = source.readString();
        fileName = source.readString();
        streams = source.readHashMap(StreamInfo.class.getClassLoader());
        size = source.readLong();
        token = source.readString();
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (enabled?0:1));
        dest.writeString(url);
        dest.writeString(fileName);
        // Quality keys and StreamInfo values go through Java serialization, since Quality is an
        // enum and StreamInfo is Serializable. readHashMap uses StreamInfo's loader to rebuild
        // them.
        dest.writeMap(streams);
        dest.writeLong(size);
        dest.writeString(token);
    }
}
