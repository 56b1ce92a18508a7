/*
 * Fetches video catalogue data from remote HTTP endpoints on a shared pool of ten worker threads.
 * Each result goes back to the caller's Handler as a Message whose Bundle holds a Parcelable,
 * keyed by the result class name. Each public request method queues a Runnable that calls an
 * ApiClient fetch and parses the text with the model's factory. It then sends either the parsed
 * object or an error code; 1025 is sent when parsing yields null. Channel-sorted lists and search
 * results are kept in static in-memory maps that hold an entry for one hour and at most ten
 * entries, dropping the oldest first. Static configuration files go through StaticFileLoader,
 * which tries memory, then disk, then a bundled raw resource, sends that first, and may then send
 * a second, fresher result from the server.
 */
package com.cyvolio.cloud.manager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;

import com.cyvolio.cloud.XlShareApplication;
import com.cyvolio.cloud.model.AppConfig;
import com.cyvolio.cloud.model.CelebrityListResult;
import com.cyvolio.cloud.model.ChannelCategory;
import com.cyvolio.cloud.model.ChannelClassfyInfo;
import com.cyvolio.cloud.model.ChannelSortedResult;
import com.cyvolio.cloud.model.CodedException;
import com.cyvolio.cloud.model.CrackVodUrl;
import com.cyvolio.cloud.model.CycleChannelClassfyInfo;
import com.cyvolio.cloud.model.CycleProgramResult;
import com.cyvolio.cloud.model.Detail;
import com.cyvolio.cloud.model.ErrorCodedException;
import com.cyvolio.cloud.model.InfoList;
import com.cyvolio.cloud.model.InfoListReques;
import com.cyvolio.cloud.model.InfoListRequesNode;
import com.cyvolio.cloud.model.KanKanMapping;
import com.cyvolio.cloud.model.PlayLink;
import com.cyvolio.cloud.model.PlaySourceList;
import com.cyvolio.cloud.model.Recommendation;
import com.cyvolio.cloud.model.Relations;
import com.cyvolio.cloud.model.SearchResult;
import com.cyvolio.cloud.model.SourceCategory;
import com.cyvolio.cloud.model.SpecialTopicDetailResult;
import com.cyvolio.cloud.model.SpecialTopicListResult;
import com.cyvolio.cloud.model.StaticFileBase;
import com.cyvolio.cloud.model.StringPair;
import com.cyvolio.cloud.model.Sublist;
import com.cyvolio.cloud.model.TVConfig;
import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.tvcloud.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * 与云端交互的仓库
 *
 */
public class CloudDataRepository {

    /** 用于提供单例 */
    private static volatile CloudDataRepository instance;

    /** 日志打印输出 */
    private ClassLogger log;

    /** 线程池 */
    private static ExecutorService executor = Executors.newFixedThreadPool(10);


    /**
     * Double-checked locking: the volatile field lets the unlocked first check see only a fully
     * built object, and the locked second check stops two threads from each creating one. The
     * constructor is public, so other instances can exist, but they all share the static executor
     * and caches.
     */
    public static CloudDataRepository getInstance() {
        if (instance == null) {
            synchronized (CloudDataRepository.class) {
                if (instance == null) {
                    instance = new CloudDataRepository();
                }
            }
        }
        return instance;
    }

    /**
     * Only the logger belongs to an instance; the executor and all three caches are static, so
     * every instance reads and writes the same maps.
     */
    public CloudDataRepository() {
        log = new ClassLogger(CloudDataRepository.class);
    }

    /**
     * Work goes to a fixed pool of ten threads, so several requests can run at once. That is why
     * every read or write of a cache map below happens inside a block synchronized on that map.
     */
    private static void runAsync(final Runnable run) {
        executor.execute(run);
    }

    /**
     * 通过Handler向主应用发送查询出错的错误码
     *
     * @param handler
     * @param msg
     * @param code
     */
    private void sendErrorCode(Handler handler, int msg, int code) {
        // With a null handler nothing is sent. The error code goes into both arg1 and arg2 and no
        // Bundle is attached, whereas success messages carry 0 in both args and the payload in the
        // Bundle.
        if (handler != null) {
            Message m = handler.obtainMessage(msg, code, code);
            m.sendToTarget();
        }
    }

    /**
     * 通过Handler向主应用发送Parcelable对象
     *
     * @param handler
     * @param msgWhat
     * @param name
     * @param p
     */
    private void sendParcelable(Handler handler, int msgWhat, String name, Parcelable p) {
        // Success messages always have arg1 and arg2 set to 0. The payload is stored under the
        // given name, which the callers here set to the result class name, so a receiver can tell
        // results apart by key even when two requests share a message what.
        if (handler != null) {
            Bundle b = new Bundle();
            b.putParcelable(name, p);
            Message m = handler.obtainMessage(msgWhat, 0, 0);
            m.setData(b);
            m.sendToTarget();
        }
    }

    /**
     * 静态数据的内存缓存
     */
    private static HashMap<String, StaticFileBase> staticFileCache
            = new HashMap<String, StaticFileBase>();

    /**
     * 节目列表的内存缓存
     */
    private static HashMap<String, ChannelSortedResult> channelSortedCache
            = new HashMap<String, ChannelSortedResult>();

    /** 节目列表缓存的有效时长（单位毫秒） */
    private static long channelCacheExpiryMs = 3600000L;

    /** 节目列表缓存的最大条数 */
    private static long channelCacheLimit = 10L;

    /**
     * 搜索结果的内存缓存
     */
    private static HashMap<String, SearchResult> searchResultCache
            = new HashMap<String, SearchResult>();

    /** 搜索结果缓存的有效时长（单位毫秒） */
    private static long searchCacheExpiryMs = 3600000L;

    /** 搜索结果缓存的最大条数 */
    private static long searchCacheLimit = 10L;

