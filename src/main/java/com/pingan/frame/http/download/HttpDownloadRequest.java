/*
 * Runs a GET download that saves a resource under a directory and answers with an
 * HttpDownloadResponse holding the local file path. Before connecting, onPreExecute() returns a
 * path already recorded under the cache key mCacheXmlUrl, except for HttpBitmapRequest. If nothing
 * is recorded, it sets the request URL from the given URL or from a token lookup.
 * onPreExecute(conn) adds a Range header from a stored record. onDoingExecute streams the body to
 * a file, or keeps it in memory for bitmap requests when space is short, and executeContent
 * records the resulting path under the same cache key.
 */
package com.pingan.frame.http.download;

import android.content.Context;

import com.pingan.frame.http.HttpHelper;
import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpResponse;
import com.pingan.frame.http.HttpThread;
import com.pingan.frame.http.bitmap.HttpBitmapRequest;
import com.pingan.frame.http.listener.TokenCallback;
import com.pingan.frame.upload.TokenManager;
import com.pingan.frame.util.AppFluxLog;
import com.pingan.frame.util.AppLog;
import com.pingan.frame.util.DownloadFileSaveUtil;
import com.pingan.frame.util.FileUtils;
import com.pingan.frame.util.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;

public class HttpDownloadRequest extends HttpRequest{
    
    /**
     * Log tag used by every AppLog call in this class.
     */
    private final String TAG="HttpDownloadRequest";
    
    /**
     * Style names a caller may pass as styleName. A full URL gets the style added as a "/style"
     * path segment, and the cache key gets it added directly.
     */
    public static final String STYLE_NAME_VIDEO_LOW = "android_low";
    
    public static final String STYLE_NAME_VIDEO_NORMAL = "android";
    
    public static final String STYLE_NAME_VIDEO_HIGH = "android_high";
    
    /**
     * mSavePath 保存路径
     */
    private final String mSavePath;
    
    /**
     * mFileName url
     */
    private final String mFileName;
    
    /**
     * mStyleName   图片  视频风格
     */
    private final String mStyleName;
    
    /**
    * TokenCallback
    */
    private final TokenCallback mTokenCallback;
    
    /**
    * mCacheXmlUrl 本地数据xml缓存的路径或url
    */
    protected String mCacheXmlUrl;
    
    /**
     * 保存文件到sd卡中的名称
     */
    private String mSaveFileName;
    
    /**
    * mContext Context
    */
    protected Context mContext;
    
    /**
    * mSaveFilePath   sd中保存文件的名字     (包含保存的地址)
    */
    private String mSaveFilePath;
    
    
    /***
     * 是否需要支持断点续传
     */
    private boolean isNeedContinueDownload=false;
    
    /**
    * mDownloadFileSave
    */
    private DownloadFileSaveUtil.DownloadRecord mDownloadFileSave;
    
    /**
     * 下载文件的长度   不包含已经下载的文件
     */
    protected long mContentLength=-1;
    
    /**
     * 下载静态资源
     * @param context context
     * @param url 文件地址
     * @param savePath 文件保存路径
     */
    public HttpDownloadRequest(Context context, String url, String savePath){
        // The URL is left null here and set later in onPreExecute(). Null arguments become "" so
        // that equals() and isComplete() never meet null fields.
        super(null, "GET");
        mContext = context;
        mSavePath = ((savePath == null) ? "" : savePath);
        mFileName = ((url == null) ? "" : url);
        mStyleName = "";
        mTokenCallback = null;
        // Without a style, the cache key is the URL itself.
        mCacheXmlUrl=mFileName;
    }
    
    /**
     * 下载静态资源,token 获取 接口  内部实现
     * @param context context
     * @param url 文件地址
     * @param savePath 文件保存路径
     * @param tokenCallback TokenCallback
     */
    public HttpDownloadRequest(Context context, String url, String savePath, TokenCallback tokenCallback){
        super(null, "GET");
        mContext = context;
        mSavePath = ((savePath == null) ? "" : savePath);
        mFileName = ((url == null) ? "" : url);
        mStyleName = "";
        // A non-null callback replaces TokenManager as the source of the token in getToken().
        mTokenCallback = tokenCallback;
        mCacheXmlUrl=mFileName;
    }
    
