package com.cyvolio.standin;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the data behind the app's web services (the media library, live TV, topics, apps,
 * accounts and the box): a few titles with their episodes and play sites, a few channels, topics,
 * apps and users. StandInServer computes every answer from these and the request.
 */
final class Catalog {

    /** id|type|title|initials|year|area (a lesson's: its school)|genres|director|actors|score|episodes|views|best quality|sites */
    private static final String[] TITLES = {
        "1001|movie|星河彼岸|xhba|2014|美国|科幻,冒险|陈默|林远,苏晴|8.6|1|98000|super|kankan,sohu.com",
        "1002|movie|长街旧事|cjjs|2012|中国|剧情|王川|苏晴,韩可|7.9|1|56000|high|kankan,qq.com",
        "1003|movie|雨夜追踪|yyzz|2014|香港|动作,悬疑|李岩|林远,周一|7.2|1|72000|super|sohu.com,qq.com",
        "1004|movie|南方来客|nflk|2013|中国|喜剧|赵亮|韩可,周一|6.8|1|43000|high|kankan",
        "1005|movie|冰原之狼|byzl|2013|美国|冒险,动作|陈默|林远|7.5|1|61000|super|qq.com",
        "1006|movie|第七封信|dqfx|2011|法国|爱情,剧情|杜兰|苏晴|8.1|1|38000|normal|sohu.com",
        "1007|movie|夏日微风|xrwf|2012|日本|爱情|山田|周一,韩可|7.0|1|29000|high|kankan,qq.com",
        "2001|teleplay|山城往事|scws|2013|中国|剧情,年代|王川|苏晴,韩可|8.3|4|120000|high|kankan,qq.com",
        "2002|teleplay|海风来信|hflx|2014|韩国|爱情|金哲|韩可|7.8|3|88000|super|sohu.com",
        "2003|teleplay|迷雾侦探|mwzt|2014|中国|悬疑|李岩|林远,周一|8.0|3|95000|high|kankan,sohu.com",
        "3001|tv|周末歌会|zmgh|2014|中国|音乐|刘洋|周一|7.1|3|66000|high|qq.com",
        "3002|tv|厨房大作战|cfdzz|2013|中国|美食,真人秀|刘洋|韩可|6.9|2|41000|normal|kankan",
        "3003|tv|一起去旅行|yqqlx|2014|中国|真人秀|张帆|林远,苏晴|7.4|2|53000|high|sohu.com",
        "4001|anime|小熊冒险记|xxmxj|2012|日本|冒险,儿童|山田||8.2|3|47000|high|kankan",
        "5001|documentary|大河之源|dhzy|2013|中国|自然|赵亮||8.8|2|35000|super|qq.com",
        "6001|lesson|数学漫谈|sxmt|2013|名校讲堂|数学|||7.6|2|21000|high|kankan",
        "7001|child|彩虹小镇|chxz|2014|中国|儿童|||7.9|2|19000|high|qq.com",
        "8001|vmovie|回家的路|hjdl|2014|中国|剧情|||7.3|1|17000|normal|sohu.com",
    };