    /**
     * 从本地缓存或者远程服务器获得指定的数据
     *
     * 拉取数据后，会被解析成StaticFileBase的子类，同时通过以下方式返回上层应用：
     * 1. 无可用缓存的情况，通过handle返回上层应用
     * 2. 已有可用缓存的情况，首先返回以前的缓存，发现时间有更新再次通过handle返回上层应用
     *
     * @param handler 与查询结果交互的handler
     * @param msg     返回的包类型
     * @param data_name   存储到Bundle中的Object名称
     * @param cache_name   缓存文件索引
     * @param request_url  远程服务器获取的URL
     * @param file_to_save 保存的文件名称
     * @param asset_file  本地默认配置的资源ID
     * @param cache_life_seconds 有效时间（单位毫秒）
     */
    private void loadStaticFile(final Handler handler,
                                final int msg,
                                final String data_name,
                                final String cache_name,
                                final String request_url,
                                final String file_to_save,
                                final int asset_file,
                                final long cache_life_seconds) {
        // Returns at once. The loader runs later on the pool and may post twice to the handler:
        // first with whatever it had locally, then with fresh server data. In the loader,
        // data_name becomes the Bundle key, cache_name the memory key and file_to_save the disk
        // file name. cache_life_seconds is compared with millisecond timestamps.
        runAsync(new StaticFileLoader(handler,
                msg,
                data_name,
                cache_name,
                request_url,
                file_to_save,
                asset_file,
                cache_life_seconds));
    }

    /**
     * 判断缓存是否已超过有效时长（单位毫秒）
     */
    private boolean isExpired(long updated_time, long life_seconds) {
        // Both values are in milliseconds and the test is strictly greater-than. Example: updated
        // at 1,000,000 with a life of 3,600,000 gives fresh at now 4,600,000 (difference equal to
        // the life) and expired at now 4,600,001.
        return (System.currentTimeMillis() - updated_time > life_seconds);
    }

    /**
     * 10 * 1000 is 10,000 ms, so a copy older than ten seconds counts as expired. The class name
     * serves as memory key, Bundle key and disk file name, and the raw resource is used when
     * neither memory nor disk has a copy.
     */
    public void requestChannelCategory(final Handler handler) {
        loadStaticFile(handler,
                18800215,
                ChannelCategory.class.getName(),
                ChannelCategory.class.getName(),
                "http://static.video.example/tv/channels/channel.json",
                ChannelCategory.class.getName(),
                R.raw.medialib_channel,
                10 * 1000);
    }

    /**
     * Same loading path as the channel category, with its own message what, URL and bundled
     * resource, and the same 10,000 ms life.
     */
    public void requestSourceCategory(final Handler handler) {
        loadStaticFile(handler,
                18800229,
                SourceCategory.class.getName(),
                SourceCategory.class.getName(),
                "http://static.video.example/tv/config/sources.json",
                SourceCategory.class.getName(),
                R.raw.sources,
                10 * 1000);
    }

    /**
     *
     * 拉取指定的专题信息
     *
     * @param handler
     * @param id  专题的ID
     */
    public void requestSpecialTopic(final Handler handler, String id) {
        // Only builds the topic URL from the id. Fetching, parsing and delivery happen in
        // requestSpecialTopicDetail, which has no cache.
        requestSpecialTopicDetail(handler, ApiClient.buildSpecialTopicUrl(id));
    }

    /**
     * 根据指定的条件构建一个获取节目列表的URL
     *
     * @param cat     视频种类
     * @param src     视频源
     * @param key     查询条件
     * @param count   获取的个数
     * @param api     API版本
     * @return  url 构建好的URL
     */
    public String buildRequestUrl(String cat, String src, String key, String count, String api) {
        // Pure delegation to ApiClient. The channel-sorted cache is keyed by the exact URL string,
        // so results are shared only when the same arguments produce the same string.
        return ApiClient.buildListUrl(cat, src, key, count, api);
    }


    /**
     *  在分类和排行榜中查询节目列表
     *
     * @param handler  与查询结果交互的handler
     * @param url      注意这个URL可以是排行榜的也可以是分类的
     */
    public void requestChannelSortedResult(final Handler handler, final String url) {
        // Serves a fresh memory copy if one exists; otherwise fetches, parses, inserts into the
        // capped cache and sends the result. Replies use what 18800216 with the parsed object
        // under the ChannelSortedResult class name.
        CloudDataRepository.this.runAsync(new Runnable() {
            public void run() {

                // 当前有缓存，发现时间比较新，直接返回上层；如果超时，则执行加载新数据的策略

                synchronized (channelSortedCache) {
                // A hit younger than channelCacheExpiryMs (one hour) is cloned and sent, so the
                // receiver never gets the instance held in the map. An expired hit is removed, so
                // a failed refetch leaves no entry behind.
                if (channelSortedCache.containsKey(url)) {
                    ChannelSortedResult memobj =
                            (ChannelSortedResult) (channelSortedCache.get(url)).clone();
                    if (!isExpired(memobj.updated_time, channelCacheExpiryMs)) {

                        log.logDebug("[ reqChannelSortedResult ] 内存有缓存，并且文件没有过期: " + url);

                        String name = ChannelSortedResult.class.getName();
                        sendParcelable(handler, 18800216, name, memobj);
                        return;
                    } else {
                        channelSortedCache.remove(url);
                    }
                }
                }

                // The lock is not held during the network call. Two concurrent requests for the
                // same URL can therefore both fetch, and the later put replaces the earlier entry.
                String data = null;
                try {
                    StringPair result = ApiClient.fetchResponse(url);
                    data = result.first;
                } catch (ErrorCodedException e) {
                    e.printStackTrace();
                    sendErrorCode(handler, 18800216, e.code);
                    return;
                } catch (CodedException e) {
                    e.printStackTrace();
                    sendErrorCode(handler, 18800216, e.code);
                    return;
                }

                ChannelSortedResult newobj =
                        ChannelSortedResult.newInstance(data);
                // A parse that returns null yields code 1025 and nothing is cached.
                if (newobj == null) {
                    log.logDebug("[ reqChannelSortedResult ] JSON解析错误");
                    sendErrorCode(handler, 18800216, 1025);
                } else {

                    // 内存缓存的数量限制，超出时删除最旧的一条

                    synchronized (channelSortedCache) {
                    log.logDebug("[ reqChannelSortedResult ] 缓存大小是: " + channelSortedCache.size());

                    // Eviction happens before inserting, once the map already holds
                    // channelCacheLimit (10) entries. That keeps the size at ten after the put
                    // when the URL is new. The map cannot be empty here, so the loop always finds
                    // a key to remove.
                    if (channelSortedCache.size() >= channelCacheLimit) {

                        log.logDebug("[ reqChannelSortedResult ] 缓存大小即将超过限制" + channelCacheLimit);

                        long updated_time = 0;

                        String key = null;

                        ChannelSortedResult memobj = null;

                        for (Iterator iter = channelSortedCache.keySet().iterator();
                             iter.hasNext();) {

                            String k = (String) iter.next();

                            memobj = channelSortedCache.get(k);

                            // 0 acts as "nothing chosen yet"; after that, the entry with the
                            // smallest updated_time wins. Example: entries stamped 500, 200 and
                            // 900 give key of the 200 entry.
                            if (updated_time == 0 ||
                                    updated_time > memobj.updated_time) {

                                updated_time = memobj.updated_time;

                                key = k;
                            }
                        }

                        channelSortedCache.remove(key);

                        log.logDebug("[ reqChannelSortedResult ] 缓存大小超过限制，删除：" + key);

                    }

                    // The age is measured from when this thread finished parsing, not from any
                    // server-side time. A later hit is fresh for one hour after this moment.
                    newobj.updated_time = System.currentTimeMillis();
                    CloudDataRepository.channelSortedCache.put(url, newobj);
                    }

                    log.logDebug("[ reqChannelSortedResult ] 添加到缓存: " + url);

                    Bundle b = new Bundle();
                    // A clone is sent while the original stays in the map, matching the cache-hit
                    // path.
                    b.putParcelable(ChannelSortedResult.class.getName(), newobj.clone());
                    Message m = handler.obtainMessage(18800216, 0, 0);
                    m.setData(b);
                    m.sendToTarget();
                }
            }
        });
    }

