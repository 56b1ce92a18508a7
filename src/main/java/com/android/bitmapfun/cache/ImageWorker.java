package com.android.bitmapfun.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.Log;
import android.widget.ImageView;

import com.android.bitmapfun.cache.CacheUtils.CacheParams;
import com.pingan.frame.util.Logger;

import java.lang.ref.WeakReference;

/**
 * This class wraps up completing some arbitrary long running work when
 * loading a bitmap to an ImageView. It handles things like using a memory and
 * disk cache, running the work in a background thread and setting a placeholder
 * image.
 */
public abstract class ImageWorker {
	protected Resources resources;
    private Bitmap loadingBitmap;

    private boolean fadeEnabled = false;// 是否开启加载渐显效果
    private boolean exitTasksEarly = false;
    protected boolean pauseWork = false;
    private final Object pauseLock = new Object();
    protected CacheUtils imageCache;
    private CacheParams cacheParams;

    protected ImageWorker(Context context) {
        resources = context.getResources();
    }
    
    /**
     * Load an image specified by the request into an ImageView (override
     * {@link ImageWorker#processBitmap(ImageRequest, LoadListener)} to define the processing
     * logic). The image cache set up with {@link ImageWorker#initCache(CacheUtils.CacheParams)}
     * is used if present. If the image is found in the memory cache, it is set immediately,
     * otherwise a {@link BitmapWorkerTask} will be created to asynchronously load the bitmap.
     *
     * @param request
     * @param imageView The ImageView to bind the result to.
     */
    public void loadImage(ImageRequest request, ImageView imageView) {
    	loadImage(request, imageView, loadingBitmap, null);
    }
    
    /**
     * Load an image specified by the request into an ImageView (override
     * {@link ImageWorker#processBitmap(ImageRequest, LoadListener)} to define the processing
     * logic). The image cache set up with {@link ImageWorker#initCache(CacheUtils.CacheParams)}
     * is used if present. If the image is found in the memory cache, it is set immediately,
     * otherwise a {@link BitmapWorkerTask} will be created to asynchronously load the bitmap.
     *
     * @param request
     * @param imageView The ImageView to bind the result to.
     * @param loadResId The resource identifier for the default image.
     */
    public void loadImage(ImageRequest request, ImageView imageView, int loadResId) {
    	loadImage(request, imageView, loadResId, null);
    }
    
    /**
     * Load an image specified by the request into an ImageView (override
     * {@link ImageWorker#processBitmap(ImageRequest, LoadListener)} to define the processing
     * logic). The image cache set up with {@link ImageWorker#initCache(CacheUtils.CacheParams)}
     * is used if present. If the image is found in the memory cache, it is set immediately,
     * otherwise a {@link BitmapWorkerTask} will be created to asynchronously load the bitmap.
     *
     * @param request
     * @param imageView The ImageView to bind the result to.
     * @param loadResId The resource identifier for the default image.
     * @param listener 图片加载的监听
     */
    public void loadImage(ImageRequest request, ImageView imageView, int loadResId, LoadListener listener) {
    	Bitmap tempBitmap = loadResourceBitmap(loadResId);
    	loadImage(request, imageView, tempBitmap, listener);
    }

