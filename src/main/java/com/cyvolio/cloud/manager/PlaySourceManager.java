/*
 * Loads the play sources and resolved play addresses for a title through CloudDataRepository and
 * reports them to a caller's Handler. Each instance runs its own HandlerThread and passes
 * workHandler as the reply target; the callback below handles the replies on that thread and sends
 * what 5005 (source list) or 5006 (play address) to callbackHandler. The static source-to-index
 * and source-to-image maps are shared by all instances, are filled from the category reply and
 * decide the order of sourceList. Each request call replaces callbackHandler, so the last caller
 * receives the next reply.
 */
package com.cyvolio.cloud.manager;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.cyvolio.cloud.XlShareApplication;
import com.cyvolio.cloud.model.CrackVodUrl;
import com.cyvolio.cloud.model.PlayInfoItem;
import com.cyvolio.cloud.model.PlayLink;
import com.cyvolio.cloud.model.PlaySourceList;
import com.cyvolio.cloud.model.PlaySourceListSources;
import com.cyvolio.cloud.model.SourceCategory;
import com.cyvolio.cloud.model.SourceCategoryNode;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.PrefsHelper;
import com.cyvolio.tvcloud.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PlaySourceManager {
	/**
	 * Source key to category index. The index picks the slot, and so the position, of that source
	 * in sourceList.
	 */
	public static HashMap<String, Integer> sourceIndexMap = new HashMap<String, Integer>();
	public static HashMap<String, String> sourceImgMap = new HashMap<String, String>();
	public static HashMap<String, Integer> defaultIconMap = new HashMap<String,Integer>();
	private static CloudDataRepository playEngine;
	public static PrefsHelper cacheManager;
	public Map<String,String> headers;
	public ArrayList<PlaySourceListSources> sourceList;
	public PlaySourceListSources vodSource;
	public Handler callbackHandler;
	
	public ArrayList<PlayInfoItem> playInfoList;
	
	public Handler workHandler; 
	public HandlerThread workThread;
	private String defaultSource = "kankan";
	public boolean sourceLoaded = false;
	
	public PlaySourceManager() {
		initWorker();
		initDefaultIcons();
	}
	
	/**
	 * Drops the result when no caller Handler has been set yet.
	 */
	private void sendResultMessage(int what, int arg1, int arg2){
		if(this.callbackHandler != null){
			Message msg = this.callbackHandler.obtainMessage();
			msg.what = what;
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			msg.sendToTarget();
		}
	}
	
    /**
     * Replaces both maps with the given nodes. A key repeated among the nodes keeps its last index
     * and image.
     */
    public static void updateSourceIndex(ArrayList<SourceCategoryNode> nodes){
		sourceIndexMap.clear();
		sourceImgMap.clear();
		for (int i=0;i<nodes.size();i++){
			SourceCategoryNode source = nodes.get(i);
			sourceIndexMap.put(source.source, source.index);
			sourceImgMap.put(source.source, source.img_url);
			LogUtil.logDebug("source", "source:"+source.source + ",img:" + source.img_url + ",index:"+source.index);
		}
	}
    
	private void initWorker(){
		if(playEngine == null){
			playEngine = CloudDataRepository.getInstance();
		}
		if(cacheManager == null){
			cacheManager = PrefsHelper.from(XlShareApplication.instance);
		}
		workThread = new HandlerThread("dataProcess");
		workThread.start();
		workHandler = new Handler(workThread.getLooper(),callback);
		// Categories are requested only while either map is empty, and the reply comes back to the
		// callback on workHandler.
		if (sourceIndexMap.size() == 0 || sourceImgMap.size() == 0 ){
	    	playEngine.requestSourceCategory(workHandler);
		}
	}
	private Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
        	switch (msg.what) {
        	case 18800229: // 播放源分类结果
        		Bundle resultBundle = msg.getData();
        		// An arg1 of 0 marks a successful reply; any other value leaves the maps
        		// unchanged.
        		if (resultBundle != null && msg.arg1 == 0){
        			SourceCategory list = (SourceCategory)resultBundle.getParcelable(SourceCategory.class.getName());
        			LogUtil.logDebug("source", "size:"+list.sources.size());
        			updateSourceIndex(list.sources);
        		}
    			break;
        	case 18800219: // 播放源列表结果
        		sourceLoaded = true;
        		Bundle resultSourceBundle = msg.getData();
        		if (resultSourceBundle != null && msg.arg1 == 0){
	        		PlaySourceList list = (PlaySourceList)resultSourceBundle.getParcelable(PlaySourceList.class.getName());
	        		if (list.rtn == 0 && list.sources.size() != 0){
	        			LogUtil.logDebug("source", "11111111111111");
	        			// Sources are placed into slots by their category index, and slots are
	        			// read back in index order. Any index of 20 or more, and any source not in
	        			// the category list, goes to the next free slot from vodIndex on.
	        			PlaySourceListSources[] sources = new PlaySourceListSources[Math.max(20, sourceIndexMap.size() + 1) + list.sources.size()];
	        			int defaultIndex = 0;
	        			// 未在分类中的源从该位置起依次存放
	        			int vodIndex = sourceIndexMap.size() + 1;
	        			if (sourceList == null){
	        				sourceList = new ArrayList<PlaySourceListSources>();
	        			}
	        			else {
	        				sourceList.clear();
	        			}
	        			for (int i=0;i<list.sources.size();i++){
	        				PlaySourceListSources source = list.sources.get(i);
	        				// The default source is placed only when its category index is below
	        				// 20. When two such entries share a slot, the one whose hd string has
	        				// the smaller byte at position 3 wins, so hd needs at least 4 bytes.
	        				if (source.source.equals("kankan")){
	        					Integer index = sourceIndexMap.get(source.source);
	        					if (index !=null){
	        						if (index < 20){
		        						if (sources[index] == null){
		        							sources[index] = source;
		        						}
		        						else if (source.hd.getBytes()[3] < sources[index].hd.getBytes()[3]){
		        							sources[index] = source;
		        						}
	        						}
		        				}
	        				}
	        				else if (source.source.equals("vod")){	
		        				// The vod entry is kept in vodSource rather than placed in a slot.
		        				vodSource = source;
	        				}
	        				else {
	        					Integer index = sourceIndexMap.get(source.source);
	        					if (index != null){
	        						if (index < 20)
	        							sources[index] = source;
	        						else {
	        							sources[vodIndex] = source;
	        							vodIndex = vodIndex + 1;
	        						}
	        					}
	        					else{
		        					sources[vodIndex] = source;
		        					vodIndex = vodIndex + 1;
	        					}
	        				}
	        			}
	        			if (sources.length <= 0){
	        				sources[vodIndex] = vodSource;
	        			}
	        			// Compacts the slots in index order, skipping empty ones. defaultIndex
	        			// becomes the sourceList position of the entry matching defaultSource, or
	        			// stays 0 if none matches. For example, slots 2 and 5 filled with
	        			// defaultSource in slot 5 give defaultIndex 1.
	        			for (int i=0;i<sources.length;i++){
		        			if (sources[i] != null){
		        				if (sources[i].source.equals(defaultSource)){
		        					defaultIndex = sourceList.size();
		        				}
		        				sourceList.add(sources[i]);
		        				LogUtil.logDebug("source", "source:["+ sources[i].source + ","+sources[i].source_name+","+sources[i].referr+",index:"+defaultIndex+"]");
		        			}
	        			}
	        			LogUtil.logDebug("source", "22222222222222222");
	        			// arg1 is 1 for an empty list and 0 otherwise; arg2 carries defaultIndex
	        			// either way.
	        			if (sourceList.size() == 0){
	        				sendResultMessage(5005, 1, defaultIndex);
	        			}
	        			else {
	        				sendResultMessage(5005, 0, defaultIndex);
	        			}
	        			}	
	        		else {
        				// A nonzero rtn or an empty source list reports failure with arg2 set to
        				// 0.
        				sendResultMessage(5005, 1, 0);
        			}
	        		}
        		else {
    				sendResultMessage(5005, 1, 0);
    			}
	        	break;
        	case 18800223:{ // 播放地址解析结果
        		Bundle result = msg.getData();
        		// The sequence and source are echoed back in arg2 and obj, so the caller can match
        		// the reply to the request it made.
        		Integer index = result.getInt("sequence");
        		String clickSource = result.getString("source");
        		if (result != null && msg.arg1 == 0){
        			CrackVodUrl crack = (CrackVodUrl)result.getParcelable(CrackVodUrl.class.getName());
        			if (crack.rtn == 0 && crack.playinfo.size() != 0){
        				LogUtil.logDebug("seq", "crackManager sequence:"+index+",source:"+clickSource);
        				playInfoList = crack.playinfo;
        				headers = crack.headers;
        				if (callbackHandler != null){
        					Message resultMsg = callbackHandler.obtainMessage();
	        				resultMsg.what = 5006;
	        				resultMsg.arg1 = 0;
	        				resultMsg.arg2 = index;
	        				resultMsg.obj = clickSource;
	        				resultMsg.sendToTarget();
        				}
        			}
        			else {
        				LogUtil.logDebug("fail", "xxxxxxxxxxx"+msg.arg1+",rtn:"+crack.rtn+",size:"+crack.playinfo.size());
        				Message resultMsg = callbackHandler.obtainMessage();
        				resultMsg.what = 5006;
        				// An empty playinfo reports -1, otherwise the reply's rtn. So rtn 0 with
        				// no play entries gives -1, while rtn 7 gives 7.
        				resultMsg.arg1 = crack.playinfo.size() == 0?-1:crack.rtn;
        				resultMsg.arg2 = index;
        				resultMsg.obj = clickSource;
        				resultMsg.sendToTarget();
        			}
        		}
        		else {
        			LogUtil.logDebug("fail", "xxxxxxxxxxxxxxxx"+msg.arg1);
        			Message resultMsg = callbackHandler.obtainMessage();
        			resultMsg.what = 5006;
    				// A reply whose arg1 is not 0 is reported with arg1 set to 1.
    				resultMsg.arg1 = 1;
    				resultMsg.arg2 = index;
    				resultMsg.obj = clickSource;
    				resultMsg.sendToTarget();
        		}
        		break;
        	}
        	}
        	return true;
        }
    };
	
    public void initDefaultIcons(){
		// The map is static, so the first instance fills the icon ids once for the whole process.
		if (defaultIconMap.size() == 0){
			defaultIconMap.put("kankan", R.drawable.kankan);
			defaultIconMap.put("youku.com", R.drawable.youku);
			defaultIconMap.put("letv.com", R.drawable.letv);
			defaultIconMap.put("qq.com", R.drawable.qq);
			defaultIconMap.put("iqiyi.com", R.drawable.iqiyi);
			defaultIconMap.put("sohu.com", R.drawable.sohu);
			defaultIconMap.put("wasu.cn", R.drawable.wasu);
			defaultIconMap.put("pps.tv", R.drawable.pps);
			defaultIconMap.put("cntv.cn", R.drawable.cntv);
			defaultIconMap.put("pptv.com", R.drawable.pptv);
			defaultIconMap.put("funshion.com", R.drawable.funshion);
			defaultIconMap.put("56.com", R.drawable.i56);
			defaultIconMap.put("vod", R.drawable.yunbo);
		}
	}
	
	public void requestPlaySource(Handler caller, String url, String movieId, String source){
		// The reply is handled on workHandler and reported to this caller as what 5005, with arg2
		// holding the position of the requested source.
		callbackHandler = caller;
		defaultSource = source;
		playEngine.requestPlaySourceList(workHandler, url,movieId);
	}
	
	/*
	 * 请求解析播放地址
	 */
	public void requestCrack(Handler callback, String playId, String url, String title, Integer seq, String source){
		callbackHandler = callback;
		LogUtil.logDebug("crack", "manager url:"+url);
		// The reply is reported to callbackHandler as what 5006, carrying seq and source.
		playEngine.requestCrackVodUrl(workHandler, playId, url, null, seq,source);
	}
	
	public void sendPlayRecord(String url, int definition, ArrayList<PlayLink> links){
		if (url != null && !url.equals("")){
			playEngine.reportCrackUrl(url, definition, links);
		}
	}
	
	/**
	 * The key is name plus "_source", prefixed with the user id and an underscore when a user id
	 * is set, so name "abc" and user 42 give "42_abc_source". A key that was never set returns the
	 * built-in default source.
	 */
	public String getCachedSource(String name){
		name = name+"_source";
		long userId = UserManager.getInstance().getUserId();
		if (userId != 0){
			name = userId+"_"+name;
		}
		return cacheManager.getString(name, "kankan");
	}
	
	public void setCachedSource(String name,String source){
		// Builds the same key as getCachedSource, so a value stored here is read back there for
		// the same user.
		name = name+"_source";
		long userId = UserManager.getInstance().getUserId();
		if (userId != 0){
			name = userId+"_"+name;
		}
		cacheManager.putString(name, source);
	}
	
	/**
	 * Returns the first category key that contains the lowercased input, for example "ABC"
	 * matching "abc.tv". The keys themselves are not lowercased, and when several match, the pick
	 * follows HashMap order. The two special keys and an unmatched input come back unchanged.
	 */
	public String normalizeSource(String source){
		if ( source.equals("kankan") || source.equals("vod")){
			return source;
		}
		if (sourceIndexMap == null || sourceIndexMap.size() <=0)
			return source;
		Iterator<String> it = sourceIndexMap.keySet().iterator();
		String lowerSource = source.toLowerCase();
		while(it.hasNext()){
			String sr = it.next();
			if (sr.contains(lowerSource)) {
				return sr;
			}
		}
		return source;
	}
	
}