    /**
     *
     * @param handler
     * @param url    专题详情也是按照指定的条件检索节目列表
     */
    public void requestSpecialTopicDetail(final Handler handler, final String url) {
        // No caching: every call fetches. Success and error replies share what 18800216 with the
        // channel-sorted results, so receivers must look at the Bundle key, which here is the
        // SpecialTopicDetailResult class name.
        CloudDataRepository.this.runAsync(new Runnable() {
            public void run() {

                String data = null;
                try {
                    StringPair result = ApiClient.fetchUrl(url);
                    data = result.first;
                } catch (ErrorCodedException e) {
                    e.printStackTrace();
                    sendErrorCode(handler, 18800216, e.code);
                    return;
                } catch (CodedException e) {
                    e.printStackTrace();
                    sendErrorCode(handler, 18800216, e.code);
                    return;
                }

                SpecialTopicDetailResult newobj =
                        SpecialTopicDetailResult.newInstance(data);
                if (newobj == null) {
                    log.logDebug("[ reqSpecialTopicResult ] JSON解析错误");
                    sendErrorCode(handler, 18800216, 1025);
                } else {
                    Bundle b = new Bundle();
                    b.putParcelable(SpecialTopicDetailResult.class.getName(), newobj.clone());
                    Message m = handler.obtainMessage(18800216, 0, 0);
                    m.setData(b);
                    m.sendToTarget();
                }
            }
        });
    }

    /**
     * 获取专题列表
     *
     * @param handler
     */
    public void requestSpecialTopicList(final Handler handler) {
        // Fetches a fixed topic-list URL each time with no cache and replies on what 18800216
        // under the SpecialTopicListResult class name.
        CloudDataRepository.this.runAsync(new Runnable() {
            public void run() {

                String data = null;
                try {
                    final String n_url = "http://static.video.example/tv/topic/getSpecialTopicList.json";

                    data = ApiClient.fetchResponse(n_url).first;
                } catch (ErrorCodedException e) {
                    e.printStackTrace();
                    sendErrorCode(handler, 18800216, e.code);
                    return;
                } catch (CodedException e) {
                    e.printStackTrace();
                    sendErrorCode(handler, 18800216, e.code);
                    return;
                }

                SpecialTopicListResult newobj =
                        SpecialTopicListResult.newInstance(data);
                if (newobj == null) {
                    log.logDebug("[ reqSpecialTopicListResult ] JSON解析错误");
                    sendErrorCode(handler, 18800216, 1025);
                } else {
                    Bundle b = new Bundle();
                    b.putParcelable(SpecialTopicListResult.class.getName(), newobj.clone());
                    Message m = handler.obtainMessage(18800216, 0, 0);
                    m.setData(b);
                    m.sendToTarget();
                }
            }
        });
    }


    /**
     * 获取明星热搜列表（替换热搜列表）
     *
     * @param handler
     * @param url    拼接在搜索地址之后的查询参数
     * {"code":"11000",
     * "data":[{"name":"明星1","url":"graphicurl1"},
     * {"name":"明星2","url":"graphicurl2"},
     * {"name":"明星3","url":"graphicurl3"},
     * {"name":"明星4","url":"graphicurl4"},
     * {"name":"明星5","url":"graphicurl5"},
     * {"name":"明星6","url":"graphicurl6"}],
     * "message":"succeed"}
     */
    public void requestCelebrityList(final Handler handler, final String url) {
        // The argument is appended verbatim after "?" and is not encoded here, so the caller must
        // pass a ready query string.
        final String n_url = "http://so.video.example/search?" + url;
        CloudDataRepository.this.runAsync(new Runnable() {
            public void run() {

                String data = null;

                try {
                    data = ApiClient.fetchResponse(n_url).first;
                } catch (ErrorCodedException e) {
                    e.printStackTrace();
                    sendErrorCode(handler, 18800216, e.code);
                    return;
                } catch (CodedException e) {
                    e.printStackTrace();
                    sendErrorCode(handler, 18800216, e.code);
                    return;
                }

                // This model is built with parse() and sent via copy() rather than
                // newInstance()/clone(). Replies still use what 18800216, keyed by the
                // CelebrityListResult class name.
                CelebrityListResult newobj = CelebrityListResult.parse(data);
                if (newobj == null) {
                    log.logDebug("[ reqSpecialTopicListResult ] JSON解析错误");
                    sendErrorCode(handler, 18800216, 1025);
                } else {
                    Bundle b = new Bundle();
                    b.putParcelable(CelebrityListResult.class.getName(), newobj.copy());
                    Message m = handler.obtainMessage(18800216, 0, 0);
                    m.setData(b);
                    m.sendToTarget();
                }
            }
        });
    }