    /**
     * Load an image specified by the request into an ImageView (override
     * {@link ImageWorker#processBitmap(ImageRequest, LoadListener)} to define the processing
     * logic). The image cache set up with {@link ImageWorker#initCache(CacheUtils.CacheParams)}
     * is used if present. If the image is found in the memory cache, it is set immediately,
     * otherwise a {@link BitmapWorkerTask} will be created to asynchronously load the bitmap.
     *
     * @param request the request who locate the image
     * @param imageView The ImageView to bind the result to.
     * @param loadingBitmap The placeholder image shown while loading.
     * @param listener a listener of bitmap loading
     */
    public void loadImage(ImageRequest request, ImageView imageView, Bitmap loadingBitmap, LoadListener listener) {
    	// A null or unavailable request shows only the placeholder. A recycled placeholder becomes
    	// an empty drawable. Any task already bound to the view is cancelled first, so its late
    	// result cannot replace the placeholder.
    	if(request == null || !request.isSourceAvailable()) {
    		Logger.warn(TAG, "imagecache manager 图片请求对象不可用");
    		cancelPotentialWork(request, imageView);
            imageView.setImageDrawable(new BitmapDrawable(resources, loadingBitmap != null && loadingBitmap.isRecycled() ? null : loadingBitmap));
            return;
    	}
        BitmapDrawable value = null;

        // The memory cache is consulted only when a cache was set up through initCache() and the
        // request allows memory caching. Otherwise every call starts a task.
        if (imageCache != null && request.isCacheMemoryAvailable()) {
            value = imageCache.get(request.getCacheKey());
        }

        // A memory hit is applied synchronously and the listener is called before this method
        // returns.
        if (value != null) {
            // Bitmap found in memory cache
            imageView.setImageDrawable(value);
            if (listener != null) {
            	if(value != null && value.getBitmap() != null) {
            		request.setLoadedSize(value.getBitmap().getWidth(), value.getBitmap().getHeight());
            	}
            	listener.onLoadFinished(request);
            }
        } else if (cancelPotentialWork(request, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView, listener);
            // The AsyncDrawable is set on the view before execution. Later calls and the task's
            // own getAttachedImageView() find the task through it. Without it, the task would
            // treat the view as reused and skip loading.
            final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, loadingBitmap, task);
            imageView.setImageDrawable(asyncDrawable);

            // Run the task on the custom AsyncTask's executor
            task.executeOnExecutor(CustomAsyncTask.DEFAULT_EXECUTOR, request);
        }
    }

    /**
     * This returns null when the resource is missing or is not a BitmapDrawable. Errors are
     * logged, not thrown.
     */
    public Bitmap loadResourceBitmap(int resId) {
    	Bitmap bitmap = null;
    	try {
    		Drawable d = resources.getDrawable(resId);
    		if(d != null && d instanceof BitmapDrawable) {
    			bitmap = ((BitmapDrawable)d).getBitmap();
    		}
    	} catch(Throwable t) {
    		Log.e(TAG, "failed to get resource bitmap.", t);
    	}
    	return bitmap;
    }

    /**
     * Sets up the image cache of this {@link ImageWorker} from the given
     * {@link CacheUtils.CacheParams} and starts a background flush of it.
     *
     * @param cacheParams The cache parameters to use for the image cache.
     */
    public void initCache(CacheParams cacheParams) {
    	// The flush below runs on a background ControlTask, so it may still be running when this
    	// returns.
    	this.cacheParams = cacheParams;
    	imageCache = CacheUtils.createDiskCache(this.cacheParams);
    	new ControlTask().execute(CACHE_COMMAND_FLUSH);
    }

    protected CacheUtils getImageCache() {
    	return imageCache;
    }

    /**
     * Cancels any pending work attached to the provided ImageView.
     *
     * @param request
     * @param imageView
     */
    public static boolean cancelPotentialWork(ImageRequest request, ImageView imageView) {
        // A task that has not reached doInBackground() still has a null request. So it is always
        // cancelled, even for an equal request.
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
        	final ImageRequest bitmapRequest = bitmapWorkerTask.request;
            // If the task's request is not yet set or it differs from the new request
            if (bitmapRequest == null || !bitmapRequest.equals(request)) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
                Logger.debug(TAG, "httpFrame cancelPotentialWork - cancelled work for " + request);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * @param imageView Any imageView
     * @return Retrieve the currently active work task (if any) associated with
     *         this imageView. null if there is no such task.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getTask();
            }
        }
        return null;
    }

    /**
     * The actual AsyncTask that will asynchronously process the image.
     */
    private class BitmapWorkerTask extends CustomAsyncTask<ImageRequest, Void, BitmapDrawable> {
        private final WeakReference<ImageView> imageViewReference;
        private LoadListener listener;
        private ImageRequest request;

        public BitmapWorkerTask(ImageView imageView, LoadListener listener) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.listener = listener;
        }

        @Override
        protected BitmapDrawable doInBackground(ImageRequest... params) {
            Logger.debug(TAG, "imagecache manager 图片加载任务开始");
            // The request becomes visible to cancelPotentialWork() only from this point on.
            request = params[0];
            final String dataKey = request.getCacheKey();
            BitmapDrawable drawable = null;

            // Wait here if work is paused and the task is not cancelled
            synchronized (pauseLock) {
                while (pauseWork && !isCancelled()) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException e) {}
                }
            }

            Bitmap bitmap = null;
            
			// Try to get bitmap from the cache
            if (imageCache != null && !isCancelled() && getAttachedImageView() != null
            		 && !exitTasksEarly) {
            	Logger.debug(TAG, "imagecache manager 正在从缩略图缓存中获取图片");
                bitmap = imageCache.getBitmap(dataKey);
            }
            
            // If the bitmap was not found in the cache,  then load it
            if (bitmap == null && !isCancelled() 
            		&& getAttachedImageView() != null && !exitTasksEarly) {
            	bitmap = processBitmap(params[0], listener);
            }
            
            // If the bitmap was processed, produce a drawable and store it in the cache for next time
            if(bitmap != null && !bitmap.isRecycled()) {
            	Logger.debug(TAG, "imagecache manager 图片获取成功" + "  width:" + bitmap.getWidth() + "  height:" + bitmap.getHeight());
            	request.setLoadedSize(bitmap.getWidth(), bitmap.getHeight());
            	// The drawable type depends on CompatUtils.isSupported(). The same drawable is
            	// both cached and returned.
            	if (CompatUtils.isSupported()) {
                    drawable = new BitmapDrawable(resources, bitmap);
                } else {
                    drawable = new CountingBitmapDrawable(resources, bitmap);
                }
                
                if (imageCache != null) {
                    imageCache.put(dataKey, drawable, request);
                }
            } else {
            	Logger.debug(TAG, "imagecache manager 图片获取失败");
            }

            Logger.debug(TAG, "imagecache manager 图片加载任务结束");
            return drawable;
        }

        /**
         * Once the image is processed, associates it to the imageView
         */
        @Override
        protected void onPostExecute(BitmapDrawable value) {
            // A cancelled task or an early exit discards the result. The listener is called only
            // when a drawable is actually set on a still-attached view, never on failure.
            if (isCancelled() || exitTasksEarly) {
                value = null;
            }

            final ImageView imageView = getAttachedImageView();
            if (value != null && imageView != null) {
                Logger.debug(TAG, "httpFrame onPostExecute - setting bitmap");
                setImageWithFade(imageView, value);
                if (listener != null) {
                	listener.onLoadFinished(request);
                }
            }
        }

        @Override
        protected void onCancelled(BitmapDrawable value) {
            // Waking every waiter lets this cancelled task leave the pause loop. Other tasks
            // re-check pauseWork and go back to waiting.
            super.onCancelled(value);
            synchronized (pauseLock) {
                pauseLock.notifyAll();
            }
        }

        /**
         * Returns the ImageView associated with this task as long as the ImageView's
         * task still points to this task as well. Returns null otherwise.
         */
        private ImageView getAttachedImageView() {
            final ImageView imageView = imageViewReference.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

            if (this == bitmapWorkerTask) {
                return imageView;
            }

            return null;
        }
    }

    /**
     * 重写下面方法来进行图片的原始数据加载
     * 在此方法中读取图片数据，并返回bitmap
     * @param imageRequest
     * @param listener 
     */
    protected abstract Bitmap processBitmap(ImageRequest imageRequest, LoadListener listener);

    /**
     * A custom Drawable that will be attached to the imageView while the work is in progress.
     * Contains a reference to the actual worker task, so that it can be stopped if a new binding is
     * required, and makes sure that only the last started worker task can bind its result.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        /**
         * The weak reference lets a finished or abandoned task be collected even while its
         * placeholder stays on the view.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Called when the processing is complete and the final drawable should be
     * set on the ImageView.
     *
     * @param imageView
     * @param drawable
     */
    private void setImageWithFade(ImageView imageView, Drawable drawable) {
        // The fade goes from the first layer to the result over FADE_IN_TIME (200 ms). The
        // background uses the worker's loadingBitmap field, not the placeholder passed to
        // loadImage().
        if (fadeEnabled) {
            final TransitionDrawable td = new TransitionDrawable(new Drawable[] { new ColorDrawable(android.R.color.transparent), drawable });
            // Set background to loading bitmap
            imageView.setBackgroundDrawable(new BitmapDrawable(resources, loadingBitmap));
            imageView.setImageDrawable(td);
            td.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageDrawable(drawable);
        }
    }

    /**
     * Pauses or resumes background work. While work is paused, worker tasks
     * wait before loading their image.
     * <p>
     * If work is paused, be sure setPauseWork(false) is called again,
     * or there is a risk the background thread will never finish.
     */
    public void setPauseWork(boolean pauseWork) {
        // Waiters are woken only on resume. Pausing takes effect when a task next reaches its wait
        // loop.
        synchronized (pauseLock) {
            this.pauseWork = pauseWork;
            if (!this.pauseWork) {
                pauseLock.notifyAll();
            }
        }
    }
    
    /**
     * While set, running tasks stop before loading and drop their results (a screen going away).
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        this.exitTasksEarly = exitTasksEarly;
    }

    public static interface LoadListener {
    	void onLoadProgress(ImageRequest request, long progress);
    	void onLoadFinished(ImageRequest request);
    }
    
    /**
     * These are the command codes understood by ControlTask.dispatchCommand().
     */
    protected static final int CACHE_COMMAND_CLEAR = 0;
    protected static final int CACHE_COMMAND_FLUSH = 1;
    protected static final int CACHE_COMMAND_CLOSE = 2;
    protected static final int CACHE_COMMAND_DESTROY = 3;
    private static final String TAG = "ImageWorker";
    private static final int FADE_IN_TIME = 200;
    
    /**
     * Runs a cache command in the background.
     */
    protected class ControlTask extends CustomAsyncTask {

        @Override
        protected Object doInBackground(Object... params) {
            return dispatchCommand((Object[]) params);
        }

        protected Void dispatchCommand(Object... params) {
            // The first argument must be one of the CACHE_COMMAND_* codes as an Integer. Other
            // codes do nothing.
            switch ((Integer) params[0]) {
                case CACHE_COMMAND_CLEAR:
                    clearCache();
                    break;
                case CACHE_COMMAND_FLUSH:
                    flushCache();
                    break;
                case CACHE_COMMAND_CLOSE:
                    closeCache();
                    break;
                case CACHE_COMMAND_DESTROY:
                    destroyCache();
                    break;
            }
            return null;
        }
    }
    
    /**
     * Flushes the image cache.
     */
    protected void flushCache() {
        if (imageCache != null) {
            imageCache.flush();
        }
    }

    /**
     * Clears the image cache associated with this ImageWorker object.
     */
    protected void clearCache() {
        if (imageCache != null) {
            imageCache.clear();
        }
    }

    /**
     * Closes the image cache associated with this ImageWorker object.
     */
    protected void closeCache() {
        if (imageCache != null) {
        	imageCache.close();
        }
    }
    
    /**
     * Destroys the image cache and drops the reference to it.
     */
    protected void destroyCache(){
    	if (imageCache != null) {
    		imageCache.destroy();
    		// Dropping the reference makes every later cache step in this class a no-op.
    		imageCache = null;
    	}
    }
}
