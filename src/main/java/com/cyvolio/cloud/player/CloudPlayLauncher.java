/*
 * Packs a cloud video's three quality-tier play URLs, their per-tier flags, file size, gcid,
 * source URL, cleaned title and task id into an Intent, then opens MergePlayActivity with it.
 * launch fills the tier-specific extras. putExtrasAndStart adds the shared ones with play mode 2.
 * startPlayActivity sets the target class and starts it from the caller's activity.
 */
package com.cyvolio.cloud.player;

import android.app.Activity;
import android.content.Intent;

import com.cyvolio.cloud.MergePlayActivity;
import com.cyvolio.cloud.manager.TitleCleaner;
import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.util.LogUtil;

public class CloudPlayLauncher 
{
    private static ClassLogger log = new ClassLogger(CloudPlayLauncher.class);
    private static CloudPlayLauncher instance = null;
    private CloudPlayLauncher() 
    {
    }
    
    /**
     * Lazily creates the single shared instance on first call; the launcher keeps no per-launch
     * state of its own.
     */
    public static CloudPlayLauncher getInstance() 
    {
        if (instance == null) {
            instance = new CloudPlayLauncher();
        }
        return instance;
    }
    
    public void launch(Activity activity, String normalurl, String highurl, String superurl, boolean isnormalvipurl, boolean ishighvipurl, boolean issuvipurl, boolean iscn, boolean iscn_hd, boolean iscn_sp, String name, String taskid,
    		String realGcid, long realFileSize, String orinurl) {

        Intent intent = new Intent();

        // Each tier is stored under the next key name down: normalurl goes to the "fluency_" key,
        // highurl to "normal_" and superurl to "high_". The three pairs of booleans follow the
        // same mapping.
        intent.putExtra("orin_url", orinurl);
        intent.putExtra("fluency_vod_play_url", normalurl);
        intent.putExtra("normal_vod_play_url", highurl);
        intent.putExtra("high_vod_play_url", superurl);
        intent.putExtra("play_file_size", realFileSize);
        intent.putExtra("task_gcid", realGcid);
        intent.putExtra("fluency_has_subtitle", isnormalvipurl);
        intent.putExtra("normal_has_subtitle", ishighvipurl);
        intent.putExtra("high_has_subtitle", issuvipurl);
        intent.putExtra("flency_is_fp", iscn);
        intent.putExtra("normal_is_fp", iscn_hd);
        intent.putExtra("high_is_fp", iscn_sp);
        LogUtil.logDebug("cloudplay","normal_url:"+normalurl+",high_url:"+highurl+",super_url:"+superurl+",normal:"+isnormalvipurl+",high:"+ishighvipurl+",super:"+issuvipurl+"normal_fp:"+iscn+",high_fp:"+iscn_hd+",super_fp:"+iscn_sp);
        // Play mode 2 is the same mode value that VodPlayMode passes to its base class.
        putExtrasAndStart(activity, intent, TitleCleaner.cleanTitle(name), taskid, 2);
    }

    private static void putExtrasAndStart(Activity activity, Intent intent, String name, String taskid, int play_mode) {
        intent.putExtra("play_file_name", name);
        intent.putExtra("task_cid", taskid);
        intent.putExtra("play_mode", play_mode);
        startPlayActivity(activity, intent);
    }

    private static void startPlayActivity(Activity activity, Intent intent) {
        LogUtil.logDebug("VodPlay", "开始启动播放器Activity");
        intent.setClass(activity, MergePlayActivity.class);
        activity.startActivity(intent);
    }
}