    /**
     * 通过HTTP请求拉取周排行榜
     *
     * @param handler  与查询结果交互的handler
     */
    public void requestWeeklyHot(final Handler handler) {
        // Goes through the channel-sorted path, so repeated calls within an hour are answered from
        // the memory cache keyed by this fixed URL.
        requestChannelSortedResult(handler, "http://media.video.example/tv/weekly_hot");
    }

    /**
     * 从云端拉取视频的详细信息
     *
     * @param handler 与查询结果交互的handler
     * @param url     查询的URL地址
     */
    public void requestDetail(final Handler handler, final String url) {
        // Uncached fetch of one item's details. Replies use what 18800217, and the parsed object
        // is sent directly because no cache shares it.
        runAsync(new Runnable() {
            public void run() {

                String data = null;
                try {
                    StringPair pair = ApiClient.fetchMovieInfo(url);
                    data = pair.first;

                } catch (ErrorCodedException e) {
                    e.printStackTrace();
                    sendErrorCode(handler, 18800217, e.code);
                    return;
                } catch (CodedException e) {
                    e.printStackTrace();
                    sendErrorCode(handler, 18800217, e.code);
                    return;
                }

                Detail newobj = Detail.newInstance(data);
                if (newobj == null) {
                    log.logDebug("[ reqDetail ] JSON解析错误");
                    sendErrorCode(handler, 18800217, 1025);
                } else {
                    Bundle b = new Bundle();
                    b.putParcelable(Detail.class.getName(), newobj);
                    Message m = handler.obtainMessage(18800217, 0, 0);
                    m.setData(b);
                    m.sendToTarget();
                }
            }
        });
    }

    /**
     * The URL is chosen inside ApiClient. Replies and errors use what 18800227 with the AppConfig
     * class name as Bundle key.
     */
    public void requestAppConfig(final Handler handler) {
        runAsync(new Runnable() {
            public void run() {

                String data = null;
                try {
                    StringPair pair = ApiClient.fetchAppConfig();
                    data = pair.first;

                } catch (ErrorCodedException e) {
                    e.printStackTrace();
                    sendErrorCode(handler, 18800227, e.code);
                    return;
                } catch (CodedException e) {
                    e.printStackTrace();
                    sendErrorCode(handler, 18800227, e.code);
                    return;
                }

                AppConfig newobj = AppConfig.newInstance(data);
                if (newobj == null) {
                    log.logDebug("[ reqSublist ] JSON解析错误");
                    sendErrorCode(handler, 18800227, 1025);
                } else {
                    Bundle b = new Bundle();
                    b.putParcelable(AppConfig.class.getName(), newobj);
                    Message m = handler.obtainMessage(18800227, 0, 0);
                    m.setData(b);
                    m.sendToTarget();
                }
            }
        });
    }

    /**
     * 从云端拉取视频的子节目详细信息
     *
     * @param handler 与查询结果交互的handler
     * @param url     查询的URL地址
     */
    public void requestSublist(final Handler handler, final String url) {
        // Uncached sub-item fetch. Success and failure both use what 18800218.
        runAsync(new Runnable() {
            public void run() {

                String data = null;
                try {
                    StringPair pair = ApiClient.fetchMovieSublist(url);
                    data = pair.first;

                } catch (ErrorCodedException e) {
                    e.printStackTrace();
                    sendErrorCode(handler, 18800218, e.code);
                    return;
                } catch (CodedException e) {
                    e.printStackTrace();
                    sendErrorCode(handler, 18800218, e.code);
                    return;
                }

                Sublist newobj = Sublist.newInstance(data);
                if (newobj == null) {
                    log.logDebug("[ reqSublist ] JSON解析错误");
                    sendErrorCode(handler, 18800218, 1025);
                } else {
                    Bundle b = new Bundle();
                    b.putParcelable(Sublist.class.getName(), newobj);
                    Message m = handler.obtainMessage(18800218, 0, 0);
                    m.setData(b);
                    m.sendToTarget();
                }
            }
        });
    }

    /**
     * 从云端拉取视频播放地址
     *
     * @param handler 与查询结果交互的handler
     * @param id      节目ID
     * @param source  视频源
     */
    public void requestPlaySourceList(final Handler handler, final String id, final String source) {
        // The id and source are both passed to ApiClient. Replies use what 18800219 keyed by the
        // PlaySourceList class name.
        runAsync(new Runnable() {
            public void run() {

                String data = null;
                try {
                    StringPair pair = ApiClient.fetchPlaySources(id, source);
                    data = pair.first;
                } catch (ErrorCodedException e) {
                    e.printStackTrace();
                    sendErrorCode(handler, 18800219, e.code);
                    return;
                } catch (CodedException e) {
                    e.printStackTrace();
                    sendErrorCode(handler, 18800219, e.code);
                    return;
                }

                PlaySourceList newobj = PlaySourceList.newInstance(data);
                if (newobj == null) {
                    log.logDebug("[ reqPlaySourceList ] JSON解析错误");
                    sendErrorCode(handler, 18800219, 1025);
                } else {
                    Bundle b = new Bundle();
                    b.putParcelable(PlaySourceList.class.getName(), newobj);
                    Message m = handler.obtainMessage(18800219, 0, 0);
                    m.setData(b);
                    m.sendToTarget();
                }
            }
        });
    }

