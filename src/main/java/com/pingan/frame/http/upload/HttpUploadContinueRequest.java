/*
 * Uploads a local file in blocks and chunks as a chain of POST steps driven by one request object.
 * onPreExecute opens the file, compressing a large image first, then fetches a token, sets the
 * upload header and prepares the first block request. Each onDoingExecute call checks the server's
 * CRC32 for the chunk just sent, advances the byte count and rewrites this object's URL, header
 * and body for the next step. The steps run as block start, chunk puts within a block, the next
 * block, and finally a make-file request whose reply becomes the result holding the file name and
 * download address. The byte count, block index and checksum array are shared across these calls,
 * so the calls must run in order on one object.
 */
package com.pingan.frame.http.upload;

import android.graphics.Bitmap;

import com.pingan.frame.http.HttpOperateException;
import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpResponse;
import com.pingan.frame.http.HttpThread;
import com.pingan.frame.http.listener.TokenCallback;
import com.pingan.frame.upload.TokenManager;
import com.pingan.frame.util.AppLog;
import com.pingan.frame.util.BitmapUtils;
import com.pingan.frame.util.FileUtils;
import com.pingan.frame.util.StreamUtil;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该类描述了上传文件的请求类<br>
 * <ul>
 * <li>1.请求类,存储对应的请求needHeader、url、data信息</li>
 * <li>2.上传文件时用到的一些key等</li>
 * </ul>
 * 
 * 
 */
public class HttpUploadContinueRequest extends HttpRequest{
    private final String TAG = "HttpUploadContinueRequest";
    /** 文件只可读的标志符 */
    private final String FILE_ONLY_READ = "r";
    public static final String FILE_TYPE_OTHER = "0";
    public static final String FILE_TYPE_IMAGE = "1";
    public static final String FILE_TYPE_SOUND = "2";
    public static final String FILE_TYPE_VIDEO = "3";
    public static final String BIZ_TYPE_PRIVATE = "0";
    public static final String BIZ_TYPE_COMM = "1";
    /** 缓冲区 */
    private byte[] mParameter;
    /** 输入上传文件的对象 */
    private RandomAccessFile mFileIO;
    /** 当前处理的块的索引 */
    private int mCurBlockIndex;
    /** 上传文件的总字节数 */
    private long mUpLoadFileLength;
    /** 已经上传的字节数 */
    private long mHasUploadBytes;
    /** 块的数量 */
    private int mBlockCount;
    /** [0]...[blk_count]里分别记录的是每个block的校验值 */
    private String[] mCheckSumArrary;
    private String mInitJsonMessage;
    private String mBucketName;
    private String mUploadFileName;
    /**
     * Width and height bounds passed to BitmapUtils.decodeFile when a large image is shrunk before
     * upload.
     */
    private int mMaxMeasureHeight = 960;
    private int mMaxMeasureWidth = 960;
    /**
     * Set only when an image was compressed; onPostExecute deletes this file.
     */
    private String mTempFilePath;
    private String mFilePath;
    private final String mFileType;
    private final String mBizType;
    /**
     * Prefix for the download address in the final response; it stays null for the private
     * business type, and the address is then the bare file name.
     */
    private String mHostUrl;
    private TokenCallback mTokenCallback;
    /**
     * Null path, file type or business type become empty strings, so equals and the type checks
     * can call equals on them.
     */
    public HttpUploadContinueRequest(String filePath,String fileType,String bizType,TokenCallback tokenCallback) {
        super(null, "POST");
        mFilePath = filePath==null?"":filePath;
        mHasUploadBytes = 0;
        mFileType = fileType==null?"":fileType;
        mBizType = bizType==null?"":bizType;
        mTokenCallback = tokenCallback;
    }

    /**
     * Stores its arguments as given, without the null replacement done by the four-argument
     * constructor.
     */
    public HttpUploadContinueRequest(String filePath,String initJsonMessage,String fileType,String bizType,TokenCallback tokenCallback) {
        super(null, "POST");
        mFilePath = filePath;
        mInitJsonMessage = initJsonMessage;
        mFileType = fileType;
        mBizType = bizType;
        mTokenCallback = tokenCallback;
    }
    
    /**
     * 设置bucket名称
     * 
     * @param bucketName  bucket名称
     */
    private void setBucketName(String bucketName){
        this.mBucketName = bucketName;
    }

