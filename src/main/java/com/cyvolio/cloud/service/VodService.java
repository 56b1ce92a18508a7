/*
 * Builds each request as HOST plus a path plus the user query, runs it through queryUrl on the
 * calling thread, and hands the code and the parsed result to the listener given at construction.
 * queryUrl folds network, HTTP and JSON failures into one code, so callers check for code 0 before
 * touching data. Item lists from the list and BT requests both go through parseList, which packs
 * server fields into DownloadTaskInfo slots as its comment describes. memberInfo starts empty
 * until setMemberInfo replaces it, and every query reads it.
 */
package com.cyvolio.cloud.service;

import android.os.Handler;

import com.cyvolio.cloud.manager.data.VodPlayData.VodSpaceData;
import com.cyvolio.cloud.manager.vod.TaskQueryListener;
import com.cyvolio.cloud.model.MemberInfo;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.cloud.taskinfo.DownloadTaskInfo;
import com.cyvolio.cloud.util.ApiResponse;
import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.util.Settings;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云空间点播服务：点播列表、删除记录、BT子文件列表、播放进度和点播地址的请求。
 * 每个方法在调用线程上阻塞执行，结果交给 TaskQueryListener。应答都是 {"resp":{"ret":0,...}}。
 */
public class VodService {
	private static final String HOST = "http://vod-api.example/";

	private ClassLogger log = new ClassLogger(VodService.class);
	private TaskQueryListener listener;
	private MemberInfo memberInfo = new MemberInfo();

	public VodService(TaskQueryListener listener) {
		this.listener = listener;
	}

	public void setMemberInfo(MemberInfo memberInfo) {
		this.memberInfo = memberInfo;
	}

	/**
	 * The hash that the cloud keeps play positions under for this url.
	 */
	public String getPlayUrl(String url) {
		return DownloadEngine.getInstance().getUrlHashByUrl(url, 0);
	}

	/**
	 * One page of a list: count items from offset of the list type ("kongjian" the space,
	 * "yibo" the played list), inside folderId when it is not 0. filter and order are sent only
	 * when given.
	 */
	public void requestVodList(int count, int offset, String type, String request, String filter, String order,
			int requestNum, long folderId, Handler handler) {
		// type and request go in unencoded; filter and order are encoded and left out when null.
		ApiResponse res = queryUrl(HOST + "vod_list?" + userQuery() + "&type=" + type + "&req=" + request + "&offset="
				+ offset + "&num=" + count + "&folder_id=" + folderId + (filter == null ? "" : "&filter=" + encode(filter))
				+ (order == null ? "" : "&order=" + encode(order)));
		VodSpaceData data = null;
		// Code 0 can only come from the answer's ret, so data is non-null here.
		if (res.code == 0) {
			data = new VodSpaceData(parseList(res.data, type), res.data.optInt("record_num"), res.data.optInt("record_max"), type);
		}
		// requestNum, type and folderId are passed back unchanged, and data stays null on any
		// failure.
		listener.onVodListCallBack(res.code, data, requestNum, type, folderId, handler);
	}

	/**
	 * Deletes the given records from the source list: by url hash, or whole folders by folder id.
	 */
	public void requestList(Settings.ListSource source, Settings.DeleteMode mode, List<DownloadTaskInfo> list, Handler handler,
			StatisticsReporter.ModuleId moduleId) {
		StringBuilder ids = new StringBuilder();
		for (DownloadTaskInfo info : list) {
			if (ids.length() > 0) {
				ids.append(',');
			}
			// Folders are named by the id that parseList stored in lastModified, other records by
			// urlHash; two hashes a and b become a,b, sent as a%2Cb.
			ids.append(mode == Settings.DeleteMode.DELETE_FOLDER ? String.valueOf(info.lastModified) : info.urlHash);
		}
		ApiResponse res = queryUrl(HOST + "vod_list/delete?" + userQuery() + "&source=" + source + "&mode=" + mode + "&ids="
				+ encode(ids.toString()));
		// The listener gets the list that was sent, whatever the code.
		listener.onDeleteListCallBack(res.code, list, handler, moduleId);
	}

