/*
 * Holds one page of celebrity search results: a return code, counts, highlight strings and result
 * nodes. parse turns a JSON reply into an instance, reading "rtn" from the top level and
 * everything else from the nested "data" object. copy and clone make a new instance with fresh
 * lists, and writeToParcel and readFromParcel move the same fields in the same order across an
 * Android parcel. updatedTime is never set by parse, so it stays 0 unless a caller assigns it.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyvolio.cloud.model.SearchResultNode.SearchResultCelbListNode;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 明星列表页的结果数据，由返回的 JSON 解析得到
 */
public class CelebrityListResult implements Parcelable, Cloneable{

    public int                                          resultCode;

    public int                                          total;

    public int                                          currentNum;
    
    public long                                         updatedTime;

    public ArrayList<String>                            hilights;

    public ArrayList<SearchResultCelbListNode>          nodes;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }

    /**
     * Makes a shallow copy: the two lists are new, so adding or removing items on the copy leaves
     * the original alone, but the node objects inside are shared. Both lists must be non-null,
     * which the no-argument constructor, parse and readFromParcel each ensure.
     */
    public CelebrityListResult copy(){

        CelebrityListResult result = new CelebrityListResult();

        result.resultCode = this.resultCode;
        result.total = this.total;
        result.currentNum = this.currentNum;
        result.updatedTime = this.updatedTime;

        result.hilights = new ArrayList<String>();
        result.hilights.addAll(this.hilights);

        result.nodes = new ArrayList<SearchResultNode.SearchResultCelbListNode>();
        result.nodes.addAll(this.nodes);

        return result;
    }

    public static final Parcelable.Creator<CelebrityListResult> CREATOR = new Parcelable.Creator<CelebrityListResult>() {
        public CelebrityListResult createFromParcel(Parcel in) {
            return new CelebrityListResult(in);
        }

        @Override
        public CelebrityListResult[] newArray(int size) {
            return new CelebrityListResult[size];
        }
    };

    /**
     * Returns null for a null or empty string, malformed JSON, a missing "data" object, or any
     * "hilights" or "res_list" element that is not a JSON object. A missing array just leaves its
     * list empty.
     */
    public static CelebrityListResult parse(String jString) {

        if (jString == null || jString.length() == 0)
            return null;

        JSONObject jSrc = null;
        try {
            jSrc = new JSONObject(jString);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        CelebrityListResult info = new CelebrityListResult();

        info.resultCode = jSrc.optInt("rtn", -1);
        JSONObject data = jSrc.optJSONObject("data");

        /* NOT FOUND*/
        if ( data == null )
            return null;

        info.total = data.optInt("total", -1);
        info.currentNum = data.optInt("current_num", -1);

        info.hilights = new ArrayList<String>();

        try{

            JSONArray highLightNodes = data.optJSONArray("hilights");
            if (highLightNodes != null) {
                JSONObject tmpHighLight = null;
                String s = null;
                for (int i = 0; i < highLightNodes.length(); ++i) {
                    tmpHighLight = highLightNodes.getJSONObject(i);
                    s = tmpHighLight.optString("hilight");
                    // optString yields "" when the "hilight" key is missing, so such entries are
                    // dropped along with explicit empty strings.
                    if (s!=null && !"".equals(s))
                        info.hilights.add(s);
                }
            }

        }catch (JSONException e) {

            e.printStackTrace();
            return null;
        }

        info.nodes = new ArrayList<SearchResultCelbListNode>();

        try {

            JSONArray listNodes = data.optJSONArray("res_list");
            if (listNodes != null) {
                for (int i = 0; i < listNodes.length(); ++i)
                    info.nodes.add(SearchResultCelbListNode.newInstance(listNodes.getJSONObject(i)));
            }

            // total
            info.total = (info.total >= 0)?info.total:0;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return info;

    }

    public CelebrityListResult(){
        hilights = new ArrayList<String>();
        nodes = new ArrayList<SearchResultCelbListNode>();
    }

    public CelebrityListResult(Parcel in) {
        readFromParcel(in);
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(resultCode);
        parcel.writeInt(total);
        parcel.writeInt(currentNum);
        parcel.writeLong(updatedTime);

        // The two lists are written after the scalar fields. readFromParcel reads them back in the
        // same order, using this class's loader to recreate the elements.
        parcel.writeList(hilights);
        parcel.writeList(nodes);
    }

    public void readFromParcel(Parcel parcel) {
        resultCode = parcel.readInt();
        total = parcel.readInt();
        currentNum = parcel.readInt();
        updatedTime = parcel.readLong();

        hilights = new ArrayList<String>();
        parcel.readList(hilights, getClass().getClassLoader());

        nodes = new ArrayList<SearchResultCelbListNode>();
        parcel.readList(nodes, getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {

        // Reports only the list sizes, not their contents, and leaves out updatedTime.
        String ret = "rtn :" + resultCode + "\n" +
                "total :" + total + "\n" +
                "current_num :" + currentNum + "\n" +
                "hilights list size :" + hilights.size() + "\n" +
                "nodes list size :" + nodes.size() + "\n";

        return ret;
    }

}