    /**
     * 返回文件类型
     * 
     * @return
     */
    public String getFileType(){
        return mFileType;
    }
    
    /**
     * 返回业务类型
     * 
     * @return
     */
    public String getBizType(){
        return mBizType;
    }
    
    /**
     * 设置获取token的回调
     * @param tokenCallback
     */
    public void setTokenCallback(TokenCallback tokenCallback){
        this.mTokenCallback = tokenCallback;
    }
    
    @Override
    public boolean isComplete() {
        // An empty path makes the request incomplete; the reason is only logged.
        if (StreamUtil.isEmpty(mFilePath)){
            AppLog.e(TAG, "httpFrame 上传的文件不能为空");
            return false;
        }
        return true;
    }

    @Override
    public long getReadTimeout() {
        return 40000;
    }

    @Override
    public long getConnectTimeout() {
        return 40000;
    }

    @Override
    public Object getParamData() throws Exception {
        // Body for the current step: the next chunk's bytes, or the checksum payload for the
        // make-file step; it is null between consuming a chunk and preparing the next.
        return mParameter;
    }

    @Override
    public HttpResponse createErrorResponse(int stateCode, HttpRequest httpTask) {
        // Error results use the upload response class too, so listeners receive the same type on
        // failure.
        return new HttpUploadContinueResponse(stateCode, httpTask);
    }

    @Override
    public HttpResponse onPreExecute() throws Exception {
        // The setup below runs only while no file is open, so calling this method again does not
        // restart an upload already in progress.
        if(mFileIO == null){
            File file = new File(getFilePath());
            //图片大于150K时，进行压缩
            if(FILE_TYPE_IMAGE.equals(mFileType) && file.length()/1024 > 150){
                // The size is compared in whole kilobytes: 153600 bytes gives 150 and is sent as
                // is, while 154624 bytes gives 151 and is decoded within the bounds and saved as a
                // temporary file next to the original.
                String ext = FileUtils.getFileExtension(getFilePath());
                Bitmap bitmap = BitmapUtils.decodeFile(getFilePath(), mMaxMeasureWidth, mMaxMeasureHeight, null);
                mTempFilePath = FileUtils.saveImage(bitmap, FileUtils.getParentDir(getFilePath()), ext);
                mFileIO = new RandomAccessFile(mTempFilePath, FILE_ONLY_READ);
            }else{
                mFileIO = new RandomAccessFile(getFilePath(), FILE_ONLY_READ);
            }
            // Length, block count and checksum slots come from the file actually read, which is
            // the compressed copy when one was made, so the byte counts match what is sent.
            mUpLoadFileLength = mFileIO.length();
            mBlockCount = HttpUploadUtil.getBlockCount(mUpLoadFileLength);
            mCheckSumArrary = new String[mBlockCount];
            mCurBlockIndex = 0;
            mHasUploadBytes = 0;
            //第一步:获取服务器分配的bucket名称和生成对应的文件名
            HashMap<String, String> tokenMap = getToken();
            // The bucket name is parsed out of the Etc value; see getBucketName.
            String bucketName = getBucketName(tokenMap.get(TokenCallback.KEY_ETC));
            // The server-side name is the jid value, a generated unique part, a dot and the
            // extension of the original path.
            String fileName = tokenMap.get(TokenCallback.KEY_JID)+FileUtils.generateUniqueName()+"."+FileUtils.getFileExtension(getFilePath());
            setBucketName(bucketName);
            setFileName(fileName);
            //第二步-1:设置首次发送时的token和content-type
            setUploadHeader(tokenMap.get(TokenCallback.KEY_TOKEN),null);
            // Only the private business type leaves mHostUrl null; any other value, including an
            // empty string, uses the Etc address as the download prefix.
            if(!mBizType.equals(BIZ_TYPE_PRIVATE)){
                mHostUrl = tokenMap.get(TokenCallback.KEY_ETC);
            }
            //第二步-2:发送第一个块(mkblk)
            mParameter = HttpUploadUtil.nextChunk(mFileIO, mHasUploadBytes, mUpLoadFileLength,
                    mCurBlockIndex, mBlockCount);
            // The first request goes to the fixed upload host with the length from
            // makeBlockLength; later chunk puts and the make-file request use the host returned in
            // the server's reply.
            setUrl(HttpUploadUtil.UP_HOST + "/mkblk" + "/"
                    + HttpUploadUtil.makeBlockLength(mHasUploadBytes, mUpLoadFileLength, mCurBlockIndex,mBlockCount));
        }
        return null;
    }
    /**
     * 获取对应的bucketname
     * 
     * @param httpAddress
     * @return
     */
    private String getBucketName(String httpAddress){
        int begIndex = httpAddress.indexOf("//");
        int endIndex = httpAddress.indexOf(".");
        return httpAddress.substring(begIndex+2,endIndex);
    }