    /** the channels, in the order of the channel page's tiles (the week's hot list and the topics follow) */
    static final String[] TYPES = {"movie", "teleplay", "tv", "anime", "lesson", "documentary", "child", "vmovie"};
    static final String[] TYPE_NAMES = {"电影", "电视剧", "综艺", "动漫", "公开课", "纪录片", "少儿", "微电影"};
    /** the app's numbers for TYPES (a celebrity's works list; the app names none for child: the next one) */
    static final int[] TYPE_CODES = {1, 2, 3, 4, 5, 7, 8, 6};
    /** pinyin initials of the people in TITLES, as the search keypad types them */
    static final String PEOPLE = ",林远:ly,苏晴:sq,韩可:hk,周一:zy,陈默:cm,王川:wc,李岩:ly,赵亮:zl,杜兰:dl,山田:st,金哲:jz,刘洋:ly,张帆:zf,";
    static final String[] YEARS = {"全部", "2014", "2013", "2012", "更早"};
    static final String[][] SORTS = {{"hot", "最热"}, {"votes", "好评"}, {"updates", "最新"}};
    static final String[][] SITES = {{"kankan", "看看"}, {"sohu.com", "搜狐"}, {"qq.com", "腾讯"}};
    static final String[] QUALITIES = {"normal", "high", "super"};
    /** topic id|title|genre of its titles */
    static final String[] TOPICS = {"101|科幻冒险|冒险", "102|爱情故事|爱情", "103|悬疑推理|悬疑"};
    /** id|name|version|size|intro */
    static final String[] APPS = {
        "1|影音助手|2.1.0|3.2MB|本地视频与音乐播放",
        "2|天气早知道|1.4.2|1.8MB|七天天气预报",
        "3|家庭相册|3.0.1|5.6MB|在电视上看照片",
    };
    /** user id|user name|nick name|member (1) or not (0) */
    static final String[] USERS = {"10001|viewer01|小明|0", "10002|viewer02|小红|0"};
    /** user id|the episode (id_n) or, after "bt:", the title whose episodes one BT task holds, in the user's cloud space */
    static final String[] CLOUD = {"10001|1001_1", "10001|2001_1", "10001|2001_2", "10001|bt:2003", "10002|5001_1", "10002|5001_2",
        "10002|1002_1", "10002|1003_1", "10002|1004_1", "10002|1005_1", "10002|1006_1", "10002|1007_1", "10002|2002_1", "10002|2002_2",
        "10002|bt:3001"};
    static final String LIVE_CLASSES = "新闻,体育,影视";
    /** class|name|uname, in class order, each class holding several channels as a real guide does */
    static final String[] LIVE = {"1|新闻一台|xinwen1", "1|新闻二台|xinwen2", "2|体育台|tiyu", "2|体育二台|tiyu2",
        "3|影视台|yingshi", "3|电影台|dianying"};
    /** name|type of the titles that the looping channel plays */
    static final String[] CYCLE = {"轮播影院|movie", "轮播剧场|teleplay"};
    static final String BOX_KEY = "BX7F3A9C21";
    static final String BOX_VERSION = "1.2.0";
    static final String LATEST_VERSION = "1.1.0";
    /** Versions older than this one are no longer served: their update is forced (type 3). */
    static final String OLDEST_SERVED_VERSION = "1.0";
    static final String IMG = "http://img.media.example/";
    static final String CDN = "http://pubnet.cdn.example/";
    static final String PAGES = "http://vod.videosite.example/";

    static final class Title {
        String id, type, title, initials, year, area, genres, director, actors, hd;
        double score;
        int episodes;
        long views;
        String[] sites;

        String poster() {
            return IMG + "poster/" + id + ".jpg";
        }

        String sub(int n) {
            return id + "_" + n;
        }

        String gcid(int n) {
            return sha1(sub(n));
        }

        /** an episode's length: a short film's few minutes, a film's 100, a series episode's 45 */
        int minutes() {
            return type.equals("vmovie") ? 8 : episodes == 1 ? 100 : 45;
        }

        /** what the channel's second filter names the title by: a short film's length, else its area (a lesson's school) */
        String place() {
            return !type.equals("vmovie") ? area : minutes() <= 10 ? "10分钟以内" : "10分钟以上";
        }

        String update() {
            return episodes == 1 ? "" : "全" + episodes + "集";
        }

        boolean has(String field, String word) {
            return ("," + field + ",").contains("," + word + ",");
        }
    }

    static String initials(String name) {
        int at = PEOPLE.indexOf("," + name + ":");
        return at < 0 ? "" : PEOPLE.substring(at + name.length() + 2, PEOPLE.indexOf(',', at + 1));
    }

    final List<Title> titles = new ArrayList<Title>();

    Catalog() {
        for (String row : TITLES) {
            String[] f = row.split("\\|", -1);
            Title t = new Title();
            t.id = f[0];
            t.type = f[1];
            t.title = f[2];
            t.initials = f[3];
            t.year = f[4];
            t.area = f[5];
            t.genres = f[6];
            t.director = f[7];
            t.actors = f[8];
            t.score = Double.parseDouble(f[9]);
            t.episodes = Integer.parseInt(f[10]);
            t.views = Long.parseLong(f[11]);
            t.hd = f[12];
            t.sites = f[13].split(",");
            titles.add(t);
        }
    }

    Title find(String id) {
        for (Title t : titles) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    /** The title and episode whose gcid starts with the given prefix, or null. */
    Object[] byGcid(String prefix) {
        for (Title t : titles) {
            for (int n = 1; n <= t.episodes; n++) {
                if (prefix.length() >= 16 && t.gcid(n).startsWith(prefix)) {
                    return new Object[] {t, n};
                }
            }
        }
        return null;
    }

    static String typeName(String type) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].equals(type)) {
                return TYPE_NAMES[i];
            }
        }
        return type;
    }

    /** The hash the download engine gives an address (getUrlHashByUrl(url, 0) of stubs/native/engine.c), which the cloud keys files by. */
    static String urlHash(String url) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 40; i += 16) {
            long h = 0xcbf29ce484222325L + i;
            for (byte b : (url + "|0").getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
                h = (h ^ (b & 0xff)) * 0x100000001b3L;
            }
            out.append(String.format("%016X", h), 0, Math.min(16, 40 - i));
        }
        return out.toString();
    }

    static String sha1(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
            StringBuilder b = new StringBuilder();
            for (byte x : d) {
                b.append(String.format("%02X", x & 0xff));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
