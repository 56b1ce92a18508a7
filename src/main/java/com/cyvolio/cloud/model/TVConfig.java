/*
 * Parses the site configuration from a JSON reader with Gson and keeps it only if it passes
 * validation. A kept config records the sort options of its first global filter in a static map
 * that all instances share. Instances also travel between components as Parcelables, with the
 * parent StaticFileBase state written and read ahead of this class's own fields.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.xlgson.Gson;
import com.google.xlgson.JsonSyntaxException;
import com.cyvolio.cloud.util.ToastUtil;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 站点配置信息数据模型类
 */
public class TVConfig extends StaticFileBase {
    private static final long serialVersionUID = 3651242379626883153L;
    public int rtn;
    public String base_url;
    public ArrayList<ConfigGlobalFilters> global_filters;
    public ArrayList<ConfigCustomizedFilters> customized_filters;
    /**
     * Shared by every instance; newInstance adds key to show_name pairs without clearing it first,
     * so a later config overwrites matching keys and leaves the others in place.
     */
    public static HashMap<String, String> sortKeyAndNameMap = new HashMap<String, String>();

    /**
     * Returns null for a null reader, for any exception thrown while parsing and for a config that
     * fails isValid; only a valid result adds to sortKeyAndNameMap.
     */
    public static TVConfig newInstance(Reader reader) {
        TVConfig result = null;
        if (null == reader) {
            return null;
        }
        Gson gson = new Gson();
        try {
            result = gson.fromJson(reader, TVConfig.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (!result.isValid()) {
            result = null;
        } else {
            // Only the sort entries of the first global filter are recorded.
            for (ConfigGlobalFiltersSort sort : result.global_filters.get(0).sort) {
                sortKeyAndNameMap.put(sort.key, sort.show_name);
            }
        }
        return result;
    }

    /**
     * Fails on an empty base_url, on either filter list that ToastUtil.isEmpty flags, or at the
     * first element whose own isValid is false.
     */
    public boolean isValid() {
        if (TextUtils.isEmpty(base_url)
                || ToastUtil.isEmpty(global_filters)
                || ToastUtil.isEmpty(customized_filters)) {
            return false;
        }
        for (ConfigGlobalFilters item : global_filters) {
            if (!item.isValid()) {
                return false;
            }
        }
        for (ConfigCustomizedFilters item : customized_filters) {
            if (!item.isValid()) {
                return false;
            }
        }
        return true;
    }

    public static final Parcelable.Creator<TVConfig> CREATOR = new Parcelable.Creator<TVConfig>() {

        @Override
        public TVConfig createFromParcel(Parcel in) {
            return new TVConfig(in);
        }

        @Override
        public TVConfig[] newArray(int size) {
            return new TVConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public TVConfig() {
    }

    public TVConfig(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(rtn);
        dest.writeString(base_url);
        dest.writeList(global_filters);
        dest.writeList(customized_filters);
    }

    /**
     * Must read in the order writeToParcel writes: parent state, rtn, base_url, then the two
     * lists. Fresh lists are made first because readList adds into the list it is given, and
     * TVConfig's class loader resolves the element classes.
     */
    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        rtn = in.readInt();
        base_url = in.readString();
        global_filters = new ArrayList<ConfigGlobalFilters>();
        customized_filters = new ArrayList<ConfigCustomizedFilters>();
        in.readList(global_filters, this.getClass().getClassLoader());
        in.readList(customized_filters, this.getClass().getClassLoader());
    }
}