    @Override
    public void onPreExecute(HttpURLConnection conn) throws Exception {
    }

    @Override
    public HttpResponse onDoingExecute(HttpURLConnection conn) throws Exception {
        // Every reply body is read as one JSON object; a reply that does not parse throws and ends
        // the chain.
        InputStream inputStream = conn.getInputStream();
        long backLength = conn.getContentLength();
        String jsonString = StreamUtil.readString(inputStream);
        JSONObject jsonData = new JSONObject(jsonString);
        HttpUploadContinueResponse httpUploadResponse;
        // Only the make-file step's URL contains "/rs-mkfile/", so this branch handles the last
        // reply.
        if (mUrl.contains("/rs-mkfile/")) {
            // The locally generated file name replaces any "key" the server sent, so the response
            // reports the name chosen in onPreExecute.
            jsonData.put(HttpUploadContinueResponse.KEY_FILE_NAME, getFileName());
            httpUploadResponse = new HttpUploadContinueResponse(0,this,jsonData,mHostUrl);
        } else {
            // 服务器返回的ctx、checksum、host等信息
            String ctx = jsonData.getString("ctx");
            String checksum = jsonData.getString("checksum");
            String upHost = jsonData.getString("host");
            // A mismatch throws before the byte count moves, so the failed chunk is never counted
            // as uploaded.
            if (!checkUploadCrc32(jsonData, mParameter)) {
                //上传的数据不匹配
                throw new Exception("onDoingExecute  实质上传的文件和想要上传得文件不一致");
            }
            // The body is cleared once counted, so getParamData returns null until the next step
            // fills it.
            mHasUploadBytes += mParameter.length;
            mParameter = null;
            if (HttpUploadUtil.isBlockEnd(mHasUploadBytes, mUpLoadFileLength, mBlockCount,
                    mCurBlockIndex)) {// 大块结束
                // Only the checksum from the reply to a block's last chunk is kept, one per block,
                // for the make-file body.
                mCheckSumArrary[mCurBlockIndex] = checksum;
                // Reaching the full length here means the last block has just ended, so the next
                // request is the make-file step; otherwise a new block starts.
                if (mHasUploadBytes == mUpLoadFileLength) {// 文件的最后一个字节已上传
                    AppLog.i(TAG,"httpFrame  threadName:"+Thread.currentThread().getName()+" onDoingExecute  上传文件成功,正在请求服务器创建文件");
                    httpUploadResponse = getMakeFileResponse(upHost,mCheckSumArrary,mBucketName,mFileIO,mUpLoadFileLength);
                } else {
                    AppLog.i(TAG,"httpFrame  threadName:"+Thread.currentThread().getName()+" onDoingExecute  已经成功地处理了"+mCurBlockIndex+"大块,正在构建下一块");
                    httpUploadResponse = getNextBlockResponse(mHasUploadBytes,mUpLoadFileLength,mCurBlockIndex,mBlockCount,mFileIO);
                }
            } else {// 小块数据
                AppLog.i(TAG,"httpFrame  threadName:"+Thread.currentThread().getName()+" onDoingExecute  已经成功地处理了一个小块,正在构建下一个小块");
                // Within a block, the ctx from the reply goes into the next chunk's URL, which
                // links the chunks of that block together.
                httpUploadResponse = getNextChunkResponse(upHost,ctx,mHasUploadBytes,mUpLoadFileLength,mCurBlockIndex,mBlockCount,mFileIO);
            }
            AppLog.i(TAG,"httpFrame  threadName:"+Thread.currentThread().getName()+" onDoingExecute  已上传:"+mHasUploadBytes+
                   "  总大小:"+mUpLoadFileLength+"  当前块:"+mCurBlockIndex+"  总块数:"+mBlockCount);
        }
        //发送进度
        postUploadProgress();
        return httpUploadResponse;
    }
    //检查crc32
    private boolean checkUploadCrc32(JSONObject jsonObject,byte[] src) throws JSONException{
        long crc32Output = 0;
        // org.json yields an Integer when the number fits in an int and a Long otherwise, and
        // CRC32 values run up to 2^32-1, so both forms are read; any other type leaves 0.
        Object crc32Object = jsonObject.get("crc32");
        if (crc32Object instanceof Long) {
            crc32Output = ((Long) crc32Object).longValue();
        } else if (crc32Object instanceof Integer) {
            crc32Output = ((Integer) crc32Object).intValue();
        }
        CRC32 crc32 = new CRC32();
        crc32.update(mParameter, 0, mParameter.length);
        // CRC32.getValue gives the unsigned 32-bit checksum as a long, so it compares directly
        // with the widened server value.
        if (crc32Output != crc32.getValue()) {
            AppLog.e(TAG, "httpFrame  threadName:"+Thread.currentThread().getName()+" onDoingExecute  实质上传的文件和想要上传得文件不一致");
            return false;
        }
        return true;
    }

