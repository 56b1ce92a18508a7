/*
 * Holds a list of source categories that Gson parses from a JSON reader, and passes it between
 * components as a Parcel. newInstance parses the input, then isValid requires a non-empty sources
 * list in which every node passes SourceCategoryNode.isValid. An exception during parsing, or a
 * failed check, yields null. Parceling writes the StaticFileBase fields first, then rtn and
 * sources, and readFromParcel reads them back in that same order.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.xlgson.Gson;
import com.google.xlgson.JsonSyntaxException;
import com.cyvolio.cloud.util.ToastUtil;

import java.io.Reader;
import java.util.ArrayList;

public class SourceCategory extends StaticFileBase {

    private static final long serialVersionUID = -570021047248425691L;
    public int rtn;
    public ArrayList<SourceCategoryNode> sources;
    public SourceCategory(){
        
    }
	/**
	 * Returns null for a null reader, for any exception Gson throws while parsing, and for a
	 * parsed object that fails isValid, so callers get either null or a category whose nodes all
	 * passed their check.
	 */
	public static SourceCategory newInstance(Reader reader) {
	    if (null == reader) {
	        return null;
	    }
	    
		Gson gson = new Gson();
	    SourceCategory result = null;
		try {
			result = gson.fromJson(reader, SourceCategory.class);
		} catch (JsonSyntaxException e) {
		    e.printStackTrace();
	        return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		if (!result.isValid()) {
	        result = null;
	    }
        
        return result;
	}
	
    /**
     * One invalid node rejects the whole object: with three nodes where the second has an empty
     * img_url, the loop returns false at the second. When ToastUtil.isEmpty reports sources as
     * empty, the result is false as well.
     */
    public boolean isValid() {
        if ( !ToastUtil.isEmpty(sources)) {
            for (SourceCategoryNode node : sources) {
                if (!node.isValid()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    //////////////////////////////////////////////////////////////////////
    // Parcelable 方法重写
    //////////////////////////////////////////////////////////////////////
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public SourceCategory(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(rtn);
        dest.writeList(sources);
    }

    @Override
    public void readFromParcel(Parcel source) {
        // The superclass fields must be read first because writeToParcel writes them first;
        // reading in any other order would shift every later value.
        super.readFromParcel(source);

        rtn = source.readInt();
        // A fresh list is filled by readList, and the SourceCategory class loader is used to
        // rebuild each SourceCategoryNode.
        sources = new ArrayList<SourceCategoryNode>();
        source.readList(sources, getClass().getClassLoader());
    }
    
    public static final Parcelable.Creator<SourceCategory> CREATOR = new Parcelable.Creator<SourceCategory>() {
        @Override
        public SourceCategory createFromParcel(Parcel source) {
            return new SourceCategory(source);
        }

        @Override
        public SourceCategory[] newArray(int size) {
            return new SourceCategory[size];
        }
    };
}