    /**
     * 请求云端缓存的视频地址
     *
     * @param handler
     * @param cid
     * @param gcid
     * @param url
     * @param sequence
     * @param source
     */
    public void requestCrackVodUrl(final Handler handler,
                                   final String cid,
                                   final String gcid,
                                   final String url,
                                   final Integer sequence,
                                   final String source) {
        runAsync(new Runnable() {
            public void run() {

                // The Bundle is built before the fetch so that network failures can still report
                // which sequence and source the reply belongs to.
                Bundle b = new Bundle();
                // putInt takes an int, so the Integer argument is unboxed here.
                b.putInt("sequence", sequence);
                b.putString("source", source);

                String data = null;
                try {
                    StringPair stringpair = ApiClient.fetchCrackedUrl(cid, gcid, url);
                    data = stringpair.first;
                } catch (ErrorCodedException e) {
                    e.printStackTrace();
                    // Unlike sendErrorCode, this puts the code in both args and also attaches the
                    // Bundle with sequence and source.
                    Message msgfail = handler.obtainMessage(18800223,
                            e.code, e.code);
                    msgfail.setData(b);
                    msgfail.sendToTarget();
                    return;
                } catch (CodedException e) {
                    e.printStackTrace();
                    Message msgfail = handler.obtainMessage(18800223,
                            e.code, e.code);
                    msgfail.setData(b);
                    msgfail.sendToTarget();
                    return;
                }

                CrackVodUrl newobj = CrackVodUrl.newInstance(data);
                if (newobj == null) {
                    log.logDebug("[ reqCrackVodUrl ] JSON解析错误");
                    // A parse failure goes through sendErrorCode, so that reply has code 1025 but
                    // no sequence or source in its data.
                    sendErrorCode(handler, 18800223, 1025);
                } else {
                    b.putParcelable(CrackVodUrl.class.getName(), newobj);
                    Message msgsucc = handler.obtainMessage(18800223, 0, 0);
                    msgsucc.setData(b);
                    msgsucc.sendToTarget();
                }
            }
        });
    }

    /**
     * 上报失效的url
     */
    public void reportCrackUrl(String type, int ec, ArrayList<PlayLink> links) {
        // The arguments are copied into final locals so the anonymous Runnable can read them.
        final String report_type = type;
        final int errcode = ec;
        final ArrayList<PlayLink> report_links = links;
        runAsync(new Runnable() {
            public void run() {

                // This is fire-and-forget: no handler is told anything. Every failure, including a
                // null list or a JSON error, ends in one of the catch blocks below.
                try {

                    JSONObject jo = new JSONObject();
                    jo.put("report_type", report_type);
                    jo.put("errcode", errcode);

                    JSONArray ja = new JSONArray();
                    // Each PlayLink contributes its toJson() output, in list order, to the
                    // report_list array beside report_type and errcode.
                    for (int i = 0; i < report_links.size(); i++) {
                        ja.put(report_links.get(i).toJson());
                    }

                    jo.put("report_list", ja);

                    LogUtil.logDebug("report", "reportCrackUrl:" + jo.toString());

                    // The response pair is read into a local and not used further.
                    StringPair stringpair = ApiClient.reportDeadLink(jo.toString());
                } catch (ErrorCodedException e) {
                    e.printStackTrace();
                } catch (CodedException e) {
                    e.printStackTrace();
                } catch (Exception e) {

                }

            }
        });
    }

    /**
     * 查询看看的节目映射信息
     *
     * @param handler
     * @param cid
     * @param sequence
     */
    public void requestKanKanMapping(final Handler handler, final String cid, final Integer sequence) {
        // The sequence is optional here: it is put into the Bundle only when non-null. Every
        // reply, success or failure, uses what 18800224.
        runAsync(new Runnable() {
            public void run() {

                Bundle b = new Bundle();
                if (sequence != null) {
                    b.putInt("sequence", sequence);
                }

                String data = null;
                try {
                    StringPair stringpair = ApiClient.fetchKankanMapping(cid);
                    data = stringpair.first;
                } catch (ErrorCodedException e) {
                    e.printStackTrace();
                    // Network failures carry the code in both args plus the Bundle; parse failures
                    // below go through sendErrorCode without it.
                    Message msgfail = handler.obtainMessage(18800224, e.code, e.code);
                    msgfail.setData(b);
                    msgfail.sendToTarget();
                    return;
                } catch (CodedException e) {
                    e.printStackTrace();
                    Message msgfail = handler.obtainMessage(18800224, e.code, e.code);
                    msgfail.setData(b);
                    msgfail.sendToTarget();
                    return;
                }

                KanKanMapping newobj = KanKanMapping.newInstance(data);
                if (newobj == null) {
                    log.logDebug("[ reqCrackVodUrl ] JSON解析错误");
                    sendErrorCode(handler, 18800224, 1025);
                } else {
                    b.putParcelable(KanKanMapping.class.getName(), newobj);
                    Message msgsucc = handler.obtainMessage(18800224, 0, 0);
                    msgsucc.setData(b);
                    msgsucc.sendToTarget();
                }
            }
        });
    }

    /**
     * The key and index are passed through to ApiClient unchanged. Replies use what 18800221.
     */
    public void requestRelations(final Handler handler, final String key, final int index) {
        runAsync(new Runnable() {
            public void run() {

                String data = null;
                try {
                    StringPair pair = ApiClient.fetchRelations(key, index);
                    data = pair.first;
                } catch (ErrorCodedException e) {
                    e.printStackTrace();
                    sendErrorCode(handler, 18800221, e.code);
                    return;
                } catch (CodedException e) {
                    e.printStackTrace();
                    sendErrorCode(handler, 18800221, e.code);
                    return;
                }

                Relations newobj = Relations.newInstance(data);
                if (newobj == null) {
                    log.logDebug("[ reqRelations ] JSON解析错误");
                    sendErrorCode(handler, 18800221, 1025);
                } else {
                    Bundle b = new Bundle();
                    b.putParcelable(Relations.class.getName(), newobj);
                    Message m = handler.obtainMessage(18800221, 0, 0);
                    m.setData(b);
                    m.sendToTarget();
                }
            }
        });
    }