    /**
     * 获取下一个块的响应
     * 
     * @param upHost
     * @param ctx
     * @param hasUploadBytes
     * @param upLoadFileLength
     * @param curBlockIndex
     * @param blockCount
     * @param fileIO
     * @return
     * @throws Exception 
     */
    private HttpUploadContinueResponse getNextChunkResponse(String upHost,String ctx,long hasUploadBytes,long upLoadFileLength,
            int curBlockIndex,int blockCount,RandomAccessFile fileIO) throws Exception{
        // The token is fetched again for every step, so the callback or the default map is
        // consulted once per request.
        String token = getTokenStr();
        setUploadHeader(token, null);
        // The URL is the reply's host, "/bput/", the block's ctx and the offset computed by
        // getBlockOffset for the next chunk.
        setUrl(upHost + "/bput" + "/" + ctx + "/"
                + HttpUploadUtil.getBlockOffset(hasUploadBytes, upLoadFileLength, curBlockIndex, blockCount));
        mParameter = HttpUploadUtil.nextChunk(fileIO, hasUploadBytes, upLoadFileLength, curBlockIndex, blockCount);
        return new HttpUploadContinueResponse(0,this,this);
    }
    
    /**
     * 获取下一个分块的响应(主要是设置url和参数信息)
     * 
     * @param hasUploadBytes
     * @param upLoadFileLength
     * @param curBlockIndex
     * @param blockCount
     * @param fileIO
     * @return
     * @throws Exception 
     */
    private HttpUploadContinueResponse getNextBlockResponse(long hasUploadBytes,long upLoadFileLength,
            int curBlockIndex,int blockCount,RandomAccessFile fileIO) throws Exception{
        // The index moves on first, so the mkblk length and chunk are computed for the block
        // being started.
        mCurBlockIndex ++;
        curBlockIndex = mCurBlockIndex;
        String token = getTokenStr();
        setUploadHeader(token, null);
        // A new block always goes to the fixed UP_HOST, not to the host from the last reply.
        setUrl(HttpUploadUtil.UP_HOST + "/mkblk" + "/"
                + HttpUploadUtil.makeBlockLength(hasUploadBytes, upLoadFileLength, curBlockIndex,blockCount));
        mParameter = HttpUploadUtil.nextChunk(fileIO, hasUploadBytes, upLoadFileLength, curBlockIndex, blockCount);
        return new HttpUploadContinueResponse(0,this,this);
    }
    
