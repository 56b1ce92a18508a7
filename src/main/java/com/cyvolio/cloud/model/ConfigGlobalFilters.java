/*
 * Global filter configuration for one type: option lists for genres, area and year, plus sort
 * choices. It has a validity check and can be serialized by Parcel or by Java serialization. Only
 * type, genres, area, year and sort go through the Parcel, in that order. An object rebuilt from a
 * Parcel therefore has school and play_time left null.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cyvolio.cloud.util.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class ConfigGlobalFilters implements Parcelable, Serializable {
    private static final long serialVersionUID = -5101131941338968287L;
    public String type;
    public ArrayList<String> genres;
    public ArrayList<String> area;
    public ArrayList<String> year;
    /**
     * For the configuration to be valid, each element of this list must pass
     * ConfigGlobalFiltersSort.isValid.
     */
    public ArrayList<ConfigGlobalFiltersSort> sort;
    //以下字段不参与Parcel序列化
    public ArrayList<String> school;
    public ArrayList<String> play_time;

    public static final Parcelable.Creator<ConfigGlobalFilters> CREATOR = new Parcelable.Creator<ConfigGlobalFilters>() {

        @Override
        public ConfigGlobalFilters createFromParcel(Parcel in) {
            return new ConfigGlobalFilters(in);
        }

        @Override
        public ConfigGlobalFilters[] newArray(int size) {
            return new ConfigGlobalFilters[size];
        }
    };

    public ConfigGlobalFilters() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ConfigGlobalFilters(Parcel in) {
        readFromParcel(in);
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type);
        out.writeList(genres);
        out.writeList(area);
        out.writeList(year);
        out.writeList(sort);
    }

    /**
     * All four lists are created before any read, so each readList call has a list to fill. The
     * reads follow the exact order of the writes in writeToParcel.
     */
    public void readFromParcel(Parcel in) {
        type = in.readString();
        genres = new ArrayList<String>();
        area = new ArrayList<String>();
        year = new ArrayList<String>();
        sort = new ArrayList<ConfigGlobalFiltersSort>();
        in.readList(genres, getClass().getClassLoader());
        in.readList(area, getClass().getClassLoader());
        in.readList(year, getClass().getClassLoader());
        in.readList(sort, getClass().getClassLoader());
    }

    /**
     * area is not part of this check, so a null or empty area still counts as valid. genres, year
     * and sort must not be reported empty by ToastUtil.isEmpty, and every sort entry must be
     * valid.
     */
    public boolean isValid() {

        if (TextUtils.isEmpty(type)
                || ToastUtil.isEmpty(genres)
                || ToastUtil.isEmpty(year)
                || ToastUtil.isEmpty(sort)) {
            return false;
        }

        for (ConfigGlobalFiltersSort con : sort) {
            if (!con.isValid()) {
                return false;
            }
        }

        return true;
    }
}
