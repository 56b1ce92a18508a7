/*
 * Loads a channel category list from a JSON reader with Gson, rejects it unless every node is
 * complete, and sorts the nodes by ascending index. The parcel methods write the superclass state
 * first, then rtn and the node list, and read them back in the same order.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.xlgson.Gson;
import com.google.xlgson.JsonSyntaxException;
import com.cyvolio.cloud.util.ToastUtil;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ChannelCategory extends StaticFileBase {

    private static final long serialVersionUID = -5070576188248388423L;

    public int rtn;
    public ArrayList<ChannelCategoryNode> nodes;

    /**
     * Returns null for a null reader, any exception during parsing, or a list that fails isValid.
     * Otherwise the returned object's nodes are already sorted.
     */
    public static ChannelCategory newInstance(Reader reader) {
        ChannelCategory info = null;
        if (reader == null)
            return info;

        Gson mGson = new Gson();
        try {
            info = mGson.fromJson(reader, ChannelCategory.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        }catch (Exception e){
        	e.printStackTrace();
        	return null;
        }

        if (!info.isValid())
            return null;

        // Compares with > and == instead of subtraction. For indexes 3 and 1 it returns 1, so the
        // node with index 1 comes first. Because Collections.sort is stable, nodes with equal
        // index keep their JSON order.
        Collections.sort(info.nodes, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareNodes((ChannelCategoryNode) o1, (ChannelCategoryNode) o2);
            }
            public int compareNodes(ChannelCategoryNode userInfo1, ChannelCategoryNode userInfo2) {

                if( userInfo1.index > userInfo2.index )
                    return 1;
                else if( userInfo1.index == userInfo2.index )
                    return 0;
                else
                    return -1;
            }
        });

        return info;

    }

    /**
     * A single incomplete node invalidates the whole category, as does a node list that
     * ToastUtil.isEmpty reports as empty.
     */
    public boolean isValid() {
        if ( ToastUtil.isEmpty(nodes)){
            return false;
        } else {
            for ( ChannelCategoryNode node : nodes ) {
                if ( !node.isValid() ){
                    return false;
                }
            }
        }
        return true;
    }

    public ChannelCategory() {

    }

    public static final Parcelable.Creator<ChannelCategory> CREATOR = new Parcelable.Creator<ChannelCategory>() {
        public ChannelCategory createFromParcel(Parcel in) {
            ChannelCategory info = new ChannelCategory(in);
            return info;
        }

        public ChannelCategory[] newArray(int size) {
            return new ChannelCategory[size];
        }
    };

    public ChannelCategory(Parcel in) {
        readFromParcel(in);
    }

    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(rtn);
        parcel.writeList(nodes);
    }

    @Override
    public void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        rtn = parcel.readInt();
        nodes = new ArrayList<ChannelCategoryNode>();
        parcel.readList(nodes, getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
