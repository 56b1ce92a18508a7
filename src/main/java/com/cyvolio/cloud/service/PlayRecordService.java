/*
 * Talks to a remote record server over HTTP to add, page through and delete play-history and
 * favorite records, and to look up a saved play position. Public methods choose a PostType or
 * QueryType and funnel into postRecords or queryRecordPage. Those build a URL from a fixed base
 * plus a query string and send it through post or decodeUrl, and both end in execute. execute
 * makes the blocking HTTP call and folds transport failures into negative codes carried in an
 * HttpResult. A zero HttpResult code means HTTP 200 with a body, after which the server's own JSON
 * "code" field decides success. Outcomes return to the caller and, when a Handler is given, also
 * arrive as messages; each page query and post is timed and reported to StatisticsReporter.
 */
package com.cyvolio.cloud.service;

import android.content.Context;
import android.net.ParseException;
import android.net.Uri;
import android.os.Handler;

import com.cyvolio.cloud.BasePlayActivity;
import com.cyvolio.cloud.manager.ApiClient;
import com.cyvolio.cloud.manager.data.BaseDataManager.PostType;
import com.cyvolio.cloud.manager.data.BaseDataManager.QueryType;
import com.cyvolio.cloud.model.InfoListNode;
import com.cyvolio.cloud.model.QueryPosInfo;
import com.cyvolio.cloud.model.play.PlayRecord;
import com.cyvolio.cloud.model.play.WebPlayRecord;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.cloud.provider.stats.StatisticsReporter.ModuleId;
import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.PlayRecordCache;
import com.cyvolio.cloud.util.Settings;
import com.cyvolio.cloud.util.ToastUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayRecordService extends CloudRecordApi {

    ClassLogger logger = new ClassLogger(PlayRecordService.class);

    public PlayRecordService(Context context) {
        super(context);
    }

    public PlayRecordService() {

    }

    /**
     * Wraps the single record in a list and passes a null handler, so no message is sent; the
     * caller only sees the returned server or local code.
     */
    public int addPlayRecord(WebPlayRecord record) {
        List<WebPlayRecord> records = new ArrayList<WebPlayRecord>();
        records.add(record);
        return postRecords(null, PostType.POST_PLAY, records);
    }

    public int addCollections(Handler handler, List<? extends PlayRecord> records) {
        return postRecords(handler, PostType.POST_COLLECT, records);
    }

    /**
     * firstIndex is forwarded unchanged as the pageindex parameter, so it is a page number as the
     * server defines it, not a record offset.
     */
    public List<PlayRecord> queryPlayRecords(Handler handler, int firstIndex, int maxCount) {
        return queryRecordPage(handler, firstIndex, maxCount, QueryType.QUERY_PLAY);
    }

    public List<PlayRecord> queryCollections(Handler handler, int firstIndex, int maxCount) {
        return queryRecordPage(handler, firstIndex, maxCount, QueryType.QUERY_COLLECT);
    }

    public int deletePlayRecords(Handler handler, List<? extends PlayRecord> records) {
        return postRecords(handler, PostType.POST_DELETE_PLAY, records);
    }

    public int deleteCollections(Handler handler, List<? extends PlayRecord> records) {
        return postRecords(handler, PostType.POST_DELETE_COLLECT, records);
    }

    /**
     * Returns lastplaypos only when both the transport code and the server's "code" are 0; every
     * other path, including a missing lastplaypos field, yields -1. A null info.platform throws at
     * the equals check.
     */
    public int queryPlayPosition(QueryPosInfo info) {
        int resultCode;
        StringBuffer queryBuffer = new StringBuffer("http://api.cloud.example:8080/" + "query_play_pos?");
        queryBuffer.append(ApiClient.buildCommonQuery());

        queryBuffer.append("&type=").append(info.platform);
        // Movie and sub-movie ids are sent only for the "web" platform; other platforms send just
        // the type.
        if (info.platform.equals("web")) {
            queryBuffer.append("&movieid=").append(info.movieId);
            queryBuffer.append("&submovieid=").append(info.subMovieId);
        }

        LogUtil.logDebug("queryPlayPos", "queryPlayPos url:" + queryBuffer.toString());

        HttpResult httpResult = decodeUrl(queryBuffer.toString());
        resultCode = httpResult.code;

        LogUtil.logError("queryPlayPos", "queryPlayPos rtn:" + resultCode);
        if (resultCode == 0) {
            try {
                JSONObject resObj = new JSONObject(httpResult.body);
                int code = resObj.optInt("code", -1);
                // The server's "info" text is only logged, never returned.
                String info2 = resObj.optString("info", null);
                int lastplaypos = resObj.optInt("lastplaypos", -1);

                LogUtil.logDebug("queryPlayPos", "code:" + code + ",info:" + info2
                        + ",lastplaypos:" + lastplaypos);
                if (code == 0) {
                    return lastplaypos;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return -1;
    }

    /**
     * Posts message what 7002 with arg1 = sucess, arg2 = errorCode and obj = data; does nothing
     * without a handler.
     */
    private void sendResult(Handler handler, Object data, int sucess, int errorCode) {
        if (handler != null) {
            android.os.Message msg = handler.obtainMessage(7002,
                    sucess, errorCode, data);
            msg.sendToTarget();
        }
    }

    /**
     * Returns null whenever the transport, the JSON or the server code fails, so callers must
     * check for null. The handler message always carries arg1 = 1; failure shows only in arg2. For
     * example an HTTP 404 gives resultCode 404, records null and message (7002, 1, 404, null).
     */
    private List<PlayRecord> queryRecordPage(Handler handler, int pageIndex, int pageSize,
            QueryType type) {
        int resultCode;
        ModuleId moduleId = ModuleId.PlayRecord;

        List<PlayRecord> records = null;

        long startTimeMillis = System.currentTimeMillis();

        String queryUrl = null;
        // With no default branch, moduleId stays PlayRecord unless the type is QUERY_COLLECT.
        switch (type) {
            case QUERY_PLAY:
                queryUrl = "query_play_rec_page?";
                break;
            case QUERY_COLLECT:
                queryUrl = "query_fav_rec_page?";
                moduleId = ModuleId.PlayCollection;
                break;
        }

        StringBuffer queryBuffer = new StringBuffer("http://api.cloud.example:8080/" + queryUrl);
        queryBuffer.append(ApiClient.buildCommonQuery());

        int fristIndex = pageIndex;
        queryBuffer.append("&pageindex=").append(fristIndex);
        queryBuffer.append("&pagesize=").append(pageSize);
        // The type parameter is always "web", whatever record type is queried.
        queryBuffer.append("&type=" + Uri.encode("web"));

        HttpResult httpResult = decodeUrl(queryBuffer.toString());
        resultCode = httpResult.code;
        if (resultCode == 0) {
            try {
                JSONObject resObj = new JSONObject(httpResult.body);
                // getInt throws when "code" is missing or not numeric; the catch then leaves
                // resultCode at its transport value and records stays null.
                resultCode = resObj.getInt("code");
                if (resultCode == 0) {
                    JSONArray array = resObj.optJSONArray("records");
                    records = parseRecords(array, type).records;
                    // The cache is refreshed only after a successful server code, so failed
                    // queries leave earlier cached results in place.
                    PlayRecordCache.loadQueryResult(type, (ArrayList<PlayRecord>) records);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 成功，失败都要回调
        if (handler != null) {
            sendResult(handler, records, 1, resultCode);
        }

        // The reported duration covers URL building, the network call and JSON parsing.
        StatisticsReporter.getInstance().report(resultCode,
                System.currentTimeMillis() - startTimeMillis, moduleId);
        return records;
    }

    /**
     * Returns 0 on success, the server's code, an HTTP status, or a negative local code, and
     * reports it to StatisticsReporter under the module picked by postType.
     */
    private int postRecords(Handler handler, PostType postType, List<? extends PlayRecord> records) {

        int resultCode = 0;
        String url = null;

        ModuleId moduleId = ModuleId.AddPlayRecord;

        long startTimeMillis = System.currentTimeMillis();

        switch (postType) {
            case POST_PLAY:
                url = "report_play_rec?";
                moduleId = ModuleId.AddPlayRecord;
                break;
            case POST_COLLECT:
                url = "add_fav_rec?";
                moduleId = ModuleId.AddPlayCollection;
                break;
            case POST_DELETE_PLAY:
                url = "delete_play_rec?";
                moduleId = ModuleId.DelPlayRecord;
                QueryType queryType = QueryType.QUERY_PLAY;
                break;
            case POST_DELETE_COLLECT:
                url = "delete_fav_rec?";
                moduleId = ModuleId.DelPlayCollection;
                queryType = QueryType.QUERY_COLLECT;
                break;
        }

        StringBuffer queryBuffer = new StringBuffer("http://api.cloud.example:8080/" + url
                + ApiClient.buildCommonQuery());

        String body = null;
        try {
            // Only play reports can be redirected. When a coordination extra holds a nonzero user
            // id and a non-empty session id, the common query is replaced by a phone query built
            // for that user and session. Every other post type always uses the common query.
            if (postType == PostType.POST_PLAY && BasePlayActivity.cordinationExtraData != null) {
                // 关联查询
                long originUserId = BasePlayActivity.cordinationExtraData.userId;
                String originSessionId = BasePlayActivity.cordinationExtraData.sessionId;
                if (originUserId != 0 && originSessionId != null && !originSessionId.equals("")) {
                    this.logger.logDebug("post_play,userid:" + originUserId);
                    queryBuffer = new StringBuffer("http://api.cloud.example:8080/" + url
                            + ApiClient.buildPhoneQuery(originUserId, originSessionId));
                }
            }
            // A JSONException while serializing sets -20013, and the check below then skips the
            // network call entirely.
            body = serializeRecords(postType, records);
        } catch (JSONException e) {
            e.printStackTrace();
            resultCode = -20013;
        }
        if (resultCode == 0) {
            HttpResult httpResult = post(queryBuffer.toString(), body);
            resultCode = parseResultCode(httpResult);
        }

        // 成功，失败都要回调
        if (handler != null) {
            // Success and failure both send message 1100 after Settings.resultDelay. The obj is
            // "SESS_CODE" on success or the code as text on failure, such as "-20000" when
            // offline.
            if (resultCode == 0) {
                handler.sendMessageDelayed(handler.obtainMessage(1100,
                        "SESS_CODE"), Settings.resultDelay);
            } else {
                this.logger.logError("postContent=" + body + "|ret+" + resultCode);
                handler.sendMessageDelayed(
                        handler.obtainMessage(1100, resultCode + ""),
                        Settings.resultDelay);
            }
        }

        StatisticsReporter.getInstance().report(resultCode,
                System.currentTimeMillis() - startTimeMillis, moduleId);

        return resultCode;
    }

    /**
     * A non-zero transport code passes through unchanged; only a 200 body is parsed, and
     * unreadable JSON or a missing "code" becomes -20006.
     */
    private int parseResultCode(HttpResult httpResult) {
        int resultCode = httpResult.code;
        if (resultCode == 0) {
            try {
                JSONObject resObj = new JSONObject(httpResult.body);
                resultCode = resObj.getInt("code");
            } catch (JSONException e) {
                resultCode = -20006;
                e.printStackTrace();
            }
        }

        return resultCode;
    }

    /**
     * A null postContent sends a POST with no entity. An encoding failure in StringEntity maps to
     * -20004, and an IllegalArgumentException from a malformed URL maps to -20005.
     */
    private HttpResult post(String queryUrl, String postContent) {
        HttpResult httpResult = new HttpResult();
        HttpPost request = null;
        try {
            request = new HttpPost(queryUrl);
            if (postContent != null) {
                request.setEntity(new StringEntity(postContent));
            }

            httpResult = execute(request);
        } catch (UnsupportedEncodingException e) {
            httpResult.code = -20004;
        } catch (IllegalArgumentException e) {
            httpResult.code = -20005;
        }

        return httpResult;
    }

    /**
     * Builds a minimal record holding only the movie id and type "web". The delete's return code
     * is dropped, so the outcome reaches the caller only through the handler message.
     */
    public void removeCollection(Handler handler, InfoListNode item) {
        PlayRecord record = new WebPlayRecord();
        List<PlayRecord> records = new ArrayList<PlayRecord>();
        record.setMovieId(item.getMovieid());
        record.setType("web");
        records.add(record);
        deleteCollections(handler, records);
    }

    /**
     * code is 0 with body set after HTTP 200, a positive HTTP status for other responses, or a
     * negative local code with a null body.
     */
    class HttpResult {
        public int code;
        public String body;

        public HttpResult() {

        }

        public HttpResult(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    /**
     * Sends a GET; a URL the HttpGet constructor rejects becomes -20005 without touching the
     * network.
     */
    private HttpResult decodeUrl(String queryUrl) {
        HttpResult httpResult = new HttpResult();
        try {
            HttpGet request = new HttpGet(queryUrl);
            httpResult = execute(request);
        } catch (IllegalArgumentException e) {
            httpResult.code = -20005;
        }
        return httpResult;
    }

    private HttpResult execute(HttpUriRequest request) {
        String rsp = null;

        int resultCode = 0;

        // The connectivity check runs first, so an offline device gets -20000 at once and no
        // client is created.
        if (!ToastUtil.isNetworkAvailable()) {
            resultCode = -20000;
        }
        if (resultCode != 0) {
            return new HttpResult(resultCode, null);
        }

        request.addHeader("Accept", "application/json");
        request.addHeader("Accept-Charset", "GBK,utf-8");
        request.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

        // A new client with 30-second connect and read timeouts is built for every request, so no
        // connection state is shared between calls.
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
        HttpClient httpClient = new DefaultHttpClient(httpParams);

        try {
            HttpResponse execute = httpClient.execute(request);
            int status = execute.getStatusLine().getStatusCode();
            // Only status 200 reads the body as UTF-8; any other status, for example 500, becomes
            // the result code with a null body, and a failed body read gives -12.
            if (status == HttpStatus.SC_OK) {
                try {
                    rsp = EntityUtils.toString(execute.getEntity(), HTTP.UTF_8);
                } catch (IOException e) {
                    resultCode = -12;
                }
            } else {
                resultCode = status;
            }

        } catch (ClientProtocolException e) {
            resultCode = -20001;
        } catch (UnknownHostException e) {
            resultCode = -20012;
        } catch (SocketException e) {
            resultCode = -20011;
        } catch (SocketTimeoutException e) {
            resultCode = -20002;
        } catch (IOException e) {
            resultCode = -20002;
        } catch (ParseException e) {
            resultCode = -20003;
        }

        // rsp stays null on every failure path, so body is non-null only when code is 0.
        HttpResult httpResult = new HttpResult(resultCode, rsp);

        return httpResult;
    }
}