    /**
     * 下载动态资源  视频
     * @param context context
     * @param url 文件地址
     * @param savePath 文件保存路径
     * @param styleName 风格名称
     * @param tokenCallback TokenCallback
     */
    public HttpDownloadRequest(Context context, String url, String savePath, String styleName, TokenCallback tokenCallback){
        super(null, "GET");
        mContext = context;
        mSavePath = ((savePath == null) ? "" : savePath);
        mFileName = ((url == null) ? "" : url);
        mStyleName = ((styleName == null) ? "" : styleName);
        mTokenCallback = tokenCallback;
        // The style is added with no separator, so "v.mp4" with "android_low" gives the key
        // "v.mp4android_low". This keeps each style of one URL in its own record.
        if (!StreamUtil.isEmpty(styleName)){
             mCacheXmlUrl = mFileName+styleName;
        }else{
            mCacheXmlUrl = ""+mFileName;
        }
    }
    
    public String getStyleName(){
        return mStyleName;
    }
    
    public String getSavePath(){
        return mSavePath;
    }
    
    public String getFileName(){
        return mFileName;
    }

    @Override
    public boolean isComplete(){
        // Rejects the request when the URL or the save directory is empty, and logs which one is
        // missing. Nulls were already mapped to "" by the constructors.
        boolean isSucess = false;
        if (StreamUtil.isEmpty(mFileName)){
            AppLog.e(TAG, "httpFrame 下载地址不能为空");
        }else if (StreamUtil.isEmpty(mSavePath)){
            AppLog.e(TAG, "httpFrame 下载完成后的保存地址不能为空");
        }else{
            isSucess = true;
        }
        return isSucess;
    }


    @Override
    public long getReadTimeout(){
        // Both the read and connect timeouts return the same fixed 40000.
        return 40000;
    }


    @Override
    public long getConnectTimeout(){
        return 40000;
    }

    @Override
    public Object getParamData(){
        // A download sends no parameters or body.
        return null;
    }


    @Override
    public int getFirstLevel(){
        return mFirstLevel;
    }

    @Override
    public int getRequestType(){
        return 2;
    }

    @Override
    public HttpResponse createErrorResponse(int errorCode, HttpRequest request){
        // Error responses carry only the code and have no file path.
        return new HttpDownloadResponse(errorCode, request);
    }


    @Override
    public HttpResponse onPreExecute() throws Exception{
        //bitmap 请求 下载  单独处理  因为此处是普通的文件下载  保存到本地sd卡中 其他自己负责  所以忽略缓存
        if (!(this instanceof HttpBitmapRequest)){
            //查找是否已经保存在本地了  如果已经保存在本地了  直接返回数据  减少一次下载
            String saveFilePath = DownloadFileSaveUtil.loadPath(mContext,mCacheXmlUrl);
            // A recorded path skips the network entirely and returns a success response (state 0)
            // for that path.
            if (saveFilePath != null){
                AppLog.i(TAG, "httpFrame "+" threadName:"+Thread.currentThread().getName()+" 已经找到本地路径的文件无需下载");
                return new HttpDownloadResponse(0, this, saveFilePath);
            }
        }
        
        //带协议的完整url直接使用
        if (HttpHelper.hasProtocol(mFileName)){
            if (mStyleName != null && mStyleName.length() > 0){
                setUrl(mFileName + "/" + mStyleName);
            }else{
                setUrl(mFileName);
            }
        }else{//需要校验的
            // Without a protocol, the URL is the URL-decoded "Token" value from getToken().
            setUrl(URLDecoder.decode(getTokenStr()));
        }
        // Null means no ready response was produced here, and the URL is now set for the
        // connection.
        return null;
    }

   
    /***
     * 获取token  起调用token 获取接口成功
     * @return HashMap<String,String>
     * @throws Exception
     */
    private HashMap<String, String> getToken() throws Exception {
        HashMap<String, String> maps = null;
        // With no callback, the default map from TokenManager is used as returned. A callback that
        // yields null makes this throw, so the request fails instead of going on without a URL.
        if (mTokenCallback == null){//内部实现
            maps = TokenManager.getDefaultTokenMap();
        }else{
            maps = mTokenCallback.getToken(this);
            if (maps == null){
                AppLog.e(TAG, "httpFrame "+" threadName:"+Thread.currentThread().getName()+"  threadName:"+Thread.currentThread().getName()+" getToken  token 获取失败");
                throw new Exception("httpFrame getToken  token 获取失败");
            }
        }
        return maps;
    }
    
    
    /***
     * 获取 token  即安全校验url  经过接口处理的url
     * @return String
     * @throws Exception
     */
    private String getTokenStr() throws Exception {
        String authString = null;
        HashMap<String, String> maps = getToken();
        if (maps != null) {
            // Only the "Token" entry is read. A missing key gives null.
            authString = maps.get("Token");
        }else { 
            //返回空
            AppLog.e(TAG, "httpFrame threadName:"+Thread.currentThread().getName()+" getTokenStr  token 获取失败");
        }
        return authString;
    }
    