    /**
     * 获取创建文件的步骤
     * 
     * @param upHost
     * @param checkSumArrary
     * @param upLoadFileLength
     * @throws Exception 
     */
    private HttpUploadContinueResponse getMakeFileResponse(String upHost,String[] checkSumArrary,String bucketName,
            RandomAccessFile fileIO,long upLoadFileLength) throws Exception{
        // Every byte has been read by now, so the file is closed; mFileIO keeps the closed object,
        // so onPreExecute will not reopen it.
        fileIO.close();
        // The target is "bucket:fileName", URL-safe encoded into the path along with the file size
        // and the encoded mime type.
        String entryURI = bucketName+":"+getFileName();
        //所有的块结束后，调用/mkfile接口请求创建文件
        String mimeType = "application/octet-stream";
        String paramString = "/mimeType/" + HttpUploadUtil.urlsafeEncodeString(mimeType.getBytes());
        String token = getTokenStr();
        String contentType = "application/octet-stream";
        // This is the only step that sets a Content-Type header.
        setUploadHeader(token, contentType);
        setUrl(upHost + "/rs-mkfile" + "/" + HttpUploadUtil.urlsafeEncodeString(entryURI.getBytes())
                + "/fsize" + "/" + String.valueOf(upLoadFileLength) + paramString);
        mParameter = HttpUploadUtil.getCheckSums(checkSumArrary);
        return new HttpUploadContinueResponse(0,this,this);
    }

    /**
     * 设置要上传得文件名称
     * 
     * @param uploadFileName
     */
    private void setFileName(String uploadFileName){
        mUploadFileName = uploadFileName;
    }
    
    private String getFileName(){
        return mUploadFileName;
    }
    
    /**
     * 设置上传数据的头部信息
     * 
     * @param token
     */
    private void setUploadHeader(String token,String contentType){
        // A fresh map replaces the headers on each call, so nothing from an earlier step carries
        // over; a null token or type simply leaves that header out.
        HashMap<String, Object> headerMap = new HashMap<String, Object>();
        if(token != null){
            headerMap.put("Authorization", "UpToken " + token);
        }
        if(contentType != null){
            headerMap.put("Content-Type", contentType);
        }
        this.setHeaderMap(headerMap);
    }
    
    private String getFilePath(){
        return mFilePath;
    }
    
    /**
     * 获取token
     * 
     * @return
     * @throws Exception
     */
    private HashMap<String, String> getToken() throws Exception {
        HashMap<String,String> tokenMap;
        //没有设置默认的tokenCallback的情况
        if(mTokenCallback == null){
            tokenMap = TokenManager.getDefaultTokenMap();
        }else{
            tokenMap = mTokenCallback.getToken(this);
            // A callback that returns null throws, which stops the current step of the upload.
            if(tokenMap == null){
                AppLog.e(TAG,"httpFrame  threadName:"+Thread.currentThread().getName()+" getToken  token 获取失败");
                throw new Exception("httpFrame getToken  token 获取失败");
            }
        }
        return tokenMap;
    }
    
    private String getTokenStr() throws Exception{
        HashMap<String,String> tokenMap = getToken();
        if(tokenMap != null){
            return tokenMap.get(TokenCallback.KEY_TOKEN);
        }else{
            AppLog.e(TAG, "httpFrame  threadName:"+Thread.currentThread().getName()+" getTokenStr  token 获取失败");
            return null;
        }
    }
    
    /**
     * 发送上传进度的信息
     * 
     * @throws HttpOperateException 
     */
    private void postUploadProgress() throws HttpOperateException{
        // Reports bytes uploaded against the total; after the make-file reply it reports the full
        // length again, since the count no longer changes.
        long sumLength =  mUpLoadFileLength;
        long downloadLength = mHasUploadBytes;
        HttpThread.dispatchProgress(this, downloadLength, sumLength);
    }
    
    /**
     * The success flag is ignored, so the compressed copy is removed on failure as well as on
     * success.
     */
    @Override
    public void onPostExecute(boolean success) {
        //删除临时文件，如已压缩的图片
        FileUtils.deleteFile(mTempFilePath, true);
    }

    @Override
    public int getFirstLevel() {
        return mFirstLevel;
    }
    
    @Override
    public int getRequestType() {
        return 3;
    }
    
    /**
     * 文件路径、文件类型和业务类型都相同的上传请求视为相同
     */
    @Override
    public boolean equals(Object o) {
        // Two uploads of the same path with the same file and business types compare equal,
        // whatever their progress or token callback.
        if(o instanceof HttpUploadContinueRequest){
            HttpUploadContinueRequest request = (HttpUploadContinueRequest)o;
            if(mFilePath.equals(request.getFilePath()) && mFileType.equals(request.getFileType()) && mBizType.equals(request.getBizType())){
                return true;
            }
        }
        return false;
    }
    
}