    /**
     * 批量查询指定列表的节目信息
     *
     * @param handler
     * @param list
     */
    public void requestInfoList(final Handler handler, final ArrayList<InfoListRequesNode> list) {
        // Batch lookup: the node list is sent to the server as one JSON body and the combined
        // answer comes back as a single InfoList on what 18800222.
        runAsync(new Runnable() {
            public void run() {

                String data = null;
                try {
                    // data first holds the serialized request body, then is overwritten with the
                    // response text.
                    data = new InfoListReques(list).toJSONString();
                    StringPair pair = ApiClient.fetchInfoList(data);
                    data = pair.first;
                } catch (ErrorCodedException e) {
                    e.printStackTrace();
                    sendErrorCode(handler, 18800222, e.code);
                    return;
                } catch (CodedException e) {
                    e.printStackTrace();
                    sendErrorCode(handler, 18800222, e.code);
                    return;
                }

                InfoList newobj = InfoList.newInstance(data);
                if (newobj == null) {
                    log.logDebug("[ reqInfoList ] JSON解析错误");
                    sendErrorCode(handler, 18800222, 1025);
                } else {
                    Bundle b = new Bundle();
                    b.putParcelable(InfoList.class.getName(), newobj);
                    Message m = handler.obtainMessage(18800222, 0, 0);
                    m.setData(b);
                    m.sendToTarget();
                }
            }
        });
    }

    /**
     * Another static-file load with a 10,000 ms life. The class name serves as memory key, Bundle
     * key and disk file name.
     */
    public void requestTVConfig(final Handler handler) {
        loadStaticFile(handler,
                18800213,
                TVConfig.class.getName(),
                TVConfig.class.getName(),
                "http://static.video.example/tv/channels/config.json",
                TVConfig.class.getName(),
                R.raw.medialib_config,
                10 * 1000);
    }

    /**
     * The disk file name carries a "_13" suffix, while the memory cache key and Bundle key stay
     * the plain class name.
     */
    public void requestRecommendation(final Handler handler) {
        loadStaticFile(handler,
                18800214,
                Recommendation.class.getName(),
                Recommendation.class.getName(),
                "http://static.video.example/tv/index/recommendation.json",
                Recommendation.class.getName() + "_" + "13",
                R.raw.medialib_recommendation,
                10 * 1000);
    }

    /**
     * Static-file load for live channel data with a 10,000 ms life and a bundled raw fallback.
     */
    public void requestChannelClassfyInfo(final Handler handler) {
        loadStaticFile(handler,
                18800225,
                ChannelClassfyInfo.class.getName(),
                ChannelClassfyInfo.class.getName(),
                "http://static.video.example/tv/live/tv_live.json",
                ChannelClassfyInfo.class.getName(),
                R.raw.tv_live,
                10 * 1000);
    }

    /**
     * Static-file load for cycle channel data, same pattern and life as the others.
     */
    public void requestCycleChannelClassfyInfo(final Handler handler) {
        loadStaticFile(handler,
                18800230,
                CycleChannelClassfyInfo.class.getName(),
                CycleChannelClassfyInfo.class.getName(),
                "http://static.video.example/tv/live/channel.json",
                CycleChannelClassfyInfo.class.getName(),
                R.raw.cycle,
                10 * 1000);
    }

    /**
     * 通过后台接口查询内容
     * 支持搜索结果的内存缓存
     *
     * @param handler 与查询结果交互的handler
     * @param url     查询的URL地址
     * @param req_id  请求ID，随结果一起返回
     */
    public void requestSearchResult(final Handler handler, final String url, final String req_id) {
        // Same cache scheme as requestChannelSortedResult, but over searchResultCache with its
        // timestamp field: one-hour life, ten entries, oldest evicted first. The request id is
        // echoed in every success Bundle under "ReqID".
        runAsync(new Runnable() {
            public void run() {

                // A null id becomes "", so success replies always carry a ReqID string.
                final String reqID = req_id != null ? req_id : "";

                // 当前有缓存，发现时间比较新，直接返回上层；如果超时，则执行加载新数据的策略

                synchronized (searchResultCache) {
                if (searchResultCache.containsKey(url)) {
                    // A copy is taken so the sent object is not the one held in the map; expired
                    // entries are removed under the same lock.
                    SearchResult memobj = searchResultCache.get(url).copy();
                    if (!isExpired(memobj.timestamp, searchCacheExpiryMs)) {

                        log.logDebug("[ req search result ] 内存有缓存，并且文件没有过期: " + url);

                        String name = SearchResult.class.getName();
                        sendSearchResultWithReqId(handler, reqID, 18800226, name, memobj);
                        return;
                    } else {
                        searchResultCache.remove(url);
                    }
                }
                }

                String data = null;
                try {
                    // The lock is released during the fetch, so concurrent searches for one URL
                    // may both hit the network.
                    data = ApiClient.fetchRaw(url).first;
                } catch (ErrorCodedException e) {
                    e.printStackTrace();
                    // Error replies go through sendErrorCode and so carry no ReqID.
                    sendErrorCode(handler, 18800226, e.code);
                    return;
                } catch (CodedException e) {
                    e.printStackTrace();
                    sendErrorCode(handler, 18800226, e.code);
                    return;
                }

                SearchResult newobj =
                        SearchResult.newInstance(data);
                if (newobj == null) {
                    log.logDebug("[ req search result ] JSON解析错误");
                    sendErrorCode(handler, 18800226, 1025);
                } else {

                    // 内存缓存的数量限制，超出时删除最旧的一条

                    synchronized (searchResultCache) {
                    log.logDebug("[ req search result ] 缓存大小是: " + searchResultCache.size());

                    // Eviction runs when the map already holds ten entries, choosing the smallest
                    // timestamp; 0 marks that nothing has been chosen yet.
                    if (searchResultCache.size() >= searchCacheLimit) {

                        log.logDebug("[ req search result ] 缓存大小即将超过限制" + searchCacheLimit);

                        long updated_time = 0;

                        String key = null;

                        SearchResult memobj = null;

                        for (Iterator iter = searchResultCache.keySet().iterator();
                             iter.hasNext(); ) {

                            String k = (String) iter.next();

                            memobj = searchResultCache.get(k);

                            if (updated_time == 0 || updated_time > memobj.timestamp) {

                                updated_time = memobj.timestamp;

                                key = k;
                            }
                        }

                        searchResultCache.remove(key);

                        log.logDebug("[ req search result ] 缓存大小超过限制，删除：" + key);

                    }

                    // The entry is stamped on insertion, so it stays fresh for one hour from now.
                    newobj.timestamp = System.currentTimeMillis();
                    searchResultCache.put(url, newobj);
                    }

                    log.logDebug("[ req search result ] 添加到缓存: " + url);

                    // A copy is sent while newobj stays in the map.
                    sendSearchResultWithReqId(handler, reqID, 18800226, SearchResult.class.getName(), newobj.copy());
                }
            }


            // Adds the ReqID string beside the result. The what sent is fixed at 18800226, the
            // value both callers pass, and nothing is sent when the handler is null.
            private void sendSearchResultWithReqId(Handler h, String r, int wat, String name, Parcelable obj) {
                if (h != null) {
                    Bundle b = new Bundle();
                    b.putParcelable(name, obj);
                    b.putString("ReqID", r);
                    Message m = h.obtainMessage(18800226, 0, 0);
                    m.setData(b);
                    m.sendToTarget();

                }
            }
        });
    }