    public String getCacheUrl(){
        return mCacheXmlUrl;
    }

    /***
     * 获取文件后缀名
     * @return String
     */
    public String getExtension(HttpURLConnection conn) {
        String filename = null;
        // The name offered by the server in Content-Disposition takes priority over the URL.
        String disposition = conn.getHeaderField("Content-Disposition");
        if (disposition != null) {
            int index = disposition.indexOf("filename");
            // Skips "filename" plus the two characters after it, so for `filename="a.mp4"` the
            // start lands on `a` and the end drops the closing quote, giving `a.mp4`. An unquoted
            // value keeps its last character.
            int start = index + 10;
            int end = disposition.endsWith("\"") ? disposition.length() - 1 : disposition.length();
            // Index at least 0 means "filename" is present. The start-not-past-end check guards
            // headers too short to hold a value.
            if (index >= 0 && start <= end) {
                filename = disposition.substring(start, end);
            }
        }
        if (filename == null) {
            // With no usable header, the extension comes from the request URL.
            filename = getFileName();
        }
        String extension = FileUtils.getFileExtension(filename);
        // An extension holding a path separator or ".." could add directory parts to the saved
        // file path, so it is replaced by "".
        if (extension != null && (extension.indexOf('/') >= 0 || extension.indexOf('\\') >= 0
                || extension.indexOf(File.separatorChar) >= 0 || extension.contains(".."))) {
            return "";
        }
        return extension;
    }
 
