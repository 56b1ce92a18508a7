/*
 * Groups parcel-only types for a search response by site. Each SiteInfo pairs a site name and a
 * private timestamp with a list of resources, and each resource holds a title, URL, type and size,
 * all stored as text. Nothing here parses JSON.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only the nested classes.
 */
public class SearchRspData {
	public static class SiteInfo implements Parcelable {
		public String name;
		public List<SiteResouceInfo> resources;
		/**
		 * This field is private and has no accessor in this class, so the timestamp only moves
		 * through the Parcel round trip.
		 */
		private long timestamp;
		
		public SiteInfo() {
        }

        public SiteInfo(Parcel p) {
            readFromParcel(p);
        }

        /**
         * Reads the name, the timestamp and then the list, the same order writeToParcel uses; the
         * list is rebuilt with SiteInfo's class loader into a fresh ArrayList.
         */
        public void readFromParcel(Parcel in) {
        	this.name = in.readString();
        	this.timestamp= in.readLong();
            this.resources = new ArrayList<SiteResouceInfo>();
            in.readList(this.resources, getClass().getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeLong(timestamp);
            dest.writeList(resources);
        }

        public static final Parcelable.Creator<SiteInfo> CREATOR = new Parcelable.Creator<SiteInfo>() {
            public SiteInfo createFromParcel(Parcel in) {
                return new SiteInfo(in);
            }

            public SiteInfo[] newArray(int size) {
                return new SiteInfo[size];
            }
        };

		public static class SiteResouceInfo implements Parcelable {
			public String title;
			public String url;
			public String type;
			public String size;

			public SiteResouceInfo() {
            }

            public SiteResouceInfo(Parcel p) {
                readFromParcel(p);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(title);
                dest.writeString(url);
                dest.writeString(type);
                dest.writeString(size);
            }

            /**
             * Reads four strings in writeToParcel's order; size is kept as a string, not parsed.
             */
            public void readFromParcel(Parcel in) {
                this.title = in.readString();
                this.url = in.readString();
                this.type = in.readString();
                this.size = in.readString();
            }

            /**
             * CREATOR lets readList inside SiteInfo rebuild each resource entry.
             */
            public static final Parcelable.Creator<SiteResouceInfo> CREATOR = new Parcelable.Creator<SiteResouceInfo>() {
                public SiteResouceInfo createFromParcel(Parcel in) {
                    return new SiteResouceInfo(in);
                }

                public SiteResouceInfo[] newArray(int size) {
                    return new SiteResouceInfo[size];
                }
            };
		}

	}

}
