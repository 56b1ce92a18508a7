/*
 * One sort option, made of a key and a display name. It is valid only when both are non-empty, and
 * it is parcelled in the order key, then show_name.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

public class ConfigGlobalFiltersSort implements Parcelable, Serializable {
    private static final long serialVersionUID = -6730719632917657146L;

    public String key;
    public String show_name;


    /**
     * A null or "" value in either field returns false, which in turn makes
     * ConfigGlobalFilters.isValid return false.
     */
    public boolean isValid() {
        if (TextUtils.isEmpty(key)
                || TextUtils.isEmpty(show_name)) {
            return false;
        }

        return true;
    }


    public static final Parcelable.Creator<ConfigGlobalFiltersSort> CREATOR = new Parcelable.Creator<ConfigGlobalFiltersSort>() {

        @Override
        public ConfigGlobalFiltersSort createFromParcel(Parcel in) {
            return new ConfigGlobalFiltersSort(in);
        }

        @Override
        public ConfigGlobalFiltersSort[] newArray(int size) {
            return new ConfigGlobalFiltersSort[size];
        }
    };

    public ConfigGlobalFiltersSort() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ConfigGlobalFiltersSort(Parcel in) {
        readFromParcel(in);
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(key);
        out.writeString(show_name);
    }

    /**
     * Reads must use the same order as writeToParcel.
     */
    public void readFromParcel(Parcel in) {
        key = in.readString();
        show_name = in.readString();
    }
}
