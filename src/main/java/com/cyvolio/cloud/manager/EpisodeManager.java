/*
 * Keeps a playlist of MovieDetail entries and, for the current entry, fetches playable stream
 * addresses from a remote service, then posts each outcome to a Handler the caller passes in.
 * next() or nextWithResult() chooses the entry and starts one of three paths on a shared
 * three-thread pool: requestVodUrl in the yunBo module, requestEpisodeUrl otherwise, or for kanKan
 * a mapping request whose reply on messageHandler leads on to requestEpisodeUrl. Every request
 * makes a fresh AES key from the peer id and wraps it with RSA. It sends an AES-encrypted, Base64
 * form body, and executeRequest decrypts the reply with that same key. Parsed addresses fill
 * vodUrls and a result message goes to replyHandler. loadEpisodes asks for the episode list, and
 * the reply rebuilds movieList around the entry that is playing.
 */
package com.cyvolio.cloud.manager;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.cyvolio.cloud.BasePlayActivity;
import com.cyvolio.cloud.database.HistoryDao;
import com.cyvolio.cloud.model.AppConfig;
import com.cyvolio.cloud.model.InfoList;
import com.cyvolio.cloud.model.InfoListNode;
import com.cyvolio.cloud.model.InfoListRequesNode;
import com.cyvolio.cloud.model.KanKanMapping;
import com.cyvolio.cloud.model.MemberInfo;
import com.cyvolio.cloud.model.PlayingHistoryList;
import com.cyvolio.cloud.model.Sublist;
import com.cyvolio.cloud.model.SublistRes;
import com.cyvolio.cloud.player.MovieDetail;
import com.cyvolio.cloud.player.PlaybackLauncher;
import com.cyvolio.cloud.player.StreamInfo;
import com.cyvolio.cloud.player.StringPair;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.cloud.util.AesKeyUtil;
import com.cyvolio.cloud.util.ApiResponse;
import com.cyvolio.cloud.util.HexUtil;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.RsaUtil;
import com.cyvolio.cloud.util.Settings;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.utils.NativeTools;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances share the static pool, managers and RSA keys. Per-instance state (index, currentMovie,
 * aesKey, vodUrls, replyHandler) is written both by pool threads and by messageHandler.
 */
public class EpisodeManager {
	public static final String TAG = EpisodeManager.class.getName();
	
	/**
	 * Created by the first constructor that finds it null, with three threads, and reused by every
	 * later instance.
	 */
	private static ExecutorService executor;	
	/**
	 * Addresses from the latest successful reply. requestVodUrl, handleVodResponse and the
	 * app-config reply clear and refill it. Its size also sets urlnum in the statistics reports.
	 */
	private ArrayList<StreamInfo> vodUrls;
	/**
	 * Singleton that serves the sublist, info-list, mapping and app-config requests. All of them
	 * answer on messageHandler.
	 */
	private static CloudDataRepository vodManager = null;;
	private static UserManager loginManager;
	/**
	 * Both are reloaded from NativeTools by loadKeys on every construction. rsaKey wraps the AES
	 * key in requestEpisodeUrl and vodRsaKey wraps it in requestVodUrl.
	 */
	private static String rsaKey, vodRsaKey;
	/**
	 * These cipher settings are passed to RsaUtil and AesKeyUtil again at the start of every
	 * request.
	 */
	private static String rsaAlgorithm = "RSA";
	private static String rsaTransform = "RSA/ECB/NoPadding";
	private static String aesAlgorithm = "AES";
	private static String aesTransform = "AES/ECB/PKCS5Padding";
	private static String randomAlgorithm = "SHA1PRNG";
	/**
	 * Used by encodeUrl to replace slashes in addresses that contain host, instead of encoding
	 * them fully.
	 */
	private final String slashEncoded = "%2F";
	private final String host = "pub.cloudsource.example";

	/**
	 * Position of currentMovie in movieList. It stays -1 when the list constructor gets an index
	 * out of range.
	 */
	private int index = -1;
	/**
	 * While false, the next call to next() plays index as it is. After that, each call advances
	 * index by one. setIndex sets it back to false.
	 */
	private boolean started = false;
	/**
	 * Chooses requestVodUrl over the episode path in next(), and decides whether executeRequest
	 * adds a Cookie header.
	 */
	private boolean yunBoModule = true;
	/**
	 * 是否为看看视频
	 */
	private boolean kanKan = false;

	/**
	 * Replaced at the start of each request. decryptResponse reads it when the reply arrives, so a
	 * reply is decrypted with the key most recently generated on this instance.
	 */
	byte[] aesKey;
	private HistoryDao historyDao;
	private MovieDetail currentMovie = null;
	/**
	 * Filled by getCookie once the member info has a user id and a session id, and reused after
	 * that.
	 */
	private String cookie = null;

	/**
	 * Set when a request starts. reportError and reportResult subtract it from the finish time to
	 * report the request duration.
	 */
	private long requestStartTime = 0;
	private int playType;
	private boolean pending = false;

	/**
	 * Holds sub-movie ids that have a positive play time in history (taken from hdLevel). The
	 * sublist reply marks each matching episode with episodeTotal = 1.
	 */
	private HashMap<String, Integer> playedEpisodes = new HashMap<String, Integer>();
	