    @Override
    public HttpResponse onDoingExecute(HttpURLConnection conn) throws Exception {
        HttpResponse result = null;
        InputStream is = conn.getInputStream();
        
        //http返回值中包含的content-Length的长度    就是服务器响应的文件的总长度
        mContentLength=conn.getContentLength();
        
        InputStream httpInStream = is;
        byte[] temp = new byte[1024];
        int length = 0;
        int contentLength = 0;
        //　根据url进行解析文件类型  如是mp3    avi  等
        String extension=getExtension(conn);
           
        //根据mSavePath内存卡中的剩余空间储存到内存卡或内存中
        if (FileUtils.getFreeSpace(mSavePath) > mContentLength){
            AppLog.i(TAG, "httpFrame threadName:"+Thread.currentThread().getName()+" onDoingExecute 手机拥有足够内存，先保存进内存卡中");
            
            //保存下载文件的路径
            if (mSaveFileName==null||mSaveFileName.trim().equals("")){
                mSaveFilePath = mSavePath + File.separator + FileUtils.generateUniqueName();
                if (extension!=null&&extension.length()>0){
                    mSaveFilePath+="."+extension;
                }
            }else{
                mSaveFilePath = mSavePath +File.separator+ mSaveFileName;
            }
            File file = new File(mSaveFilePath);
            file.createNewFile();
            FileOutputStream fileOutputStream = null;
            try{
                fileOutputStream = new FileOutputStream(file);
                // Progress is sent after every chunk of up to 1024 bytes, with the running total
                // and mContentLength, which can be -1.
                while ((length = httpInStream.read(temp)) != -1) {
                    contentLength += length;
                    fileOutputStream.write(temp, 0, length);
                    HttpThread.dispatchProgress(this, contentLength, mContentLength);
                }
            }catch (Exception e){
                // Any read or write error becomes a plain Exception. The finally block still
                // flushes and closes the file.
                throw new Exception("下载失败   IO流处理出错");
            }finally{
                if (fileOutputStream != null){
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
            }
            
            // Logs the downloaded size as the file's length on disk. Upload size is not tracked.
            AppFluxLog.i("AppFluxLog", "上行:未知" + "      " + "下行:" + file.length()
                    + "   " + "时间:" + AppFluxLog.LOG_TIME_FORMAT.format(new Date(System.currentTimeMillis())) + "   url:"
                    + mUrl);

          //进行处理后一些必要的处理逻辑
            result = executeContent(mSaveFilePath, extension,contentLength);
        }else{
            //bitmap 图片请求
            if (this instanceof HttpBitmapRequest){
                // Only bitmap requests fall back to memory when space is short. The whole body is
                // buffered before it is handed on.
                AppLog.i(TAG, "httpFrame threadName:"+Thread.currentThread().getName()+" onDoingExecute 手机内存卡空间不足，只能采用内存");
                //直接把数据放在内存中  待使用
                ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
                while ((length = httpInStream.read(temp)) != -1) {
                    contentLength += length;
                    HttpThread.dispatchProgress(this, contentLength, mContentLength);
                    outputstream.write(temp, 0, length);
                }
                byte[] contentByte = outputstream.toByteArray();
                outputstream.flush();
                outputstream.close();
                
                AppFluxLog.i("AppFluxLog", "上行:未知" + "      " + "下行:" + contentByte.length
                        + "   " + "时间:" + AppFluxLog.LOG_TIME_FORMAT.format(new Date(System.currentTimeMillis())) + "   url:"
                        + mUrl);
                result = executeContent(contentByte, extension,contentLength);
            }else{
                //如果sd中空间不足    无法满足保存文件的大小    就不会去做下载的操作
                result = new HttpDownloadResponse(4, this);
            }
        }
        return result;

    }
    
    /**
     * 将内存中的数据保存到内存卡
     * @param content
     * @return HttpResponse
     */
    protected HttpResponse executeContent(byte[] content, String extension,long fileSize) {
        // FileUtils.saveFile writes the buffered bytes into mSavePath and returns the path that
        // the record and response then use.
        String path = FileUtils.saveFile(mSavePath, extension, content);
        return executeContent(path, extension,fileSize);
    }
    
    /**
     * 记录本地保存路径
     * @param path
     * @return HttpResponse
     */
    protected HttpResponse executeContent(String path, String extension,long fileSize){
      
        //保存到数据结构中      
        DownloadFileSaveUtil.save(mContext, mCacheXmlUrl, new DownloadFileSaveUtil.DownloadRecord(path));
        
        HttpResponse httpResponse=new HttpDownloadResponse(0, this, path);
        return httpResponse;
    }

    @Override
    public void onPostExecute(boolean isSuccess){
        // On failure with resume enabled, the partial file's path and the expected length are
        // stored under the resolved mUrl, not under mCacheXmlUrl.
        if (!isSuccess && isNeedContinueDownload){
            //下载失败时保存断点续传信息
            DownloadFileSaveUtil.save(mContext, mUrl, new DownloadFileSaveUtil.DownloadRecord(mSaveFilePath, mContentLength));
        }
    }
    
    public boolean equals(Object obj){
        if (obj instanceof HttpDownloadRequest){
            HttpDownloadRequest tempRequest = (HttpDownloadRequest)obj;
            // Two requests are equal when URL, style and save directory all match. Token callback
            // and save file name are not compared.
            if (mFileName.equals(tempRequest.getFileName()) && mStyleName.equals(tempRequest.getStyleName())
                    && mSavePath.equals(tempRequest.getSavePath())){
                return true;
            }
        }
        return false;
    }
    
    /**
     * 
    * @Description: 下载的文件直接保存为指定的名字   并不一定非是默认的名字
    * @param saveFileName
    */
    public void setSaveFileName(String saveFileName) {
        this.mSaveFileName=saveFileName;
        
        // The name is also added to the cache key, so one URL saved under different names keeps
        // separate records. Call this before execution, because onPreExecute reads the key, and
        // each extra call adds the name again.
        this.mCacheXmlUrl=this.mCacheXmlUrl+mSaveFileName;
    }

    /**
     * 
    * @Description: 是否需要启用断点续传
    * @param isNeedContinueDownload
     */
    private void setNeedContinueDownload(boolean isNeedContinueDownload) {
        this.isNeedContinueDownload = isNeedContinueDownload;
    }

    @Override
    public void onPreExecute(HttpURLConnection conn) throws Exception {
        //不管是任何类型的下载  都查找本地是否有未完成的下载记录
        mDownloadFileSave=DownloadFileSaveUtil.load(mContext,mCacheXmlUrl);
        if (mDownloadFileSave!=null){
            if (mDownloadFileSave.getStatus()==300){
                conn.setRequestProperty("Range", "bytes=" +mDownloadFileSave.actualSize); 
            }
        }
    }
}
