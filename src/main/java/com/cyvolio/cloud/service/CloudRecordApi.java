/*
 * Builds the fixed query string of device and app parameters used with record requests. It also
 * turns lists of play records into a JSON body for posting, and turns a JSON array from the server
 * back into typed play records. serializeRecords leaves each record's shape to that record's own
 * toJson for the given PostType. parseRecords picks the record subclass from the "type" field,
 * fills the subclass fields and then the shared fields, and reports how many untitled web records
 * it dropped. baseParams is computed in each constructor, and only the Context constructor sets
 * httpClient.
 */
package com.cyvolio.cloud.service;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.async.HttpAsyncExcutor;
import com.cyvolio.cloud.XlShareApplication;
import com.cyvolio.cloud.appinfo.DeviceInfo;
import com.cyvolio.cloud.manager.data.BaseDataManager.PostType;
import com.cyvolio.cloud.manager.data.BaseDataManager.QueryType;
import com.cyvolio.cloud.model.play.BtPlayRecord;
import com.cyvolio.cloud.model.play.PlayRecord;
import com.cyvolio.cloud.model.play.UrlPlayRecord;
import com.cyvolio.cloud.model.play.WebPlayRecord;
import com.cyvolio.cloud.util.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudRecordApi {
    HttpAsyncExcutor asyncExecutor = new HttpAsyncExcutor();
    LiteHttpClient httpClient;

    final String baseUrl = "http://api.cloud.example:8080/";
    /**
     * Filled by buildBaseParams during construction, so it is null only until a constructor has
     * run.
     */
    String baseParams = null;

    public CloudRecordApi() {
        buildBaseParams();
    }

    /**
     * Sets baseParams first and then gets the client for the given Context; the no-argument
     * constructor leaves httpClient null.
     */
    public CloudRecordApi(Context c) {
        buildBaseParams();
        httpClient = LiteHttpClient.getInstance(c);
    }

    /**
     * Joins fixed keys with the current business type, device model and app version, giving
     * bussinessid=<type>&logintype=client&devicetype=TV&deviceversion=<model>&productname=AndroidTV&productversion=<version>&mediaver=1;
     * values are appended as they are, without URL encoding.
     */
    private void buildBaseParams() {
        int appId = Settings.businessType;
        String model = Build.MODEL;
        String version = DeviceInfo.getVersionName(XlShareApplication.instance);

        StringBuffer sbf = new StringBuffer();
        sbf.append("bussinessid=").append(appId);
        sbf.append("&logintype=").append("client");
        sbf.append("&devicetype=").append("TV");
        sbf.append("&deviceversion=").append(model);
        sbf.append("&productname=").append("AndroidTV");
        sbf.append("&productversion=").append(version);
        sbf.append("&mediaver=").append(1);

        baseParams = sbf.toString();
    }


    /**
     * Records whose toJson returns null are left out, so the array can be shorter than the input
     * list; an empty list gives {"records":[]}.
     */
    String serializeRecords(PostType tp, List<? extends PlayRecord> playRecords)
            throws JSONException {
        int count = playRecords.size();
        JSONArray jsArr = new JSONArray();
        for (int i = 0; i < count; i++) {
            PlayRecord record = playRecords.get(i);
            JSONObject jsObj = record.toJson(tp);
            if (jsObj != null) {
                jsArr.put(jsObj);
            }
        }

        JSONObject collectRecord = new JSONObject();
        collectRecord.put("records", jsArr);
        String postjs = collectRecord.toString();
        return postjs;
    }

    /**
     * Keys are read with opt getters, so a missing string becomes an empty string and a missing
     * number becomes 0. Only QUERY_COLLECT reads addfavtime with getLong, which throws
     * JSONException when that key is absent or not numeric and ends the whole parse.
     */
    ParsedRecords parseRecords(JSONArray jsArray, QueryType qt) throws JSONException {
        // parse records
        List<PlayRecord> records = new ArrayList<PlayRecord>();
        int len = jsArray.length();
        int noTitleCount = 0;
        for (int i = 0; i < len; i++) {
            PlayRecord rec = null;

            JSONObject jsobj = jsArray.optJSONObject(i);
            String recordType = jsobj.optString("type");
            // The type string picks the subclass, and each branch reads its own fields from the
            // keys shown; several key names, such as smallimgurl, updatestatus, quality and
            // available, feed different fields depending on the type.
            if (recordType.equals("bt")) {
                rec = new BtPlayRecord();
                BtPlayRecord btRec = (BtPlayRecord) rec;
                btRec.hashId = jsobj.optString("hashid");
                btRec.btName = decodeUrl(jsobj.optString("btname"));
                btRec.btFileName = decodeUrl(jsobj.optString("smallimgurl"));
                btRec.srcUrl = jsobj.optString("updatestatus");
                btRec.fileName = jsobj.optString("quality");
                btRec.subIndex = jsobj.optInt("subindex");
                btRec.btIndex = jsobj.optInt("available");
            } else if (recordType.equals("web")) {
                rec = new WebPlayRecord();
                WebPlayRecord webRec = (WebPlayRecord) rec;
                webRec.site = decodeUrl(jsobj.optString("site"));
                webRec.title = decodeUrl(jsobj.optString("smallimgurl"));
                webRec.pageTitle = jsobj.optString("updatestatus");
                webRec.pageUrl = jsobj.optString("quality");
                webRec.episodeIndex = jsobj.optInt("available");
                webRec.referrer = jsobj.optString("episodes");
                webRec.channel = jsobj.optString("devicetype");
                webRec.url = jsobj.optString("movietype");
            } else if (recordType.equals("url")) {
                rec = new UrlPlayRecord();
                UrlPlayRecord urlRec = (UrlPlayRecord) rec;
                urlRec.playUrl = decodeUrl(jsobj.optString("url"));
                urlRec.gcid = jsobj.optString("moviegcid");
                urlRec.cid = jsobj.optString("moviecid");
                urlRec.fileSize = jsobj.optLong("filesize");
                urlRec.sourceName = decodeUrl(jsobj.optString("smallimgurl"));
                urlRec.cacheKey = jsobj.optString("updatestatus");
                urlRec.altUrl = jsobj.optString("quality");
                urlRec.episodeIndex = jsobj.optInt("available");
            }

            // Shared fields are set after the type-specific block, so every record carries its
            // type, duration, times, play position, name and ids whatever its subclass.
            rec.type = recordType;
            rec.duration = jsobj.optInt("duration");
            rec.lastOperateTime = jsobj.optLong("lastoperatetime");
            rec.lastPlayPos = jsobj.optInt("lastplaypos");
            rec.movieName = decodeUrl(jsobj.optString("moviename"));
            rec.channel = jsobj.optString("devicetype");
            rec.movieId = jsobj.optString("movieid");
            rec.subMovieId = jsobj.optString("submovieid");

            // skip web records that have neither a movie name nor a title, counting them
            if ((rec instanceof WebPlayRecord) && TextUtils.isEmpty(rec.movieName)
                    && TextUtils.isEmpty(((WebPlayRecord) rec).title)) {
                // A skipped record is never added, so filteredCount plus the size of the returned
                // list equals the number of elements processed.
                noTitleCount++;
                continue;
            }

            // Checked after the filter, so a dropped web record is never asked for addfavtime.
            if (qt == QueryType.QUERY_COLLECT) {
                rec.addFavTime = jsobj.getLong("addfavtime");
            }

            records.add(rec);
        }
        return new ParsedRecords(records, noTitleCount);
    }

    /**
     * Uri.decode turns %XX escapes back into characters; the callers here pass optString results,
     * which are never null.
     */
    private String decodeUrl(String encodeUrl) {
        return Uri.decode(encodeUrl);
    }

    /**
     * Pairs the parsed list with the count of web records dropped for having neither a movie name
     * nor a title.
     */
    class ParsedRecords {
        List<PlayRecord> records;
        int filteredCount;

        public ParsedRecords(List<PlayRecord> recs, int filterCount) {
            records = recs;
            filteredCount = filterCount;
        }
    }
}
