/*
 * Coordinates video-on-demand list, record, progress and play-URL requests for the current member.
 * Most public methods hand work to a cached thread pool that calls VodService, and VodService
 * reports back through the TaskQueryListener callbacks implemented here. Those callbacks update
 * shared state and post Messages to the caller's Handler or to observers. The cloud-space list is
 * built up in vodSpaceData and, on a first-page load, serialized to a per-member file whose path
 * switchMember sets. requestPlayUrl builds a signed query, parses the JSON reply into SD, HD and
 * full-HD URLs and turns the outcome into one numeric code for the stored play handler.
 */
package com.cyvolio.cloud.manager;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cyvolio.cloud.XlShareApplication;
import com.cyvolio.cloud.appinfo.DeviceInfo;
import com.cyvolio.cloud.manager.vod.TaskQueryListener;
import com.cyvolio.cloud.manager.data.VodOperateRecord;
import com.cyvolio.cloud.manager.data.VodPlayData;
import com.cyvolio.cloud.manager.data.VodPlayData.VodSpaceData;
import com.cyvolio.cloud.manager.data.VodPlayInfo;
import com.cyvolio.cloud.model.MemberInfo;
import com.cyvolio.cloud.player.PlaybackLauncher;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.cloud.service.DownloadEngine;
import com.cyvolio.cloud.service.VodService;
import com.cyvolio.cloud.taskinfo.DownloadTaskInfo;
import com.cyvolio.cloud.util.ApiResponse;
import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.Settings;
import com.cyvolio.cloud.util.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodPlayManager extends BaseManager implements TaskQueryListener{


	private ClassLogger log = new ClassLogger(VodPlayManager.class);

	private static VodPlayManager instance =null;

	private VodService vodService;
	private ExecutorService executor;
	private VodPlayData.VodSpaceData vodSpaceData;
	private List<DownloadTaskInfo> cachedList;

	/**
	 * Used by requestPlayUrl: for URLs on this CDN host only the slashes are replaced by the
	 * escaped form, and the rest of the URL is left as it is.
	 */
	private final String encodedSlash="%2F";
	private final String cdnHost ="pubnet.cdn.example";
	private final String slash="/";

	private List<VodOperateRecord> recordList = new ArrayList<VodOperateRecord>(1);
	private final int maxRecords = 5;

	/**
	 * Lists per type, held weakly; onListCached adds an entry on success and getCachedList reads
	 * it, so an entry can yield null once its list is collected.
	 */
	private HashMap<String, WeakReference<List<DownloadTaskInfo>>> pageCache = new HashMap<String, WeakReference<List<DownloadTaskInfo>>>();
	private HashMap<String, Integer> indexMap = new HashMap<String, Integer>();
	/**
	 * Set on the worker thread just before a list request and cleared in onVodListCallBack.
	 */
	private boolean requesting = false;

	/**
	 * onUrlCallBack writes gcid, cid and size into this item on success, so it must be set before
	 * such a callback arrives.
	 */
	private DownloadTaskInfo currentItem = null;
	private Handler mainHandler = null;
	private Handler listHandler = null;
	String save_path = null;
	int[] temp_array = new int[3];
	/**
	 * One-shot target for onUrlCallBack; it is cleared after one message is sent.
	 */
	private Handler urlHandler = null;
	String playName = "";
	/**
	 * startTime and retryCount feed the statistics sent by onUrlCallBack.
	 */
	long startTime = 0;
	int retryCount = 0;
	private Object lock = new Object();

	/**
	 * Builds the service with this object as its listener, starts the pool and binds mainHandler
	 * to the application's main looper.
	 */
	private VodPlayManager() {
		vodService = new VodService(this);
		executor = Executors.newCachedThreadPool();
		submitRequest(this);
		mainHandler = new Handler(XlShareApplication.instance.getMainLooper());
	}

	public static VodPlayManager getInstance() {
		if (instance == null) {
			instance = new VodPlayManager();
		}
		return instance;
	}
	
	public void switchMember(MemberInfo memberInfo) {
		// Each member gets its own cache file, e.g. userid 42 gives tempDirPath + "42_vodcache".
		// Dropping the in-memory data makes the next getVodSpaceData read that member's file.
		save_path = Settings.tempDirPath + memberInfo.userid +"_vodcache";
		vodService.setMemberInfo(memberInfo);
		
		if(vodSpaceData!=null){
			vodSpaceData.reset();
		}
		if(cachedList!=null){
			cachedList.clear();
			cachedList=null;
		}
		for (int i : temp_array) {
		}
		vodSpaceData=null;
		pageCache.clear();
	}
	public VodPlayData.VodSpaceData getVodSpaceData() {
		// Falls back to the disk copy; the result is still null when there is no path or no file,
		// or when the read fails.
		if (vodSpaceData == null) {
			vodSpaceData = loadVodSpaceFromDisk();
		}
		return vodSpaceData;
	}

	/**
	 * Replaces the file contents with the serialized object; it does nothing when save_path is
	 * empty, and errors are only printed.
	 */
	private void saveVodSpaceToDisk(VodSpaceData result_data) {
		log.logDebug("saveDiskVodSpaceObject and save_path="+save_path);
		if (!TextUtils.isEmpty(save_path)) {
			ObjectOutputStream oos = null;
			try {
				File file = new File(save_path);
				if(!file.exists()){
					file.createNewFile();
				}
				FileOutputStream fos = new FileOutputStream(file);
				oos= new ObjectOutputStream(fos);
				oos.writeObject(result_data);
				LogUtil.logDebug("VodPlayManager", "saveDiskVodSpaceObject res = " + result_data);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (oos != null) {
					try {
						oos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Returns null when the path is empty, the file is missing, or reading or casting fails.
	 */
	private VodSpaceData loadVodSpaceFromDisk() {
		log.logDebug("loadDiskVodSpaceObject and save_path="+save_path);
		VodSpaceData vod_space_data = null;
		if (!TextUtils.isEmpty(save_path)) {
			ObjectInputStream ois = null;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(save_path);
				ois = new ObjectInputStream(fis);
				vod_space_data = (VodSpaceData) ois.readObject();
				LogUtil.logDebug("VodPlayManager", "loadDiskVodSpaceObject res = "
						+ vod_space_data);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fis != null)
						fis.close();
					if (ois != null)
						ois.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return vod_space_data;
	}

	/**
	 * A null save_path makes the File constructor throw NullPointerException, which the catch
	 * absorbs.
	 */
	public void clearSavedVodSpaceObject() {
		try {
			File delete_file = new File(save_path);
			if (delete_file.exists()) {
				boolean ret = delete_file.delete();
				LogUtil.logDebug("VodPlayManager", "clearSavedVodSpaceObject ret = " + ret);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getResultMessage(int resultCode) {
		return UserManager.getInstance().buildCookieHeader(resultCode);
	}

	/**
	 * Null when the type was never cached or its list has been collected.
	 */
	public List<DownloadTaskInfo> getCachedList(String type) {
		WeakReference<List<DownloadTaskInfo>> ref = pageCache.get(type);
		List<DownloadTaskInfo> list=null;
		if(ref!=null){
			list= ref.get();	
		}
		return list;
	}

	/**
	 * Runs synchronously on the caller's thread, unlike the request methods.
	 */
	public String getPlayUrl(String gcid){
		return vodService.getPlayUrl(gcid);
	}
	
	public void requestList(final Settings.ListSource src, final Settings.DeleteMode mode, final List<DownloadTaskInfo> reportList, final Handler handler,final StatisticsReporter.ModuleId moduleId) {
		// -20100: no network
		if (ToastUtil.isNetworkAvailable() == false) {
			// Offline failures are reported at once on the calling thread instead of on the pool.
			onDeleteListCallBack(-20100, reportList, handler, moduleId);
			return;
		}
		
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				vodService.requestList(src, mode, reportList, handler, moduleId);
			}
		});
	}

	public void deleteRecord(final String type) {
		if (ToastUtil.isNetworkAvailable() == false) {
			// Offline, observers get a 1008 message with -20100 and a null list, and nothing is
			// cached.
			onListCached(-20100, null, type);
			return;
		}
		
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				vodService.deleteRecord(type);
			}
		});
	}
	
	/**
	 * Fire-and-forget on the pool; no callback is made here.
	 */
	public void reportProgress(final String gcid,final int currentTime,final int totalTime) {
		
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				vodService.reportProgress(gcid, currentTime, totalTime);
			}
		});
	}

	
	/**
	 * Synchronous call on the caller's thread.
	 */
	public int queryStatus(String t,int t2) {
		return vodService.queryStatus(t, t2);
	}
	
	/**
	 * Folder id 0 sends a "kongjian" result into the merged cloud-space list in onVodListCallBack.
	 */
	public void requestVod(int freshType, int listType, String tab_type,
			String request_type, int request_num,
			Handler handler) {
		requestVodInternal(freshType, listType, tab_type, request_type, request_num,
				0, handler);
	}
	
	public void commitOrCreate(int freshType, int listType, int request_num,
			long folder_id, Handler handler) {
		 // Folder 0 requests "yibo"/"commit" and any other folder "kongjian"/"create"; either way
		 // onVodListCallBack answers with what 1016.
		 if(folder_id == 0){
				requestVodInternal(freshType, listType, "yibo",
						"commit", request_num, folder_id, handler);
			}else{	
				  requestVodInternal(freshType, listType, "kongjian",
				  "create", request_num, folder_id, handler); 
			  }
	}

	
	@Override
	public void onVodListCallBack(int rtnCode, VodSpaceData vodPlayData,int request_num, String type,long folder_id, Handler handler) {
		
		// arg1 carries the result code and arg2 the request number. A type other than "kongjian"
		// or "yibo" still sends a message, with what 0 and no obj.
		LogUtil.logDebug("onReqVodPlayListCallBack",
				"onReqVodPlayListCallBack result_code = " + rtnCode
						+ "; client_fresh_type = " + request_num
						+ " ; type = " + type+" folder_id = "+folder_id);
		requesting = false;
		Message msg = Message.obtain();
		msg.arg1 = rtnCode;
		msg.arg2 = request_num;
		if ("kongjian".equals(type)) {
			if (folder_id == 0) {
				if (rtnCode == 0) {
					// The first result is copied into a new VodSpaceData rather than keeping the
					// callback's object.
					if (vodSpaceData == null) {
							try {
								vodSpaceData = new VodSpaceData(
										new ArrayList<>(), 0, 0,type);
								vodSpaceData.list.addAll(vodPlayData.list);
								vodSpaceData.record_num = vodPlayData.record_num;
								vodSpaceData.record_max=vodPlayData.record_max;
								LogUtil.logDebug(
										"onReqVodPlayListCallBack",
										"onReqVodPlayListCallBack data size:"
												+ vodSpaceData.list.size()+",total:"+vodSpaceData.record_num);
							} catch (Exception e) {
								e.printStackTrace();
							}
					} else {
						// Request number 0 is a fresh first page, so it replaces the list; any
						// other number appends a further page.
						if (request_num == 0) {
							vodSpaceData.list.clear();
						}
						vodSpaceData.list.addAll(vodPlayData.list);
						vodSpaceData.record_num = vodPlayData.record_num;
						vodSpaceData.record_max=vodPlayData.record_max;
						LogUtil.logDebug("onReqVodPlayListCallBack",
								"result_data size:" + vodPlayData.list.size()
										+ ",mVodSpaceData size:"
										+ vodSpaceData.list.size()+",total:"+vodSpaceData.record_num);
					}

					// keep the vod space on disk
					if(request_num==0){
						if (vodSpaceData != null && vodSpaceData.list != null) {
							// The write runs on the pool and reads the field when it runs, so it
							// saves whatever vodSpaceData holds at that moment.
							executor.execute(new Runnable() {
								
								@Override
								public void run() {
									saveVodSpaceToDisk(vodSpaceData);
								}
							});
						}
					}
				}
				msg.obj = vodPlayData;
				msg.what = 1000;
			} else {
				msg.obj = vodPlayData;
				msg.what = 1016;
			}
		} else if ("yibo".equals(type)) {
			msg.obj = vodPlayData;
			msg.what = 1016;
		}
		if (handler != null) {
			handler.sendMessage(msg);
		}

	}
	
	private void requestVodInternal(final int freshType, final int listType, final String tab_type,
			final String request_type, final int request_num, final long folderId,
			final Handler handler) {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				// The network check runs on the worker thread; offline, the callback gets -20100
				// with null data, and rtnCode being nonzero keeps the merge step away from that
				// null.
				if (ToastUtil.isNetworkConnected()) {
					requesting = true;
					vodService.requestVodList(freshType, listType, tab_type, request_type, null,
							null, request_num, folderId, handler);
				} else {
					onVodListCallBack(-20100, null,
							request_num, tab_type, folderId, handler);
				}
			}
		});
	}
	
	
	
	/**
	 * One-shot target for onPlayUrlCallBack; a second request before the first answers replaces
	 * it.
	 */
	private Handler playHandler = null;
	public void requestPlayUrl(Handler handler, final VodPlayInfo cpi, final int cloudSpaceType) {
		playHandler = handler;
		log.logDebug("req_get_vod_method getVodPlayUrl =" + cpi.originUrl);
		LogUtil.logDebug("get_method", "req_get_vod_method:" + cpi.originUrl);
		
		MemberInfo memberInfo = UserManager.getInstance().getMemberInfo() ;
		// Without a logged-in member the request fails with -10 on the caller's thread.
		if(memberInfo==null || memberInfo.userid==0) {
			onPlayUrlCallBack(-10, cpi);
			return;
		}
		final int version = DeviceInfo.getVersionCode(XlShareApplication.instance);
		LogUtil.logDebug("read key", "read ,version:" + version);
		if(version==0){
			onPlayUrlCallBack(12, cpi);
			return;
		}
		
		executor.execute(new Runnable() {

			@Override
			public void run() {
				// Replaces a null source URL on the caller's object so that the encoding steps
				// below get a string.
				if (cpi.originUrl == null) {
					cpi.originUrl = "empty";
				}
				String videoName;
				String encodedUrl;
				requestStartTime = System.currentTimeMillis();
				VodPlayManager.this.cloudSpaceType = cloudSpaceType;
				LogUtil.logDebug("getVodPlayUrl", "cpi="+cpi.toString());
				log.logDebug("VodPlay: 开始获取点播url");
				LogUtil.logDebug("vodplay", "VodPlay: 开始获取点播url");
				try {
					videoName = URLEncoder.encode(cpi.fileName, "UTF-8");
					LogUtil.logDebug("btindex", "btindex:"+PlaybackLauncher.lastPlayType);
					// With a last play index, e.g. 2, the decoded source URL gets "/2" appended
					// and is encoded again; otherwise the CDN or full URL encoding is used.
					if(PlaybackLauncher.lastPlayType>=0){
						String url=Uri.decode(cpi.originUrl)+"/"+ PlaybackLauncher.lastPlayType;
						encodedUrl = Uri.encode(url);
					}else{
						if (cpi.originUrl.contains(cdnHost)) {
							encodedUrl = (cpi.originUrl).replaceAll(slash, encodedSlash);
						} else {
							encodedUrl = URLEncoder.encode(cpi.originUrl, "UTF-8");
						}
					}
					
					
				} catch (UnsupportedEncodingException e1) {
					onPlayUrlCallBack(-20003, cpi);
					return;
				}
				
				// The member is read again on the worker thread; if it is now null, the else
				// branch at the end reports -10.
				MemberInfo memberInfo = UserManager.getInstance().getMemberInfo() ;
				if(memberInfo!=null) {
				long userid = memberInfo.userid ;
				// A zero user id is sent as 2.
				if (userid == 0)
					userid = 2;

				int vip_level = 0;
				if (memberInfo.isVip)
					vip_level = memberInfo.level;
				LogUtil.logDebug("download","download info:"+userid+","+cpi.gcid+","+Settings.productId+","+version);
				// ck includes the session id and goes into the query; key uses an empty session
				// and is appended to each returned play URL. Both are lowercased, and if either is
				// null the request fails with 211.
				String ck = DownloadEngine.getCheckKey(userid, memberInfo.session_id, cpi.gcid, Settings.productId, version);
				String key = DownloadEngine.getCheckKey(userid, "", cpi.gcid, Settings.productId, version);
				LogUtil.logDebug("md5", "md5 check keys ready");
				if (ck == null || key == null)  {
					onPlayUrlCallBack(211, cpi);
					return;
				}
				ck = ck.toLowerCase();
				key = key.toLowerCase();
				String url = "http://vod-api.example/" +
				"tv_req_get_method_vod?url=" + encodedUrl + "&gcid="+cpi.gcid + "&cid=" + cpi.cid + "&filesize=" + cpi.fileSize + "&from=tvYunBo&platform=0&userid="
								+ userid + "&vip=" + vip_level + "&ver=" + version + "&video_name=" + videoName + "&ck=" + ck +"&product="+Settings.productId+"&sessionid="+memberInfo.session_id;;
				
				LogUtil.logDebug("url", "vod url requested, gcid:"+cpi.gcid);
				ApiResponse res = vodService.queryUrl(url);
				LogUtil.logDebug("vod", "vod resultcode:"+res.code);
				
				// Codes 0 to 100 with a JSON body count as a reply; any other code goes back with
				// the caller's original info object.
				if(res.code>=0 && res.code<=100 && res.data!=null){
					// A new info object gets the identifying fields, and the parsed URLs are added
					// to it, so a failure path returns the original object.
					VodPlayInfo result_cpi = new VodPlayInfo();
					result_cpi.gcid = cpi.gcid;
					result_cpi.cid = cpi.cid;
					result_cpi.fileSize = cpi.fileSize;
					result_cpi.fileName = cpi.fileName;
					result_cpi.originUrl = cpi.originUrl;
					int ret = -1;
					int status = -1;
					int permission=-1;
					try {
						LogUtil.logDebug("resp", "" + res);
						JSONObject data = res.data;
						ret = data.getInt("ret");
						status = data.getInt("status");
						JSONArray jsonarray = data.getJSONArray("vodinfo_list");
						permission = data.getJSONObject("vod_permit").getInt(
								"ret");

						// ret 0 parses the URL list, ret 11 reports the mapped permission code,
						// and any other ret gives 100+ret, e.g. 3 gives 103.
						if(ret==0){
							for (int i = 0; i < jsonarray.length(); i++) {
								JSONObject obj = jsonarray.getJSONObject(i);
								int spec_id = obj.getInt("spec_id");
								int fpflag = obj.getInt("fpflag");
								boolean hasSubTitle;
								if (obj.getInt("has_subtitle") == 1)
									hasSubTitle = true;
								else
									hasSubTitle = false;

								String vod_url = URLDecoder.decode(obj.getString("vod_url_dt17"), "UTF-8");

								LogUtil.logDebug("xxx", "spec_id:"+spec_id + ",vod_url:" + vod_url);
								vod_url = vod_url + "&ui=0&ck=" + key;

								LogUtil.logDebug("vod url","点播连接url：spec_id " + spec_id);
								// These three spec_id values fill the SD, HD and full-HD slots;
								// any other spec_id is skipped.
								if (spec_id == 225536) {
									result_cpi.sdUrl = vod_url;
									result_cpi.sdHasSubtitle = hasSubTitle;
									result_cpi.sdFpFlag = vod_url != ""
											&& fpflag == 1;
								} else if (spec_id == 282880) {
									result_cpi.hdUrl = vod_url;
									result_cpi.hdHasSubtitle = hasSubTitle;
									result_cpi.hdFpFlag = vod_url != ""
											&& fpflag == 1;
								} else if (spec_id == 356608) {
									result_cpi.fullHdUrl = vod_url;
									result_cpi.fullHdHasSubtitle = hasSubTitle;
									result_cpi.fullHdFpFlag = vod_url != ""
											&& fpflag == 1;
								}
							}
						}else if(ret==11){
							onPlayUrlCallBack(mapPermission(permission), cpi);
							return;
						}else{
							onPlayUrlCallBack(100+ret, cpi);
							return;
						}

					} catch (JSONException e) {
						// ret holds whatever was parsed before the error: a missing "ret" gives
						// 100 + -1 = 99, and a missing list after ret 0 gives 100.
						e.printStackTrace();
						onPlayUrlCallBack(100+ret, cpi);
						return;
					} catch (UnsupportedEncodingException e) {
						// After a decode failure, the permission and status checks below still
						// choose the code.
						ret = -20004;
					}
					
					LogUtil.logDebug("vod", "ret:" + ret + ",permission:" + permission + ",status:" + status);
					int code = mapPermission(permission);

					LogUtil.logDebug("fuck", "permission:" + code);
					// The permission codes listed here allow play: status 0 gives 0 and any other
					// status gives 13. For example permission 1 maps to 201 and plays, while
					// permission 2 maps to 202 and is sent as an error.
					if (code == 0 || code == 201 ||
							code == 205 || code == 206 ||
							code == 208 || code == 207 ||
							code == 209) {

						if (status == 0) {
							LogUtil.logDebug("xx", "normal play");
							onPlayUrlCallBack(0,result_cpi);
						} else {
							onPlayUrlCallBack(13,result_cpi);
						}
					} else {
						onPlayUrlCallBack(code,result_cpi);
					}
					
				}else{
					onPlayUrlCallBack(res.code,cpi);
				}
				}
				else
					onPlayUrlCallBack(-10, cpi);
			}
			
			
		});

	}
	
	@Override
	public void onProgressChanged(int rtnCode, int mProgress) {
	}

	@Override
	public void onStateChanged(int result_code) {
	}
	
	public void setListHandler(Handler handler) {
		this.listHandler = handler;
	}
	
	/**
	 * The list handler gets only the code, and only when a primary handler exists; moduleId must
	 * not be null because its value is read.
	 */
	@Override
	public void onDeleteListCallBack(int rtnCode, final List<DownloadTaskInfo> reportList, Handler handler,StatisticsReporter.ModuleId moduleId) {
		LogUtil.logDebug(tag, "onReqDeleteListCallBack HANDLER:" + handler + ",rtn:" + rtnCode);

		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = 1007;
			msg.arg1 = rtnCode;
			msg.arg2 = moduleId.getValue();
			msg.obj = reportList;
			handler.sendMessage(msg);
			if (listHandler != null) {
				msg = listHandler.obtainMessage();
				msg.what = 1007;
				msg.arg1 = rtnCode;
				listHandler.sendMessage(msg);
			}
		}
	}


	/**
	 * Only successful lists are cached, weakly and by type; observers get 1008 in either case.
	 */
	@Override
	public void onListCached(int rtnCode,final List<DownloadTaskInfo> infoList, String type) {
		Message msg = Message.obtain();
		msg.what = 1008;
		msg.arg1 = rtnCode;
		if(rtnCode == 0){
			WeakReference ref = new WeakReference(infoList);
			pageCache.put(type, ref);
		}
		msg.obj = infoList;
		notifyObservers(msg);
	}


	public void onPlayUrlCallBack(int errorCode,VodPlayInfo cpi) {
		LogUtil.logDebug("VodPlay", "VodPlay: 获取点播url回调 result_code="
				+ errorCode+",object:"+cpi.toString());
		int fileType = 0;
		// File type is a bit mask: SD (main or backup) 1, HD 2, full-HD 4, so SD plus full-HD
		// gives 5; any failure gives 0.
		if (errorCode== 0) {
			if ((cpi.sdUrl != null && !"".equals(cpi.sdUrl)) || (cpi.sdBackupUrl != null && !"".equals(cpi.sdBackupUrl)))
				fileType += 1;
			if (cpi.hdUrl != null && !"".equals(cpi.hdUrl))
				fileType += 2;
			if (cpi.fullHdUrl != null && !"".equals(cpi.fullHdUrl))
				fileType += 4;
		}
		
		// The cost is measured from requestStartTime, which the worker sets when it starts a play
		// request.
		long cost = System.currentTimeMillis() - requestStartTime;
		StatisticsReporter.getInstance().reportVodPlay(errorCode,cpi.sourceInfo, cpi.cid, cpi.gcid, cpi.fileSize, cpi.fileName,fileType,cost,cpi.referInfo,cloudSpaceType,1);
		if (playHandler != null) {
			Message msg = playHandler.obtainMessage();
			msg.what = 1011;
			msg.arg1 = errorCode;
			msg.obj = cpi;
			msg.sendToTarget();
			// Clearing the handler means each request gets at most one 1011 message.
			playHandler = null;
		}
		
	}
	@Override
	public void onUrlCallBack(int errorCode,String gcid,String cid,String targetFileName,long filesize) {
		long cost = System.currentTimeMillis() - startTime;
		Message msg = Message.obtain();
		msg.what = 1014;
		int ret = errorCode;
		// a success code with all-zero gcid and cid and no file size counts as a failed lookup
		if (errorCode == 0){	
			// Otherwise msg.obj stays null, so a receiver gets an item only on a real success.
			if(gcid.contains("0000000000") && cid.contains("0000000000") && filesize == 0){
				ret = 10;
			}else{
				// 成功时赋值
				currentItem.gcid=gcid;
				currentItem.cid=cid;
				currentItem.fileSize = filesize;

				msg.obj = currentItem;
			}
		}
		msg.arg1 = ret;
		if(urlHandler != null){
			urlHandler.sendMessage(msg);
			urlHandler = null;
		}
		// Statistics are sent even when no handler is waiting.
		StatisticsReporter.getInstance().reportUrlQuery(ret, playName, retryCount, cost);
	}
	/**
	 * Starts as the CloudSpace module value; each play request overwrites it, and it is passed to
	 * the play statistics.
	 */
	int cloudSpaceType = StatisticsReporter.ModuleId.CloudSpace.getValue();
	
	/**
	 * Turns the server's permit value into a result code: 2 and 5 give 202, 10 and 11 give 209,
	 * and anything unlisted, including the -1 used when no permit was parsed, gives 210.
	 */
	public int mapPermission(int permission) {

		int errorCode;
		switch (permission) {
		case 0:
			errorCode = 0;
			break;
		case 1:
			errorCode = 201;
			break;
		case 2:
		case 5:
			errorCode = 202;
			break;
		case 3:
			errorCode = 204;
			break;
		case 4:
			errorCode = 203;
			break;
		case 6:
			errorCode = 205;
			break;
		case 7:
			errorCode = 206;
			break;
		case 8:
			errorCode = 207;
			break;
		case 9:
			errorCode = 208;
			break;

		case 10:
		case 11:
			errorCode = 209;
			break;
		default:
			errorCode = 210;
			break;
		}

		return errorCode;
	}

	/**
	 * Set when a worker starts a play request.
	 */
	long requestStartTime = 0;
}
