/*
 * One entry of a source category, holding a source string, an image URL and an index; it is
 * Parcelable as two strings and an int, and also Serializable.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

public class SourceCategoryNode implements Parcelable, Serializable {

    private static final long serialVersionUID = -2075902229268070395L;
    public String source;
    public String img_url;
    public int index;

    public SourceCategoryNode(){

    }

    /**
     * True only when both source and img_url are non-null and non-empty, as TextUtils.isEmpty
     * tests them; index is not checked, so 0 or negative values pass.
     */
    public boolean isValid() {
        if (TextUtils.isEmpty(source) 
                || TextUtils.isEmpty(img_url)) {
            return false;
        }
        return true;
    }
    
    //////////////////////////////////////////////////////////////////////
    // Parcelable 方法重写
    //////////////////////////////////////////////////////////////////////

    @Override
    public int describeContents() {
        return 0;
    }

    public SourceCategoryNode(Parcel source) {
        readFromParcel(source);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(source);
        dest.writeString(img_url);
        dest.writeInt(index);
    }


    /**
     * Reads in the exact order writeToParcel writes: source, img_url, then index. The parameter
     * shadows the source field, which is why the field is assigned through this.source.
     */
    public void readFromParcel(Parcel source) {

        this.source = source.readString();
        this.img_url = source.readString();
        this.index = source.readInt();

    }

    public static final Parcelable.Creator<SourceCategoryNode> CREATOR = new Parcelable.Creator<SourceCategoryNode>() {
        @Override
        public SourceCategoryNode createFromParcel(Parcel source) {
            return new SourceCategoryNode(source);
        }

        @Override
        public SourceCategoryNode[] newArray(int size) {
            return new SourceCategoryNode[size];
        }
    };
}
