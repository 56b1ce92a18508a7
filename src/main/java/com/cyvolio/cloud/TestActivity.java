/*
 * Runs a subtitle check off the main thread: CaptionLoadThread copies the caption.ass asset into
 * the app's private files directory, picks the text encoding and a checker from the file
 * extension, runs the check, then deletes the copy. CaptionStore.DEBUG is turned on before the
 * thread starts.
 */
package com.cyvolio.cloud;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.widget.TextView;

import com.cyvolio.cloud.subtitle.parser.AssSubtitleChecker;
import com.cyvolio.cloud.database2.CaptionStore;
import com.cyvolio.cloud.database2.CharsetDetector;
import com.cyvolio.cloud.database2.ExistenceChecker;
import com.cyvolio.cloud.subtitle.parser.SccSubtitleChecker;
import com.cyvolio.cloud.subtitle.parser.SrtSubtitleChecker;
import com.cyvolio.cloud.subtitle.parser.StlSubtitleChecker;
import com.cyvolio.cloud.subtitle.parser.XmlSubtitleChecker;
import com.cyvolio.cloud.util.FileHelper;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.tvcloud.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TestActivity extends Activity{
	
	public TextView aTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_channel_list);
		
		// Set before the thread starts, so it is already true for anything the thread runs.
		CaptionStore.DEBUG = true;
		CaptionLoadThread lt = new CaptionLoadThread();
		lt.start();
    	
	}
	
	/**
     * 将资源中的测试字幕复制到应用文件目录并解析
     */
    class CaptionLoadThread extends Thread {
    	
    	/**
    	 * Copies in 1 KB chunks until read returns 0 or less; exceptions are caught and ignored,
    	 * so a failed copy leaves no file or only part of it.
    	 */
    	public void copyAssetToFile(String filename ){
    		 AssetManager aManager = getAssets();
             try {
		         InputStream is = aManager.open(filename);
		
		         FileOutputStream fos = openFileOutput(filename,MODE_PRIVATE);
		         
		         byte bytes[] = new byte[1024];
		         int length;
		         while ((length = is.read(bytes)) > 0) 
		         {
		             fos.write(bytes, 0, length);
		         }
		         
		         is.close();
		         fos.close();
	        } 
             
	        catch (FileNotFoundException e) {
	        } 
             
	        catch (IOException e) {
	        }
    	}

        @Override
        public void run() {           
        	copyAssetToFile("caption.ass");
        	// Matches where openFileOutput wrote the copy: the files directory plus the same name.
        	String filepath = getFilesDir().getPath() + "/caption.ass";
            FileHelper fileHelper = new FileHelper();
            String encoding = "utf-8";
            LogUtil.logDebug("BatchOperateDB", "path:" + filepath);
                        	
        	File fleSubtitle = new File(filepath);
            LogUtil.logDebug("BatchOperateDB", "file exists:" + fleSubtitle.exists());
        	// Only the file header is tested; if it is not UTF-8, the detected charset replaces
        	// the default "utf-8".
        	if (!fileHelper.isUtf8Encoded(fileHelper.readFileHeader(filepath))) {

        		encoding = CharsetDetector.detectCharset(filepath);
        	}        	

    		ExistenceChecker checker = null;
    		// The suffix of the full path picks the checker, so "caption.ass" selects
    		// AssSubtitleChecker.
    		if (filepath.endsWith("srt")
    				|| filepath.endsWith("chs")) {
    			checker = new SrtSubtitleChecker();
    		} else if (filepath.endsWith("ssa")
    				|| filepath.endsWith("ass")) {
    			checker = new AssSubtitleChecker();
    		} else if (filepath.endsWith("xml")) {
    			checker = new XmlSubtitleChecker();
    		} else if (filepath.endsWith("scc")) {
    			checker = new SccSubtitleChecker();
    		} else if (filepath.endsWith("stl")) {
    			checker = new StlSubtitleChecker();
    		}

    		checker.check(filepath, encoding, TestActivity.this);   
			
            // The copied file is removed once the check has run.
            if (fleSubtitle != null && fleSubtitle.exists()) {
                fleSubtitle.delete();
            }
			
        }
        
      
    }
	
	
}
