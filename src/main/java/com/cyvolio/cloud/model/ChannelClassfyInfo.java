/*
 * Holds one classification of channels, with its name, a server string and the channel list,
 * loaded from a JSON reader through Gson. Unlike ChannelCategory it does no validation or sorting
 * after parsing, and isValid accepts every instance. The parcel methods extend the superclass
 * state with the class's own fields.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.xlgson.Gson;
import com.google.xlgson.JsonSyntaxException;

import java.io.Reader;
import java.util.ArrayList;

public class ChannelClassfyInfo extends StaticFileBase {

    private static final long serialVersionUID = -5070576188248388423L;

    public String classify;
    public String server;
    public ArrayList<ChannelInfo> channels;

    public ChannelClassfyInfo() {
        channels = new ArrayList<ChannelInfo>();
    }

    /**
     * Returns null for a null reader or when Gson throws. Otherwise whatever Gson produced is
     * returned as is.
     */
    public static ChannelClassfyInfo newInstance(Reader reader) {
        ChannelClassfyInfo info = null;
        if (reader == null)
            return info;

        Gson mGson = new Gson();
        try {
            info = mGson.fromJson(reader, ChannelClassfyInfo.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            info = null;
        }catch (Exception e){
        	e.printStackTrace();
        	info = null;
        }

        return info;

    }

    public boolean isValid() {
        return true;
    }

    public static final Parcelable.Creator<ChannelClassfyInfo> CREATOR = new Parcelable.Creator<ChannelClassfyInfo>() {
        public ChannelClassfyInfo createFromParcel(Parcel in) {
            ChannelClassfyInfo info = new ChannelClassfyInfo(in);
            return info;
        }

        public ChannelClassfyInfo[] newArray(int size) {
            return new ChannelClassfyInfo[size];
        }
    };

    public ChannelClassfyInfo(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The superclass state, classify, server and channels are written.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(classify);
        parcel.writeString(server);

        parcel.writeList(channels);
    }

    @Override
    public void readFromParcel(Parcel parcel) {
        // Superclass fields come first, matching writeToParcel, so the strings and the channel
        // list are read at the right positions. channels always becomes a new list here.
        super.readFromParcel(parcel);
        classify = parcel.readString();
        server = parcel.readString();
     
        channels = new ArrayList<ChannelInfo>();
        parcel.readList(channels, getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