    /**
     * 远程拉取轮播节目列表
     *
     * @param handler 与后台的交互句柄
     * @param url     拉取的URL
     */
    public void requestCycleProgramResult(final Handler handler, final String url) {
        // Uncached fetch of a cycle program list. Every error reply uses what 18800231, while the
        // success reply uses 18800228, so receivers must handle both values.
        runAsync(new Runnable() {
            public void run() {
                String data = null;


                try {
                    StringPair result = ApiClient.fetchResponse(url);
                    data = result.first;
                    // The raw response text is printed to standard error before parsing.
                    System.err.println("strResult" + data);

                } catch (ErrorCodedException e) {
                    e.printStackTrace();
                    sendErrorCode(handler, 18800231, e.code);
                    return;
                } catch (CodedException e) {
                    e.printStackTrace();
                    sendErrorCode(handler, 18800231, e.code);
                    return;
                }


                CycleProgramResult newobj = CycleProgramResult.newInstance(data);
                if (newobj == null) {
                    // A parse failure sends 1025 on the error what without logging.
                    sendErrorCode(handler, 18800231, 1025);
                } else {
                    Bundle b = new Bundle();
                    b.putParcelable(CycleProgramResult.class.getName(), newobj);
                    Message m = handler.obtainMessage(18800228, 0, 0);
                    m.setData(b);
                    m.sendToTarget();
                }
            }
        });
    }

    /**
     * 从指定的Url中拉取静态文件，在拉取的过程中，会使用缓存文件的机制
     * 其过程步骤如下：
     * 1. 首先判断内存和磁盘中是否存在未过期的缓存，如果存在，则直接返回上层，否则转2
     * 2. 使用已过期的缓存；若没有任何缓存，则从APK本地的静态文件中读取，并先返回上层
     * 3. 最后去HTTP服务器进行查询，获取到数据后，放入内存和磁盘缓存，并再次返回上层
     * 即页面响应会更快，但需要上层能够处理多次状态刷新动作
     *
     * @param handler       处理句柄，当拉取动作完成后，会通过Message返回结果
     * @param msgWhat       Handler传递的类型
     * @param reqId         存储到Bundle中的Object名称
     * @param cacheKey      内存缓存索引
     * @param url           远程HTTP服务器的地址
     * @param fileName      存储在本地的文件名称
     * @param rawResId      APK中本地资源文件ID
     * @param cacheExpiryMs 文件缓存的时长，单位毫秒
     */
    private class StaticFileLoader implements Runnable {

        /**
         * May be null; sendParcelable and sendErrorCode then send nothing.
         */
        private Handler handler;

        private int msgWhat;

        /**
         * Used only as the Bundle key for the Parcelable; every caller here passes a class name.
         */
        private String reqId;

        /**
         * Key into the shared staticFileCache map, and also the first argument to
         * StaticFileBase.newInstance. Every caller here passes a class name.
         */
        private String cacheKey;

        private String url;

        /**
         * Name under which ApiClient loads and saves the object on local storage.
         */
        private String fileName;

        /**
         * Raw resource read only when neither memory nor disk yields an object.
         */
        private int rawResId;

        /**
         * Age limit in milliseconds, applied to both memory and disk copies.
         */
        private long cacheExpiryMs;

        /**
         * Only stores the arguments; all work happens in run() on the pool thread.
         */
        public StaticFileLoader(Handler handler,
                                int msgWhat,
                                String reqId,
                                String cacheKey,
                                String url,
                                String fileName,
                                int rawResId,
                                long cacheExpiryMs) {
            this.handler = handler;
            this.msgWhat = msgWhat;
            this.reqId = reqId;
            this.cacheKey = cacheKey;
            this.url = url;
            this.fileName = fileName;
            this.rawResId = rawResId;
            this.cacheExpiryMs = cacheExpiryMs;
        }