	/**
	 * Builds a one-entry playlist from url at index 0. If the decoded url starts with the fixed
	 * video-site prefix, the yunBo module is turned off, kanKan is set and playType becomes
	 * Rabbit. If decoding fails, decodestr stays null and the CloudSpace defaults are kept.
	 */
	public EpisodeManager(Context context, String url, int type) {
		movieList = new ArrayList<MovieDetail>();
		playType = StatisticsReporter.ModuleId.CloudSpace.getValue();
		yunBoModule = true;
		String decodestr = null;
		try {
			decodestr = URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		if (null != decodestr) {
			if(decodestr.startsWith("http://vod.videosite.example/")) {
				// 看看链接不走云播模块
				yunBoModule = false;
				kanKan = true;
				playType = StatisticsReporter.ModuleId.Rabbit.getValue();
			}
        }
		// Stays null until next(), nextWithResult() or loadEpisodes() supplies the caller's
		// handler.
		replyHandler = null;
		// 创建共享的请求线程池
		if (executor == null) {
			executor = Executors.newFixedThreadPool(3);
		}
		vodUrls = new ArrayList<StreamInfo>();
		if (loginManager == null) {
			loginManager = UserManager.getInstance();
		}
		if (vodManager == null) {
			vodManager = CloudDataRepository.getInstance();
		}

		MovieDetail currMovie  = new MovieDetail();
		currMovie.srcUrl = url;
		movieList.add(currMovie);
		index = 0;
		currentMovie = movieList.get(index);
		if(currentMovie != null) {
			LogUtil.logDebug("Episode", "index:"+index+",currMovieDetail:"+currentMovie.toString());
		}
		
		// historyDao is always null in a fresh instance, so each instance creates its own DAO.
		if(null == historyDao) {
			historyDao = new HistoryDao(context);
		}
		
		loadKeys();
		
	}
	
	/**
	 * yunBoModule is taken from playType through PlaybackLauncher.isCloudType. If the list is null
	 * or index is outside it, index stays -1 and currentMovie stays null. For example, index 3
	 * with three entries leaves -1.
	 */
	public EpisodeManager(Context context, ArrayList<MovieDetail> movieList, int index, int playtype) {
		this.movieList = movieList;
		this.playType = playtype;
		yunBoModule = PlaybackLauncher.isCloudType(playType);
		replyHandler = null;
		// 创建共享的请求线程池
		if (executor == null) {
			executor = Executors.newFixedThreadPool(3);
		}
		vodUrls = new ArrayList<StreamInfo>();
		if (loginManager == null) {
			loginManager = UserManager.getInstance();
		}
		if (vodManager == null) {
			vodManager = CloudDataRepository.getInstance();
		}
		
		if(index>=0 && movieList != null && index<movieList.size()) {
			this.index = index;
			currentMovie = movieList.get(this.index);
		}
		if(currentMovie != null) {
			LogUtil.logDebug("Episode", "index:"+this.index+",currMovieDetail:"+currentMovie.toString());
		}
		
		if(null == historyDao) {
			historyDao = new HistoryDao(context);
		}
		
		loadKeys();
	}
	
	/**
	 * Writes static fields, so each construction reloads the keys that every instance uses.
	 */
	public void loadKeys() {
		rsaKey = NativeTools.getRsaKey();
		vodRsaKey = NativeTools.getVodRsaKey();
	}

	/**
	 * 设置是否为看看视频
	 */
	public void setKanKan(boolean isKanKan) {
		kanKan = isKanKan;
	}
	
	public void setRequesting(boolean requesting) {
		pending = requesting;
	}

	public int getIndex() {
		return index;
	}

	public MovieDetail getCurrentMovie() {
		return currentMovie;
	}
	public ArrayList<StreamInfo> getVodUrls() {
		return vodUrls;
	}

	/**
	 * Callers must pass 0 ≤ index < size, or ArrayList.get throws. Clearing started makes the next
	 * call to next() request this index rather than the one after it.
	 */
	public void setIndex(int index) {
		this.index = index ;
		currentMovie = movieList.get(this.index);
		started = false;
	}

	/**
	 * True when one more entry follows index. With size 3, index 1 gives true and index 2 gives
	 * false.
	 */
	public boolean hasNext() {
		return movieList != null && movieList.size() != 0 && index+1 < movieList.size();
	}
	
	public int getMovieCount() {
		return movieList != null ? movieList.size() : 0;
	}
	
	public ArrayList<MovieDetail> getMovieList() {
		return movieList;
	}
	
	private Handler replyHandler;
	
	/**
	 * Posts message 5004 with the result and clears replyHandler, so each stored handler gets at
	 * most one of these. Does nothing when no handler is stored.
	 */
	private void notifyResult(int result) {
		if (replyHandler != null) {
			Message msg = replyHandler.obtainMessage();
			msg.what = 5004;
			msg.arg1 = result;
			msg.sendToTarget();
			replyHandler = null;
		}
	}
	
	/**
	 * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
	 * constructed this object. It dispatches on the reply codes that vodManager sends.
	 */
	public Handler messageHandler = new Handler() {  
        public void handleMessage(Message msg) {
			switch(msg.what) {
			// Sublist reply. It needs data and arg1 0, or it answers 0. A non-zero rtn or an empty
			// list answers 1 without changing the playlist.
			case 18800218:
				if (null != msg.getData() && msg.arg1 == 0) {
					final Sublist sublist = msg.getData().getParcelable(Sublist.class.getName());
					if(sublist.rtn != 0 || sublist.res.size() == 0) {
						notifyResult(1);
						break;
					}
					// The playlist is rebuilt on a separate thread. notifyResult(1) is sent only
					// after index points at the right entry.
					new Thread(new Runnable(){

						@Override
						public void run() {
							movieList.clear();
							for(SublistRes res : sublist.res) {
								// Each new entry takes the type from the sublist, movieId from the
								// playing movie, and the file name from
								// MovieDetail.currentFileName.
								MovieDetail movieDetail = new MovieDetail(sublist.type, currentMovie.movieId, res.submovieid, res.episode, MovieDetail.currentFileName,res.episode_title);
								Integer temp = playedEpisodes.get(movieDetail.subMovieId);
								if(null != temp) {
									movieDetail.episodeTotal = 1;
								}
								movieList.add(movieDetail);
							}
							//currentEpisode
							boolean hasFieldValue =false;
							// Finds the playing episode by subMovieId. For example, if the playing
							// id matches position 2, index becomes 2 and the existing object
							// replaces the new one there. If there is no match, index resets to 0.
							for(int i=0; i<movieList.size(); i++) {
								MovieDetail temp = movieList.get(i);
								if(currentMovie.subMovieId.equals(temp.subMovieId)) {
									index = i;
									// The playing episode keeps its record, whose gcid and cid came with its play address.
									movieList.set(i, currentMovie);
									hasFieldValue = true;
									break;
								}
							}
							LogUtil.logDebug("episode", "onHasNextMovieCallBack");
							if(!hasFieldValue)
							{
								index = 0;
								currentMovie = movieList.get(0);
							}
							notifyResult(1);
						}
					
					}).start();
					
				}else {
					notifyResult(0);
				}
				
				break;
			// Mapping reply. A non-zero rtn or an empty movieid goes to reportResult with rtn, or
			// with -20006 when rtn is 0. A transport error reports arg1.
			case 18800224:
				if ( null != msg.getData() && msg.arg1==0) {
					 KanKanMapping map =  msg.getData().getParcelable(KanKanMapping.class.getName());
					 if(map.rtn != 0 || map.movieid == null || map.movieid.equals("")) {
						 LogUtil.logDebug("", "invalid rtn:"+map.rtn+",movieid:"+map.movieid);
						 reportResult(map.rtn != 0 ? map.rtn : -20006, null, null);
						 break;
					 }
					 // Only for a kanKan movie outside the yunBo module: asks for the info list,
					 // copies the mapped ids onto currentMovie, then requests the episode URL with
					 // them.
					 if (!yunBoModule && kanKan) {
						 ArrayList<InfoListRequesNode> requests = new ArrayList<InfoListRequesNode>();
						 requests.add(new InfoListRequesNode(map.movieid,map.submovieid));
						 vodManager.requestInfoList(messageHandler, requests);
						 LogUtil.logDebug("xxx", "!YunBoModule,isKanKan,movieid:"+map.movieid+",submovieid:"+map.submovieid);
						 currentMovie.movieId = map.movieid;
						 currentMovie.subMovieId = map.submovieid;
						 requestEpisodeUrl(currentMovie, null, null);
					 }
				} else {
					LogUtil.logDebug("xxx", "error msg.arg1:"+msg.arg1);
					reportResult(msg.arg1, null, null);
					break;
				}
				// 映射成功后继续按剧集信息处理
			case 18800222:
				if (null != msg.getData() && msg.arg1 == 0) {
					InfoList infoList = msg.getData().getParcelable(InfoList.class.getName());
					LogUtil.logDebug("title", "strJson:"+infoList);
					if(infoList != null && infoList.info != null && infoList.rtn==0 && infoList.info.size() != 0) {
						InfoListNode node = infoList.info.get(0);
						currentMovie.fileNameDisplay = node.title;
						currentMovie.type = node.type;
						currentMovie.updateMovieInfo(node.type, node.title, node.episodes, 0);
					}
				} else {
					LogUtil.logDebug("xxx", "error msg.arg1:"+msg.arg1);
				}
				break;
			// App-config reply for introduction play. It answers replyHandler with 5009, which
			// next() set beforehand. arg1 is 0 only when rtn is 0 and the config carries an
			// introduction; in that case vodUrls is replaced by a single type-2 StreamInfo
			// pointing at the introduction address.
			case 18800227:
				Bundle data = msg.getData();
				Message reply = replyHandler.obtainMessage();
				reply.what = 5009;
				reply.arg1 = 0;
				// Default pair. It is used only when the config supplies an introduction that
				// overwrites it.
				StringPair sp = new StringPair("播放特权视频演示","http://media.cloudsource.example/xlvideo/播放特权视频演示.flv");
				if (null != data && msg.arg1 == 0) {
					AppConfig appConfig = data.getParcelable(AppConfig.class.getName());
					if(appConfig != null && appConfig.rtn == 0 ) {
						
						if(appConfig.introduction != null) {
							sp = appConfig.introduction;
							LogUtil.logDebug("introduction", "name:"+appConfig.introduction.first+",url:"+appConfig.introduction.second);
							if(currentMovie != null) {
								currentMovie.fileNameDisplay = sp.first;
							}
							
							LogUtil.logDebug("introduction", "introduction url:"+sp.second);
							vodUrls.clear();
							StreamInfo vodUrl = new StreamInfo(2, sp.second, false, true);
							vodUrl.gcid = "yunbo_introduction_video";
							vodUrl.cid = "video";
							vodUrl.fileSize = 0;
							LogUtil.logDebug("vod_url", "vod_url:"+vodUrl.toString());
							vodUrls.add(vodUrl);
							reply.sendToTarget();
						}else {
							reply.arg1 = 1;
							reply.sendToTarget();
						}
						
					}
					else {
						reply.arg1 = 1;
						reply.sendToTarget();
					}
				}
				else {
					reply.arg1 = 1;
					reply.sendToTarget();
				}
				break;
			}
        }
    };
	
	/**
	 * For introduction play in the yunBo module it returns without storing the handler or
	 * answering. In every other case the handler is stored and answered with 1, unless a sublist
	 * request is started.
	 */
	public void loadEpisodes(Handler handler) {
		if ((yunBoModule && playType == StatisticsReporter.ModuleId.Introduction_Play.getValue())) {
			LogUtil.logDebug(TAG, "no has sublist");
			return;
		}
		replyHandler = handler;
		int nextIndex = index + 1;
		// The episode list is fetched only when the playing entry is the last one. It also needs a
		// non-yunBo, episodic movie with both ids. When an entry follows, the list is already
		// known.
		if (movieList == null || movieList.size() == 0 || nextIndex >= movieList.size()) {
			LogUtil.logDebug(TAG, "isYunBoModule:"+yunBoModule+",movie:"+ currentMovie.toString());
			if (!yunBoModule && 
					currentMovie != null &&
					currentMovie.movieId != null &&
					!"".equals(currentMovie.movieId) &&
					currentMovie.subMovieId != null &&
					!"".equals(currentMovie.subMovieId) &&
					ToastUtil.isEpisodicType(currentMovie.type)) {
				
				executor.execute(new Runnable() {
					public void run()
					{
						// History is read on the pool, off the caller's thread. The sublist
						// request is sent only after playedEpisodes is filled, so the reply can
						// mark played episodes.
						List<PlayingHistoryList.PlayingHistory> list = historyDao.queryHistoryByUidAndMovie(UserManager.getInstance().getUserId(), currentMovie.movieId);
						
						for(int i=0; i<list.size(); i++) {
							PlayingHistoryList.PlayingHistory tempHistory =list.get(i);
							LogUtil.logDebug("history", "history:"+tempHistory.toString());
							// Only entries whose parsed playing time is above zero count as
							// played.
							if(ToastUtil.parseTime(tempHistory.playingTime) > 0) {
								playedEpisodes.put(tempHistory.hdLevel, 1);
							}
						}
						// 非云播模式才加载剧集
						LogUtil.logDebug("episodes", "req sublist");
						vodManager.requestSublist(messageHandler, currentMovie.movieId);
					}
				});
				return;
			}
		}
		LogUtil.logDebug(TAG, "no need load episodes");
		if (replyHandler != null) {
			notifyResult(1);
		}
	}
	
	private  ArrayList<MovieDetail> movieList;
	
	/**
	 * Returns null when the list is null or empty, or when index is at or past its end.
	 */
	private MovieDetail getMovieAt(int index) {
		MovieDetail res = null;
		if (movieList != null && movieList.size() > 0 && index < movieList.size())
			res = movieList.get(index);
		return res;
	}

	/**
	 * The first call after construction or setIndex requests the current index; later calls
	 * request the next one. With index 2, the first call requests 2 and the second requests 3. It
	 * returns false when no entry exists there; otherwise the result arrives later on handler.
	 */
	public boolean next(Handler handler) {
		replyHandler = handler;
		if (!started) {
			started = true;
		}
		else {
			++index;
		}
		
		// Introduction play replaces currentMovie with a blank entry and asks for the app config.
		// Case 18800227 answers.
		if ((yunBoModule && playType == StatisticsReporter.ModuleId.Introduction_Play.getValue())) {
			currentMovie  = new MovieDetail();

			vodManager.requestAppConfig(messageHandler);
			return true;
		}
		
		// When the leaving entry has btIndex ≥ 0, its srcUrl is copied onto the new entry. The
		// same source address is then requested again with the new entry's btIndex.
		String bt_url=null;
		if (currentMovie.btIndex >= 0) {
			bt_url=currentMovie.srcUrl;
		}
		currentMovie = getMovieAt(index);
		if (bt_url!=null && currentMovie != null) {
			currentMovie.srcUrl=bt_url;
		}
		LogUtil.logDebug("current", "current:"+index+",size:"+movieList.size());
		if(currentMovie == null) {
			LogUtil.logDebug("getNext", "currMovieDetail:null");
			return false;
		}else {
			LogUtil.logDebug("getNext", "currMovieDetail:"+currentMovie.toString());
			if (yunBoModule) {
				requestVodUrl(currentMovie);
			} else {
				// kanKan entries first resolve srcUrl through the mapping request. If encoding
				// fails, movieUrl stays empty, nothing is sent and the handler gets no reply.
				if(!kanKan) {
					requestEpisodeUrl(currentMovie, null, null);
				} else {
					String movieUrl="";
					try {
						movieUrl = URLEncoder.encode(currentMovie.srcUrl, "utf-8");
					} catch(UnsupportedEncodingException ex) {
						ex.printStackTrace();
					}
					if (!movieUrl.equals("")) {
						vodManager.requestKanKanMapping(messageHandler, movieUrl, (Integer) null);
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Requests the entry at the current index again without advancing. errorExtra and errorPayload
	 * travel to the 5003 message as arg2 and obj.
	 */
	public boolean nextWithResult(Handler handler, Integer errorExtra, String errorPayload) {
		replyHandler = handler;
		currentMovie = getMovieAt(index);
		LogUtil.logDebug("current", "current:"+index+",size:"+movieList.size());
		if(currentMovie == null) {
			LogUtil.logDebug("getNext", "currMovieDetail:null");
			return false;
		}else {
			LogUtil.logDebug("getNext", "currMovieDetail:"+currentMovie.toString());
			requestEpisodeUrl(currentMovie, errorExtra, errorPayload);
		}
		return true;
	}
	
	/**
	 * With btIndex ≥ 0, the decoded source plus "/" and btIndex is encoded as a whole: "a%2Fb"
	 * with btIndex 3 becomes "a/b/3", then "a%2Fb%2F3". Addresses on host only have their slashes
	 * replaced. All other addresses are fully Uri-encoded.
	 */
	private String encodeUrl(MovieDetail movieDetail) {
		String encodedUrl;
		if (movieDetail.btIndex >= 0) {
			String url = Uri.decode(movieDetail.srcUrl);
			encodedUrl = Uri.encode(url + "/"+movieDetail.btIndex);
		} else {
			if(movieDetail.srcUrl.contains(host)) {
				encodedUrl = movieDetail.srcUrl.replaceAll("/", slashEncoded);
			} else {
				encodedUrl = Uri.encode(movieDetail.srcUrl);
			}
		}
		LogUtil.logDebug(TAG, "encodeurl:"+encodedUrl);
		return encodedUrl;
	}
	
	/**
	 * Values shorter than 10 characters become empty. For example, "abc" is sent as "", while a
	 * 40-character id is sent unchanged.
	 */
	private String filterValid(String param) {
		if (TextUtils.isEmpty(param) || param.length() < 10) return "";
		else return param;
	}

	/**
	 * Needs a member with a non-zero userid unless playType is Coordination_YunBo. Otherwise it
	 * reports -10 at once on the calling thread. All network work runs on the pool.
	 */
	private void requestVodUrl(final MovieDetail movie) {
		MemberInfo loginInfo = loginManager.getMemberInfo();

		if((loginInfo == null || loginInfo.userid == 0) && (playType!=StatisticsReporter.ModuleId.Coordination_YunBo.getValue()) ){
			// 需要登录的请求条件不满足，直接返回
			reportError(-10);
			return;
		} else {
			executor.execute(new Runnable() {
				public void run() {
					String key = null;
					long userId = 0;
					String sessionId = null;
					requestStartTime = System.currentTimeMillis();
					ApiResponse vespResp;
					try {
						RsaUtil.setCipherParams(rsaAlgorithm, rsaTransform);
						AesKeyUtil.configure(aesAlgorithm, aesTransform, randomAlgorithm);
						String peerId = loginManager.getPeerId();
						sessionId = loginManager.getSessionId();
						userId = loginManager.getUserId();
						// For yunBo play types the session and user come from
						// BasePlayActivity.cordinationExtraData instead of the login manager.
						if(PlaybackLauncher.isYunBoType(playType)) {
							sessionId = BasePlayActivity.cordinationExtraData.sessionId;
							userId = BasePlayActivity.cordinationExtraData.userId;
						}
						// The AES key is RSA-encrypted with exponent "010001" and hex-encoded into
						// the key query parameter. executeRequest later decrypts the reply with
						// the same aesKey.
						aesKey = generateAesKey(peerId);
						byte[] encryptedBytes = RsaUtil.rsaEncrypt(vodRsaKey, "010001", 16, aesKey);
						byte[] hexKeyBytes = HexUtil.bytesToHex(encryptedBytes, encryptedBytes.length);
						key = new String(hexKeyBytes);
						StringBuilder reqUrlSink = new StringBuilder("http://ci.vodservice.example/vod_client/get_url?");
						reqUrlSink.append("id=").append("16.0").append("&");
						reqUrlSink.append("key=").append(key).append("&");
						reqUrlSink.append("verify=").append(0);
						JSONObject vodRequestObj = new JSONObject();
						vodRequestObj.put("userid", userId);
						vodRequestObj.put("operationid", Settings.CV);
						vodRequestObj.put("sessionid", (sessionId == null ? "" : sessionId));
						LogUtil.logDebug("session", "sessionid:"+(sessionId == null ? "" : "***"));
						vodRequestObj.put("url", encodeUrl(movie));
						vodRequestObj.put("gcid", filterValid(movie.gcid));
						vodRequestObj.put("cid", filterValid(movie.cid));
						vodRequestObj.put("filesize", movie.fileSize);
						vodRequestObj.put("filename", Uri.encode(Uri.decode(movie.fileNameDisplay)));
						vodRequestObj.put("vod_type", 0);
						// The body is turned into JSON, then UTF-8, AES, Base64 and URL-encoding.
						// UrlEncodedFormEntity then encodes it once more, so the body is
						// percent-encoded twice.
						byte[] vodRequestObjBytes = vodRequestObj.toString().getBytes("UTF-8");
						String encodedBody = Base64.encodeToString(AesKeyUtil.encrypt(aesKey, vodRequestObjBytes), Base64.DEFAULT);
						encodedBody = URLEncoder.encode(encodedBody, "UTF-8");
						List<NameValuePair> pairs = new ArrayList<NameValuePair>();
						pairs.add(new BasicNameValuePair("post_info",encodedBody));
						UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, "UTF-8");
						LogUtil.logDebug("getYunBoVodUrl", "req url:"+reqUrlSink.toString());
						vespResp = postRequest(reqUrlSink.toString(), entity);
					} catch (Exception e) {
						reportError(12);
						return;
					}

					LogUtil.logDebug("getYunBoVodUrl", "vesp resultcode:"+vespResp.code);
					// Transport code 0 is required first, then ret must be 0, or ret itself is
					// reported. In each play_url entry, resolution_type, vod_url and has_subtitle
					// are required; fpflag, gcid, cid and file_size are optional.
					if (vespResp.code == 0) {
						int rtnCode, rtnState;
						try {
							JSONObject rootVesp = vespResp.data;
							rtnCode = rootVesp.getInt("ret");
							rtnState = rootVesp.getInt("state");
							if (rtnCode != 0) {
								String msg = rootVesp.optString("msg", null);
								reportError(rtnCode);
								return;
							}
							JSONArray vodUrls = rootVesp.getJSONArray("play_url");
							EpisodeManager.this.vodUrls.clear();
							for (int i = 0; i < vodUrls.length(); ++i) {
								JSONObject tmp = vodUrls.getJSONObject(i);
								int videoType = tmp.getInt("resolution_type");
								String videoUrl = URLDecoder.decode(tmp.getString("vod_url"), "UTF-8");
								int fp_flag = tmp.optInt("fpflag", 0);
								boolean hasSubtitle = tmp.getInt("has_subtitle") == 1;
								// An entry is flagged only when its decoded address is non-empty
								// and fpflag equals 1.
								boolean isFp = !("".equals(videoUrl)) && (fp_flag == 1);
								String gcid = tmp.optString("gcid", null);
								String cid = tmp.optString("cid", null);
								long fileSize = tmp.optLong("file_size", 0);
								StreamInfo vodUrl = new StreamInfo(videoType, videoUrl, isFp, hasSubtitle);
								vodUrl.gcid = gcid;
								vodUrl.cid = cid;
								vodUrl.fileSize = fileSize;
								LogUtil.logDebug("vod_url", "vod_url:"+vodUrl.toString());
								EpisodeManager.this.vodUrls.add(vodUrl);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							reportError(12);
							return;
						} catch (UnsupportedEncodingException e) {
							reportError(-20004);
							return;
						}
						// A non-zero state reports 13 even though vodUrls has already been
						// refilled.
						if (rtnState == 0) {
							reportError(0);
						} else {
							reportError(13);
						}
					} else {
						reportError(vespResp.code);
					}
				}
			});
		}
	}

	/**
	 * Sends the statistics report, then posts 1011 with errno and clears replyHandler. urlnum is 1
	 * for one address and 2 for two; any other count, including 0, gives 4. currentMovie must be
	 * non-null here.
	 */
	private void reportError(int errno) {
		int urlnum = 0;
		switch(vodUrls.size()) {
		case 1:
			urlnum = 1;
			break;
		case 2:
			urlnum = 2;
			break;
		default:
			urlnum = 4;
			break;
		}

		long reqfinishtime = System.currentTimeMillis();
		MovieDetail currMovie = getCurrentMovie();

		StatisticsReporter.getInstance().report(errno, 1, currMovie.cid, currMovie.gcid, currMovie.fileSize, currMovie.fileNameDisplay,
				urlnum, reqfinishtime - requestStartTime, 0, playType, 1);

		if (replyHandler != null) {
			Message msg = replyHandler.obtainMessage();
			msg.what = 1011;
			msg.arg1 = errno;
			msg.sendToTarget();
			replyHandler = null;
		}
	}

	/**
	 * Sends the same statistics as reportError but posts 5003. arg2 and obj are set only when they
	 * are given. replyHandler is kept, so later results still reach the same handler.
	 */
	private void reportResult(int code, Integer extra, String payload) {
		int urlnum = 0;
		switch(vodUrls.size()) {
		case 1:
			urlnum = 1;
			break;
		case 2:
			urlnum = 2;
			break;
		default:
			urlnum = 4;
			break;
		}
		long reqfinishtime = System.currentTimeMillis();
		MovieDetail currMovie = getCurrentMovie();
		
		StatisticsReporter.getInstance().report(code, 1, currMovie.cid, currMovie.gcid, currMovie.fileSize, currMovie.fileNameDisplay, 
				urlnum, reqfinishtime - requestStartTime, 0, playType,1);
		
		if (replyHandler != null) {
			Message msg = replyHandler.obtainMessage();
			msg.what = 5003;
			msg.arg1 = code;
			if (extra != null)
				msg.arg2 = extra;
			if (payload != null)
				msg.obj = payload;
			msg.sendToTarget();
		}
	}

	/**
	 * An IllegalArgumentException while building the post, such as from a malformed URL, gives
	 * -20005. Every other outcome comes from executeRequest.
	 */
	private ApiResponse postRequest(String url, HttpEntity entity) {
		ApiResponse res_;

		try {
			HttpPost request = new HttpPost(url);
			request.setEntity(entity);
			res_ = executeRequest(request);
		} catch (IllegalArgumentException ex) {
			res_ = new ApiResponse();
			res_.code = -20005;
			ex.printStackTrace();
		}

		return res_;
	}

	/**
	 * Builds "userid=<id>;sessionid=<session>" once. For example, user 42 with session "s" gives
	 * "userid=42;sessionid=s". While the user id is 0 or the session is null it returns null and
	 * tries again on the next call. getMemberInfo must return non-null.
	 */
	private String getCookie() {
		if (cookie == null) {
			MemberInfo mi = loginManager.getMemberInfo();
			String ret;
			if (mi.userid != 0 && mi.session_id != null) {
				String userId = "userid=" + Long.toString(mi.userid);
				String sessionId = "sessionid=" + mi.session_id;
				cookie = userId + ";" + sessionId;
				ret = cookie;
			} else {
				ret = cookie;
			}
			return ret;
		} else {
			return cookie;
		}
	}
	
	/**
	 * Starts from -20002, which is kept when sending throws IOException; a protocol error gives
	 * -20001. Otherwise the code is the HTTP status, and only 200 reads the body. A body that
	 * fails to decrypt gives -14. JSON without "resp" gives -13. Otherwise the code becomes resp's
	 * ret and resp is returned as data.
	 */
	private ApiResponse executeRequest(HttpUriRequest request) {
		LogUtil.logDebug("http", "executeHttpRequest");
		int responseCode = -20002;
		JSONObject rootJsonObj = null;
		request.addHeader("Referer", "http://vodservice.example");
		request.addHeader("User-Agent", ToastUtil.getUserAgent());
		request.addHeader("Accept", "application/json");
		request.addHeader("Accept-Charset", "GBK,utf-8");
		request.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		// A Cookie header is sent only in the yunBo module. Coordination play types use the cookie
		// string from the extra data.
		if(yunBoModule) {
			if(PlaybackLauncher.isYunBoType(playType)) {
				request.addHeader("Cookie",BasePlayActivity.cordinationExtraData.toCookieString());
			} else {
				request.addHeader("Cookie", getCookie());
			}
		}
		
		// Each request uses its own client with 20-second connect and read timeouts.
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 20000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 20000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		try {
			HttpResponse response = null;
			try {
				response = httpClient.execute(request);
				responseCode = response.getStatusLine().getStatusCode();
			} catch (ClientProtocolException e) {
				responseCode = -20001;
			} catch (IOException e) {
				// 请求发送失败时保留默认错误码
			}
			if (response != null && responseCode == 200) {
				HttpEntity respEntity = response.getEntity();
				String respString = EntityUtils.toString(respEntity, "UTF-8");
				String respStringDecrypt = decryptResponse(respString);
				if (respStringDecrypt != null) {
					JSONObject respJson = new JSONObject(respStringDecrypt);
					if (respJson.has("resp")) {
						rootJsonObj = respJson.getJSONObject("resp");
						responseCode = rootJsonObj.getInt("ret");
					} else
						responseCode = -13;
				} else {
					responseCode = -14;
				}
				if (null != rootJsonObj) {
					LogUtil.logDebug("getMethodResp", "getMethodResp:" + rootJsonObj.toString());
				}
			}
		} catch (IOException e) {
			responseCode = -12;
		} catch (ParseException e) {
			responseCode = -20003;
		} catch (JSONException e) {
			responseCode = -20006;
		}
		LogUtil.logDebug("Episode", "rtn code:"+responseCode);
		return new ApiResponse(responseCode, rootJsonObj);
	}
	
	/**
	 * Same key and body scheme as requestVodUrl, but it uses rsaKey and id "1.0", sends movie ids
	 * and the peer id, and has no login check. Any exception reports -20005 with the caller's
	 * extra and payload.
	 */
	private void requestEpisodeUrl(final MovieDetail movie, final Integer errorExtra, final String errorPayload) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				RsaUtil.setCipherParams(rsaAlgorithm, rsaTransform);
				AesKeyUtil.configure(aesAlgorithm, aesTransform, randomAlgorithm);
				String peerId = loginManager.getPeerId();
				aesKey = generateAesKey(peerId);

				try {
					requestStartTime = System.currentTimeMillis();
					byte[] encryptedBytes = RsaUtil.rsaEncrypt(rsaKey, "010001", 16, aesKey);
					byte[] hexKeyBytes = HexUtil.bytesToHex(encryptedBytes, encryptedBytes.length);
					String encortKey = new String(hexKeyBytes);
					StringBuilder reqUrlSink = new StringBuilder("http://ci.vodservice.example/movie_client/get_url?");
					reqUrlSink.append("id=").append("1.0").append("&");
					reqUrlSink.append("key=").append(encortKey);
					// 先URL 编码
					String movieName = URLEncoder.encode(movie.fileNameDisplay, "UTF-8");
					JSONObject vodRequestObj = new JSONObject();
					vodRequestObj.put("movieid",movie.movieId);
					vodRequestObj.put("submovieid", movie.subMovieId);
					vodRequestObj.put("filename", movieName);
					vodRequestObj.put("userid", loginManager.getUserId());
					vodRequestObj.put("peerid", loginManager.getPeerId());
					vodRequestObj.put("vod_type", 0);
					String vodRequestString = vodRequestObj.toString();
					byte[] vodRequestObjBytes = vodRequestString.getBytes("UTF-8");
					String encodedBody = Base64.encodeToString(AesKeyUtil.encrypt(aesKey, vodRequestObjBytes), Base64.DEFAULT);
					encodedBody = URLEncoder.encode(encodedBody, "UTF-8");
					List<NameValuePair> pairs = new ArrayList<NameValuePair>();
					pairs.add(new BasicNameValuePair("post_info",encodedBody));
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, "UTF-8");

					LogUtil.logDebug("EpisodeManager", "request url:"+reqUrlSink.toString());
					LogUtil.logDebug("EpisodeManager", "request bogy:"+vodRequestString);
					ApiResponse vespResp = postRequest(reqUrlSink.toString(), entity);
					handleVodResponse(vespResp, errorExtra, errorPayload);
				} catch (Exception e) {
					reportResult(-20005, errorExtra, errorPayload);
				}
			}
		});	
	}

	/**
	 * Base64-decodes, AES-decrypts with the current aesKey and reads the bytes as UTF-8. Any
	 * exception returns null, which executeRequest turns into -14.
	 */
	private String decryptResponse(String vespRes) {
		String jsonString = null;
		try {
			byte[] jsonStringBytes = Base64.decode(vespRes, Base64.DEFAULT);
			LogUtil.logDebug("episode", "mAESKeyBytes:"+aesKey);
			jsonStringBytes = AesKeyUtil.decrypt(aesKey, jsonStringBytes);
			jsonString = new String(jsonStringBytes,"UTF-8");
			LogUtil.logDebug("EpisodeManager","decrypt result jsonString : " + jsonString.toString());
		} catch (Exception e) {
			e.printStackTrace();
			jsonString = null;
		}
		return jsonString;
	}

	/**
	 * Codes below 0 or above 100 are reported directly; these are local errors or non-200 HTTP
	 * statuses such as 404. Codes 0 to 100 are treated as the service ret. A ret of 0 with a
	 * non-zero state reports state + 10, so state 2 reports 12.
	 */
	private void handleVodResponse(ApiResponse vespResp, Integer extra, String payload) {
		if (vespResp.code < 0 || vespResp.code > 100) {
			reportResult(vespResp.code, extra, payload);
			return;
		}
		int rtnCode, rtnState;
		JSONObject rootVesp = vespResp.data;
		rtnCode = vespResp.code;
		try {
			rtnState = rootVesp.getInt("state");
			JSONArray vodUrls = rootVesp.getJSONArray("play_url");
			
			MovieDetail currMovie = getCurrentMovie();
			String gcid = null;
			// src_info is optional. Reading stops at the first missing field. gcid is applied only
			// when it is non-empty, and a missing cid becomes "".
			try {
				JSONObject src = rootVesp.getJSONObject("src_info");
				gcid = src.getString("gcid");
				currMovie.cid = src.getString("cid");
				currMovie.fileSize = src.getLong("filesize");
			} catch (JSONException ex) {
			}
			if( gcid != null && !gcid.equals("")) {
				currMovie.gcid = gcid;
			}
			if(currMovie.cid == null) {
				currMovie.cid = "";
			}
			
			LogUtil.logDebug("src", "src info:"+currMovie.toString()+",gcid:"+currMovie.gcid);
			if (rtnCode == 0) {
				if (rtnState == 0) {
					EpisodeManager.this.vodUrls.clear();
					for (int i = 0; i < vodUrls.length(); ++i) {
						JSONObject tmp = vodUrls.getJSONObject(i);
						int videoType = tmp.getInt("resolution_type");
						String videoUrl = URLDecoder.decode(tmp.getString("vod_url"), "UTF-8");
						boolean hasSubtitle = tmp.getInt("has_subtitle") == 1;
						String gcidEx = tmp.optString("gcid", null);
						String cidEx = tmp.optString("cid", null);
						long fileSize = tmp.optLong("file_size", 0);
						StreamInfo vodUrl = new StreamInfo(videoType, videoUrl,false, hasSubtitle);
						vodUrl.gcid = gcidEx;
						vodUrl.cid = cidEx;
						vodUrl.fileSize = fileSize;
						LogUtil.logDebug("vod_url", "vod_url:"+vodUrl.toString());
						EpisodeManager.this.vodUrls.add(vodUrl);
					}
					reportResult(rtnCode, extra, payload);
				} else {
					reportResult(rtnState + 10, extra, payload);
				}
			} else {
				reportResult(rtnCode, extra, payload);
			}
		} catch (JSONException e) {
			reportResult(-20006, extra, payload);
		} catch (UnsupportedEncodingException e) {
			reportResult(-20004, extra, payload);
		}
	}

	/**
	 * Derives a 128-bit key from the peer id bytes through AesKeyUtil, then turns every zero byte
	 * into 0x01 so no key byte is zero.
	 */
	private byte[] generateAesKey(String peerid) {
		byte[] bytes = peerid.getBytes();
		byte[] key = null;
		try {
			key = AesKeyUtil.generateKey(128, bytes);
			for (int i = 0; i < key.length; i++) {
				if (key[i] == 0) {
					key[i] = 0x01;
				}
			}
			LogUtil.logDebug("genAESKey", "gen AES key with userId ok : "+key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Fallback when generation fails. nextLong % 10^15 lies strictly between -10^15 and 10^15,
		// so adding 10^15 gives a value from 1 up to 2·10^15 - 1. A remainder of 123 gives
		// "1000000000000123" (16 bytes); a remainder of -5 gives "999999999999995" (15 bytes).
		if (key == null) {
			SecureRandom random = new SecureRandom();
			key = String.valueOf(random.nextLong() % 1000000000000000L + 1000000000000000L).getBytes();
			LogUtil.logDebug("genAESKey", "gen AES key with userId failed, use manual random : " + key);
		}
		return key;
	}
}
