/*
 * Shows the subtitle cue for the current playback position, reading cues in windows from a
 * per-file CaptionDatabase. setCaptionPath picks the database and charset, and updateCaption is
 * fed positions. A position inside the cached window is resolved on the spot by a binary search. A
 * position outside it clears the text and starts a background load. Each load replaces captionList
 * and the cacheStart/cacheEnd bounds on a worker thread, then posts message 123456 to the handler.
 * The handler shows the cue if the position still falls in the new window and releases the loading
 * flag.
 */
package com.cyvolio.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.cloud.database2.CaptionCue;
import com.cyvolio.cloud.database2.CaptionDatabase;
import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.PrefsHelper;

import java.util.ArrayList;

public class CaptionTextView extends TextView{
   private ClassLogger logger = new ClassLogger(CaptionTextView.class);
   private String captionPath = null;
   private int currentPosition = 0;
   /**
    * Cues sorted by start time, which findCaption's binary search relies on; loadCaptions replaces
    * the whole list rather than filling it.
    */
   ArrayList<CaptionCue> captionList = new ArrayList<CaptionCue>(100);
   /**
    * Start of the first cached cue and end of the last one; they are only updated when a load
    * returns at least one cue.
    */
   int cacheStart;
   int cacheEnd;
   /**
    * Set by hideCaption. While true, updateCaption ignores positions, and setCaptionPath reloads
    * even when given the same path again.
    */
   private boolean pathChanged = false;
   /**
    * Guarded by loadLock, so only one loader thread queries at a time; it stays true until the
    * handler has processed the load result.
    */
   private boolean loading = false;
   CaptionDatabase captionDb = null;
   private String charset;
   private Object loadLock = new Object();
   private PrefsHelper charsetDetector;

   /**
    * Created with the no-argument Handler constructor, so it runs on the thread that built the
    * view, which is where setText must happen.
    */
   private Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         switch (msg.what) {
         // captions finished loading in the background thread
         case 123456:
            if(captionList != null && captionList.size() > 0){
               // A load can finish after the position moved on, so the cue is only shown if the
               // view is still active and the latest position lies inside the new window.
               if(!pathChanged && currentPosition>=cacheStart && currentPosition <= cacheEnd){
                  showCaption(currentPosition);
               }
            }
            // Clearing the flag and waking one waiting loader here, rather than in the worker,
            // keeps loads from overlapping with the display of a previous result.
            synchronized (loadLock) {
               loading = false;
               loadLock.notify();
            }
            break;
         }
      }
   };

   public CaptionTextView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      charsetDetector = new PrefsHelper(context);
   }

   public CaptionTextView(Context context, AttributeSet attrs) {
      super(context, attrs);
      charsetDetector = new PrefsHelper(context);
   }

   public CaptionTextView(Context context) {
      super(context);
      charsetDetector = new PrefsHelper(context);
   }

   public void setCaptionPath(String capitonPath){
      // Same path with pathChanged false is a no-op; after hideCaption the same path is accepted
      // again and reloaded.
      if(capitonPath == null || (capitonPath.equals(this.captionPath) && !pathChanged))
         return;
      this.captionPath = capitonPath;
      pathChanged = false;
      setVisibility(View.VISIBLE);
      setText("");
      // Each caption file has its own database, named after the path with ".db" appended.
      captionDb = CaptionDatabase.getInstance(this.getContext(), captionPath+".db");
      captionList.clear();
      // The charset is stored in preferences under the caption path itself and defaults to
      // "utf-8".
      charset = charsetDetector.getString(capitonPath, "utf-8");
      LogUtil.logDebug("Caption", "view path:"+capitonPath+",charset:"+charset);
      // Loads around the last position received, which is 0 until updateCaption has been called.
      loadCaptions(currentPosition);
   }

   public void updateCaption(int position){
         // Repeating the same position does nothing, so the view does not redo the search or the
         // load.
         if(pathChanged || captionPath == null || currentPosition == position){
            return;
         }
         currentPosition = position;
         if(captionList != null && captionList.size() > 0){
            // Inclusive bounds. For example, with a window of 4940 to 61000, position 61000 is
            // searched locally and 61001 triggers a reload.
            if(position >= cacheStart && position <= cacheEnd){
                showCaption(position);
            }else{
               setText("");
               // Both directions reload centred on the new position; the window is rebuilt rather
               // than extended.
               if(position < cacheStart){
                  loadCaptions(currentPosition);
               }else{
                  loadCaptions(currentPosition);
               }
            }
         }else{
            setText("");
            loadCaptions(currentPosition);
         }
   }

   /**
    * Shows the cached cue at position. A binary search over the whole cached list; returning null
    * means the position falls in a gap between cues, and the text is cleared.
    */
   private void showCaption(int position){
      CaptionCue mCaption = findCaption(0, captionList.size()-1,position); 
      if(mCaption != null)
      {
         setText(Html.fromHtml(mCaption.content));
         logger.logDebug("mCaption=" + mCaption.content);
         LogUtil.logDebug("caption", "mCaption=" + mCaption.content);
      }else{
         setText("");
      }
   }

   public void hideCaption(){
      pathChanged = true;
      setVisibility(View.GONE);
   }

   /** 
    * 二分查找算法 特点：每次都是比较中间的元素 
    */  
   public CaptionCue findCaption(int leftIndex, int rightIndex, int currentPosition) {  
      // An empty or crossed range ends the search with null, which showCaption treats as a gap and
      // shows as cleared text.
      if (leftIndex < 0 || rightIndex < 0 || leftIndex > rightIndex) {  
          return null;  
      }  
      // This form of the midpoint avoids int overflow from left + right.
      int mid = leftIndex + (rightIndex - leftIndex) / 2;  
      CaptionCue c = mid<captionList.size() ? captionList.get(mid) : null;  
      if (c == null) {  
         return null;  
      } else if (c.start.millis <= currentPosition && c.end.millis >= currentPosition) {  
         return c;  
      } else if (c.end.millis < currentPosition) {  
         return findCaption(mid + 1, rightIndex, currentPosition);  
      } else if (c.start.millis > currentPosition){  
         return findCaption(leftIndex, mid - 1, currentPosition);  
      }  
      return null;  
   } 

   private void loadCaptions(final int pos){
         new Thread(new Runnable() {
            public void run() {
               synchronized (loadLock) {
                  // Waits in a loop, since notify wakes only one thread and the flag may already
                  // be taken again.
                  while (loading) {
                     try {
                        loadLock.wait();
                     } catch (InterruptedException e) {
                        e.printStackTrace();
                     }
                  }
                  loading = true;

                  long ctime = SystemClock.uptimeMillis();
                  // Queries starting 60 below the requested position, so pos 5000 passes 4940,
                  // together with 100 and the stored charset.
                  captionList = captionDb.queryCaptions(pos-60, 100, charset);
                  LogUtil.logDebug("VideoCaptionManager", "load real caption data:" + (SystemClock.uptimeMillis() - ctime));

                  if(captionList != null && captionList.size() > 0){
                     cacheStart = captionList.get(0).start.millis;
                     cacheEnd = captionList.get(captionList.size()-1).end.millis;
                  }
                  // Posted even when the result is empty, because the handler is the only place
                  // that clears loading; skipping it would block every later load.
                  handler.obtainMessage(123456).sendToTarget();
               }
            }
         }).start();
   }
}