        /**
         * Steps in order: fresh memory copy, fresh disk copy, then any stale copy or the bundled
         * resource sent as an interim result. A server request follows, which either refreshes
         * timestamps on "not modified" or sends a second message with new data.
         */
        public void run() {

            LogUtil.logDebug("getStaticFileWithCache", "Msg:" + msgWhat);

            StaticFileBase cacheObj = null;

            // 在缓存中尝试获取文件信息
            synchronized (staticFileCache) {
            // A fresh hit is flagged and sent, and run() ends. A stale hit is removed from the
            // map, but cacheObj keeps it, so it is still sent as the interim result and its
            // if_modified_since is used for the server request.
            if (staticFileCache.containsKey(cacheKey)) {
                cacheObj = staticFileCache.get(cacheKey);
                if (!isExpired(cacheObj.updated_time, cacheExpiryMs)) {

                    log.logDebug("[ getStaticFileWithCache ] 内存有缓存，并且文件没有过期: " + fileName + "Msg:" + msgWhat);

                    // The flag is set on the shared cached instance while the lock is held, since
                    // other loader threads may read it.
                    cacheObj.isFromCache = true;

                    sendParcelable(handler, msgWhat, reqId, cacheObj);

                    return;
                } else {
                    staticFileCache.remove(cacheKey);
                }
            }
            }

            // 缓存中不存在文件信息，则尝试去磁盘中读取
            if (cacheObj == null) {
                // Disk is consulted only when memory had no entry at all; a stale memory copy
                // skips the disk.
                Object disk_obj = ApiClient.loadObject(XlShareApplication.instance, fileName);

                log.logDebug("[ getStaticFileWithCache ] 磁盘中存在的缓存文件 diskConfig:" + disk_obj + ",filename:" + fileName + "Msg:" + msgWhat);

                if (disk_obj != null) {
                    cacheObj = (StaticFileBase) disk_obj;
                    // A fresh disk copy is promoted into memory and sent, ending run(). A stale
                    // one stays in cacheObj and falls through to the interim send and the server
                    // request.
                    if (!isExpired(cacheObj.updated_time, cacheExpiryMs)) {

                        log.logDebug("[ getStaticFileWithCache ] 磁盘中存在缓存文件 并且 缓存文件未超时，直接返回缓存:" + fileName + "Msg:" + msgWhat);

                        synchronized (staticFileCache) {
                        staticFileCache.put(cacheKey, cacheObj);

                        cacheObj.isFromCache = true;
                        }

                        sendParcelable(handler, msgWhat, reqId, cacheObj);

                        return;
                    }
                } else {
                    cacheObj = null;
                }
            }

            // 最后，仍然没有缓存数据，则去找默认的APK配置文件

            if (cacheObj == null) {

                log.logDebug("[ getStaticFileWithCache ] 内存和磁盘都无缓存，从APK包中获取:" + fileName + "Msg:" + msgWhat);

                try {
                    // The bundled copy has if_modified_since cleared, so the later server request
                    // is an unconditional full fetch.
                    cacheObj = StaticFileBase.newInstance(cacheKey, rawResId);
                    if (cacheObj != null) {
                        cacheObj.if_modified_since = null;
                    } else {
                        log.logDebug("[ getStaticFileWithCache ] APK包中的JSON解析错误" + "Msg:" + msgWhat);
                        // A null parse of the bundled resource sends 1025 and stops before any
                        // network request.
                        sendErrorCode(handler, msgWhat, 1025);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    log.logDebug("[ getStaticFileWithCache ] 从APK包中读取数据错误" + "Msg:" + msgWhat);
                    // An exception while reading the resource sends 1023 instead and also stops.
                    sendErrorCode(handler, msgWhat, 1023);
                    return;
                }
            }


            // Reached with a stale memory copy, a stale disk copy, or the bundled copy. All three
            // are sent before the network call so the caller can show something at once.
            log.logDebug("[ getStaticFileWithCache ] 缓存已过期，先返回旧的缓存；与此同时，开始查询服务器，稍候更新缓存:" + fileName + "Msg:" + msgWhat);

            synchronized (staticFileCache) {
                // The flag is set under the cache lock because a stale memory object may be shared
                // with other loader threads.
                cacheObj.isFromCache = true;
            }

            sendParcelable(handler, msgWhat, reqId, cacheObj);

            StringPair resultHeader;
            try {
                // A conditional request is made when the local copy has a stored modified-since
                // value; otherwise the whole file is fetched.
                if (cacheObj != null && cacheObj.if_modified_since != null) {

                    resultHeader =
                            ApiClient.getUrlWithModifiedSince(url, cacheObj.if_modified_since);
                } else {

                    resultHeader = ApiClient.fetchUrl(url);
                }

            } catch (ErrorCodedException e) {
                e.printStackTrace();
                // The interim result has already been sent, so the receiver first gets data and
                // then this error code on the same what.
                sendErrorCode(handler, msgWhat, e.code);
                log.logDebug("[ getStaticFileWithCache ] 查询服务器，出错，错误码是 " + e.code + "Msg:" + msgWhat);
                return;
            } catch (CodedException e) {
                // Every CodedException reaching here is treated as "not modified". The local copy
                // gets a new updated_time, giving it another full life, and is marked not from
                // cache. It is stored in memory and on disk, and no second message is sent.
                e.printStackTrace();

                // 文件没有更新，直接返回之前的缓存数据
                log.logDebug("[ getStaticFileWithCache ] 查询服务器，返回304，直接返回缓存" + "Msg:" + msgWhat);

                synchronized (staticFileCache) {
                    cacheObj.updated_time = System.currentTimeMillis();
                    cacheObj.isFromCache = false;
                    staticFileCache.put(cacheKey, cacheObj);
                }
                ApiClient.saveObject(XlShareApplication.instance, fileName, cacheObj);
                return;
            }

            // Parsed with the same cache key as the local copy, from the response text in the
            // first element of the pair.
            StaticFileBase newObj = StaticFileBase.newInstance(cacheKey, resultHeader.first);

            if (newObj == null) {
                log.logDebug("[ getStaticFileWithCache ] 查询服务器，http请求返回的数据JSON解析错误");
                // On a parse failure nothing is sent or stored, so the caller keeps only the
                // interim result. A stale memory entry removed earlier stays absent.
                return;
            }

            log.logDebug("[ getStaticFileWithCache ] 查询服务器，获取到最新的数据:" + fileName + "Msg:" + msgWhat + ",context path:" + XlShareApplication.instance.getFilesDir());

            // The second element of the pair is kept as the modified-since value and passed to
            // getUrlWithModifiedSince on the next expired load.
            newObj.if_modified_since = resultHeader.second;
            newObj.updated_time = System.currentTimeMillis();
            newObj.isFromCache = false;
            synchronized (staticFileCache) {
                staticFileCache.put(cacheKey, newObj);
            }
            // Memory is updated before the disk write, so concurrent loaders can pick up the new
            // object even while saving is in progress.
            ApiClient.saveObject(XlShareApplication.instance, fileName, newObj);

            // The second message for this what carries the freshly fetched object, replacing the
            // interim result on the receiving side.
            sendParcelable(handler, msgWhat, reqId, newObj);
        }
    }

}
