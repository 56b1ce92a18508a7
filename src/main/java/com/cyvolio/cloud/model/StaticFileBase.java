/*
 * Base for static data objects that carry cache metadata (if_modified_since, updated_time,
 * isFromCache) and can be loaded from a raw resource or from a string. Both newInstance overloads
 * wrap the input in a Reader, pick a subclass parser by comparing classname with each supported
 * class's full name, and close the reader and stream afterwards. Subclasses such as SourceCategory
 * parcel these three base fields first, by calling super.writeToParcel and super.readFromParcel,
 * and then write or read their own fields.
 */
package com.cyvolio.cloud.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.cyvolio.cloud.XlShareApplication;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;

/**
 * 静态文件base类. 所有静态数据类的基类
 *
 */
public class StaticFileBase implements Parcelable, Serializable {

    private static final long serialVersionUID = -4382134120375309918L;
    public String if_modified_since;
    public long updated_time;
    public boolean isFromCache;
    
	/**
	 * Opens the raw resource with the given id from the application's resources and decodes it as
	 * UTF-8. The result is null when classname matches none of the six listed classes, when the
	 * chosen parser returns null, or when any exception is thrown inside the try block.
	 */
	public static StaticFileBase newInstance(String classname, int resourceId) {
	    Resources resources = XlShareApplication.instance.getResources();
	    InputStream inputStream = resources.openRawResource(resourceId);
	    Reader reader = null;
	    StaticFileBase base = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                inputStream, "UTF-8"));
            // classname must be the full name that Class.getName() returns, for example
            // com.cyvolio.cloud.model.SourceCategory; a simple name such as SourceCategory matches
            // no branch and leaves base null.
            if (classname.equals(TVConfig.class.getName())) {
                base = TVConfig.newInstance(reader);
            } else if (classname.equals(ChannelCategory.class.getName())) {
                base = ChannelCategory.newInstance(reader);
            } else if (classname.equals(Recommendation.class.getName())) {
                base = Recommendation.newInstance(reader);
            } else if (classname.equals(ChannelClassfyInfo.class.getName())) {
                base = ChannelClassfyInfo.newInstance(reader);
            } else if (classname.equals(CycleChannelClassfyInfo.class.getName())) {
                base = CycleChannelClassfyInfo.newInstance(reader);
            } else if (classname.equals(SourceCategory.class.getName())) {
                base = SourceCategory.newInstance(reader);
            }
        } catch (Exception e) {
            // parse failure: return whatever was built so far
        } finally{
            // Close failures are printed and then ignored, so they never replace the parsed result
            // that is returned below.
            try {
                reader.close();
                inputStream.close();
            } catch (IOException e) {
              e.printStackTrace();
            }   
        }
	    
	    return base;
	}
	
	/**
	 * Uses the same dispatch as the resource overload, but reads a string already in memory.
	 * data.getBytes() and InputStreamReader both use the platform default charset, so the text is
	 * decoded with the charset it was encoded with. data must be non-null, because getBytes is
	 * called before the try block.
	 */
	public static StaticFileBase newInstance(String classname, String data) {
        InputStream inputStream = new ByteArrayInputStream(data.getBytes());
        Reader reader = null;
        StaticFileBase base = null;
        try {
            reader = new InputStreamReader(inputStream);
            if (classname.equals(TVConfig.class.getName())) {
                base = TVConfig.newInstance(reader);
            } else if (classname.equals(ChannelCategory.class.getName())) {
                base = ChannelCategory.newInstance(reader);
            } else if (classname.equals(Recommendation.class.getName())) {
                base = Recommendation.newInstance(reader);
            } else if (classname.equals(ChannelClassfyInfo.class.getName())) {
                base = ChannelClassfyInfo.newInstance(reader);
            } else if (classname.equals(CycleChannelClassfyInfo.class.getName())) {
                base = CycleChannelClassfyInfo.newInstance(reader);
            } else if (classname.equals(SourceCategory.class.getName())) {
                base = SourceCategory.newInstance(reader);
            }
        } catch (Exception e) {
            // parse failure: return whatever was built so far
        } finally{
            try {
                reader.close();
                inputStream.close();
            } catch (IOException e) {
              e.printStackTrace();
            }   
        }
        
        return base;
    }
	
	public StaticFileBase() {
		
	}
	
	/***
	 * 实现Parcelable 接口 
	 */
	
    @Override
    public int describeContents() {
        return 0;
    }
    
    public StaticFileBase(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        
        dest.writeString(if_modified_since);
        dest.writeLong(updated_time);
        // The boolean is stored as one byte, 1 for true and 0 for false; readFromParcel treats
        // only 1 as true.
        dest.writeByte((byte) (isFromCache ? 1 : 0));
    }

    
    /**
     * Subclasses call this first, so these three values must stay at the front of each subclass's
     * Parcel, in this order.
     */
    public void readFromParcel(Parcel source) {
        
        if_modified_since = source.readString();
        updated_time = source.readLong();
        isFromCache = (source.readByte() == 1 ) ? true : false;
    }
    
    public static final Parcelable.Creator<StaticFileBase> CREATOR = new Parcelable.Creator<StaticFileBase>() {
        @Override
        public StaticFileBase createFromParcel(Parcel source) {
            return new StaticFileBase(source);
        }

        @Override
        public StaticFileBase[] newArray(int size) {
            return new StaticFileBase[size];
        }
    };
	
}
