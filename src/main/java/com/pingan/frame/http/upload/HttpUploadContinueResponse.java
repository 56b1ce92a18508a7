/*
 * Carries the outcome of one step of a chunked upload. The public three-argument constructor hands
 * a continuation request to HttpResponse for intermediate steps, while the two-argument form
 * serves error results. The JSON constructor handles the final make-file reply, reading the stored
 * file name and hash and building the download address from an optional host prefix.
 */
package com.pingan.frame.http.upload;

import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该类描述了上传文件的响应类<br>
 * <ul>
 * <li>1.上传后的结果信息</li>
 * <li>2.上传的文件信息</li>
 * </ul>
 * 
 * 
 *
 */
public class HttpUploadContinueResponse extends HttpResponse{
    public static final String KEY_FILE_NAME = "key";
    public static final String KEY_HASH = "hash";
    //文件名称
    private String mFileName = "";
    private String mHash = "";
    private String mDownloadUrl = "";

    /**
     * 
     * @param errorState 错误状态
     * @param httpRequest 请求体信息
     */
    protected HttpUploadContinueResponse(int errorState, HttpRequest httpRequest) {
        super(errorState, httpRequest);
    }

    public HttpUploadContinueResponse(int errorState, HttpRequest httpRequest,HttpRequest httpContinueRequest) {
        super(errorState, httpRequest,httpContinueRequest);
    }
    
    /**
     * Used only by createSameResponse to copy a finished result onto another request.
     */
    private HttpUploadContinueResponse(int errorState, HttpRequest httpRequest,String fileName,String hash,String downloadUrl) {
        super(errorState, httpRequest);
        mFileName = fileName;
        mHash = hash;
        mDownloadUrl = downloadUrl;
    }
    /**
     * 需要解析json
     * 
     * @param errorState 错误状态
     * @param httpRequest 请求体信息
     * @param jsonData 结果信息
     * @param hostUrl 下载地址的前缀,为null时下载地址即文件名
     */
    protected HttpUploadContinueResponse(int errorState, HttpRequest httpRequest,JSONObject jsonData,String hostUrl) {
        super(errorState, httpRequest);
        try {
            mFileName = jsonData.getString(KEY_FILE_NAME);
            if(hostUrl != null)
                 mDownloadUrl = hostUrl+"/"+mFileName;
            else
                mDownloadUrl = mFileName;
            mHash = jsonData.getString(KEY_HASH);
        } catch (JSONException e) {
                // A missing field is only printed: a missing key leaves name and address as empty
                // strings, and a missing hash leaves the hash empty while the name and address
                // keep their values.
                e.printStackTrace();
        }
    }
    
    @Override
    public String toString() {
        return "文件已经上传     文件名称:"+mFileName+"  mHash:"+mHash+"  文件地址:"+mDownloadUrl;
    }
    
    public String getFileName(){
        return mFileName;
    }
    
    public String getHash(){
        return mHash;
    }
    
    public String getDownloadUrl(){
        return mDownloadUrl;
    }
    
    /**
     * 赋予相同的response
     */
    @Override
    public HttpResponse createSameResponse(HttpRequest httpRequest) {
        // Copies the state code, file name, hash and address so another request receives an
        // identical finished result.
        return new HttpUploadContinueResponse(this.getStateCode(), httpRequest,this.getFileName(),mHash,mDownloadUrl);
    }
    

}