	/**
	 * Fetches the files of the BT task with this info hash; the list is cached under the hash.
	 */
	public void deleteRecord(String infoHash) {
		ApiResponse res = queryUrl(HOST + "vod_list/bt?" + userQuery() + "&infohash=" + encode(infoHash));
		// The info hash is passed as parseList's type, so each file's extra holds the hash.
		listener.onListCached(res.code, res.code == 0 ? parseList(res.data, infoHash) : null, infoHash);
	}

	public void reportProgress(String urlHash, int index, int position) {
		ApiResponse res = queryUrl(HOST + "vod_pos/report?" + userQuery() + "&url_hash=" + encode(urlHash) + "&index=" + index
				+ "&pos=" + position);
		// The listener is told the position that was sent, not one read from the answer.
		listener.onProgressChanged(res.code, position);
	}

	/**
	 * The last play position in seconds, or 0 when there is none or the query fails.
	 */
	public int queryStatus(String urlHash, int index) {
		ApiResponse res = queryUrl(HOST + "vod_pos/query?" + userQuery() + "&url_hash=" + encode(urlHash) + "&index=" + index);
		return res.code == 0 ? res.data.optInt("pos") : 0;
	}

	/**
	 * code is the "ret" of the answer, the HTTP status when it is not 200, or a negative code
	 * when the request or the JSON fails; data is the "resp" object.
	 */
	public ApiResponse queryUrl(String url) {
		int code = -20002;
		JSONObject data = null;
		log.logDebug("query:" + url);
		try {
			BasicHttpParams params = new BasicHttpParams();
			// Connecting and each socket read both give up after 20 seconds, and the resulting
			// IOException becomes -12.
			HttpConnectionParams.setConnectionTimeout(params, 20000);
			HttpConnectionParams.setSoTimeout(params, 20000);
			HttpResponse response = new DefaultHttpClient(params).execute(new HttpGet(url));
			code = response.getStatusLine().getStatusCode();
			// Any other status, e.g. 404, is returned as the code with data null.
			if (code == 200) {
				// data is set before ret is read, so an answer whose resp lacks ret gives -20006
				// with data still holding resp.
				data = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8")).getJSONObject("resp");
				code = data.getInt("ret");
			}
		} catch (IOException e) {
			code = -12;
		} catch (JSONException e) {
			code = -20006;
		}
		return new ApiResponse(code, data);
	}

	private String userQuery() {
		// userid goes in as it is; only the session id is encoded.
		return "userid=" + memberInfo.userid + "&sessionid=" + encode(memberInfo.session_id);
	}

	private String encode(String value) {
		try {
			// URLEncoder writes a space as +, so "a b" becomes a+b, and null is sent as an empty
			// value.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Items of "list". A BT task is marked in paused with its info hash in thumbUrl, a folder has
	 * sourceType 2 and its id in lastModified, and referer holds the time "yyyy-MM-dd HH:mm:ss".
	 */
	private List<DownloadTaskInfo> parseList(JSONObject data, String type) {
		List<DownloadTaskInfo> list = new ArrayList<DownloadTaskInfo>();
		JSONArray items = data.optJSONArray("list");
		// A missing list gives an empty result rather than an error.
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			DownloadTaskInfo info = new DownloadTaskInfo(item.optString("url"), item.optString("file_name"));
			// Falls back to the url already in info when src_url is absent.
			info.srcUrl = item.optString("src_url", info.url);
			info.gcid = item.optString("gcid");
			info.cid = item.optString("cid");
			info.fileSize = item.optLong("file_size");
			info.urlHash = item.optString("url_hash");
			// Only is_bt exactly 1 counts; a missing key reads 0 and gives false.
			info.paused = item.optInt("is_bt") == 1;
			info.thumbUrl = item.optString("infohash");
			info.sourceType = item.optInt("type");
			info.lastModified = item.optLong("folder_id");
			info.referer = item.optString("create_time");
			// extra records which list or BT task the item came from.
			info.extra = type;
			list.add(info);
		}
		return list;
	}
}
