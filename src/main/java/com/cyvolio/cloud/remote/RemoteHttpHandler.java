/*
 * Serves a small HTTP control endpoint that lets a remote client say hello, log a user in or out,
 * start playback or interrupt. Each POSTed JSON command becomes a call on the RemoteManager
 * singleton. Login, play and logout finish asynchronously, so the worker thread running handle
 * clears a static response slot, makes the call and waits on a shared lock. The EngineCallback
 * methods, called by RemoteManager, wrap each result in a message for resultHandler, which fills
 * the slot and wakes the waiter. startServer must run first, because it opens the listening
 * thread, creates resultHandler and registers the listener. After a successful reply the class
 * posts what 5 to notifyHandler.
 */
package com.cyvolio.cloud.remote;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cyvolio.cloud.remote.engine.EngineCallback;
import com.cyvolio.cloud.remote.engine.MiniHttpServer;
import com.cyvolio.cloud.remote.engine.json.BaseJson;
import com.cyvolio.cloud.remote.engine.json.req.HandReqJson;
import com.cyvolio.cloud.remote.engine.json.req.InterruptReqJson;
import com.cyvolio.cloud.remote.engine.json.req.LoginReqJson;
import com.cyvolio.cloud.remote.engine.json.req.LogoutReqJson;
import com.cyvolio.cloud.remote.engine.json.req.PlayReqJson;
import com.cyvolio.cloud.remote.engine.json.rsp.HandRspJson;
import com.cyvolio.cloud.remote.engine.json.rsp.InterruptRspJson;
import com.cyvolio.cloud.remote.engine.json.rsp.LoginRspJson;
import com.cyvolio.cloud.remote.engine.json.rsp.LogoutRspJson;
import com.cyvolio.cloud.remote.engine.json.rsp.PlayRspJson;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.ToastUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.URLDecoder;
import java.util.Locale;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * Serves as the request handler and, through a separate instance made in startServer, as the
 * EngineCallback listener; all shared state is static, so the two instances cooperate through the
 * same fields.
 */
public class RemoteHttpHandler implements EngineCallback, HttpRequestHandler
{

    static String TAG = RemoteHttpHandler.class.getSimpleName();
    /**
     * Set by startServer; every handle method dereferences it, so startServer must have completed
     * before requests arrive.
     */
    static RemoteManager remoteManager = null;

    public RemoteHttpHandler()
    {

    }

    /**
     * Stores into a static field, so the latest constructor call with a Handler decides where
     * every instance sends notifications.
     */
    public RemoteHttpHandler(Handler notifyHandler)
    {
        this.notifyHandler = notifyHandler;

    }

    /**
     * Tries port 8095 and falls back to 8096 only when building the accept thread throws
     * BindException. Any other exception is printed and leaves server null, so nothing is started.
     * A later call finds server already set and reuses that thread object instead of binding
     * again.
     */
    public static void startServer() throws Exception
    {
            try
            {

                if (server == null)
                {
                      LogUtil.logDebug(TAG, "server is starting,prot =  8095");
                    server = new MiniHttpServer.AcceptThread(8095);
                    server.setDaemon(false);
                }
            }
            catch(BindException e)
            {
                if (server == null)
                {
                      LogUtil.logDebug(TAG, "server is starting,prot =  8096");
                    server = new MiniHttpServer.AcceptThread(8096);
                    server.setDaemon(false);
                }
            }
            catch (Exception e)
            {
             e.printStackTrace();
            }
        if(server!=null)
            server.start();
        // The listener is a fresh instance without a notify Handler; it still reaches the static
        // notifyHandler and response slots. An exception here is swallowed.
        if(remoteManager == null){
           try {
               remoteManager = RemoteManager.getInstance();
               remoteManager.setRemoteListener(new RemoteHttpHandler());
            } catch (Exception e) {
                
            }
        }
        // The no-argument Handler constructor binds to the Looper of the thread calling
        // startServer, so these results are handled on that thread, which must keep processing
        // messages while HTTP workers wait on lock.
        resultHandler = new Handler() {
            public void handleMessage(Message msg) {
                
                switch(msg.what)
                {
                    // Each case builds the response inside the lock before notifyAll, so a waiter
                    // that wakes is guaranteed to see the non-null slot; assigning it outside the
                    // lock could let the waiter miss the wakeup.
                    case RESULTLOGIN:
                        LoginCallbackData loginCallbackData =(LoginCallbackData)msg.obj;
                        synchronized (lock)
                        {
                            loginRsp = new LoginRspJson();
                            loginRsp.rtn =loginCallbackData.rtn;
                            loginRsp.msg  = loginCallbackData.msg;
                            lock.notifyAll();
                        }
                        break;
                        
                    case RESULTPLAY:
                        PlayCallbackData playCallbackData = (PlayCallbackData)msg.obj;
                        synchronized (lock)
                        {
                            playRsp = new PlayRspJson();
                            playRsp.rtn =playCallbackData.rtn;
                            playRsp.msg  = playCallbackData.msg;
                            // Echoes the playId that RemoteManager stored from the request, so the
                            // client can match the reply to its play command.
                            playRsp.playid = playCallbackData.playId;
                            lock.notifyAll();
                        }
                        break;
                    case RESULTLOGOUT:
                        LogoutCallbackData logoutCallbackData =(LogoutCallbackData)msg.obj;
                        synchronized (lock)
                        {
                            logoutRsp = new LogoutRspJson();
                            logoutRsp.rtn =logoutCallbackData.rtn;
                            logoutRsp.msg  = logoutCallbackData.msg;
                            lock.notifyAll();
                        }
                        break;
                }
            }

        };
 
    }

    /**
     * Both GET and POST get status 200; command failures are reported inside the JSON body through
     * rtn, never through the HTTP status. Any other method throws MethodNotSupportedException.
     */
    @Override
    public void handle(final HttpRequest request, final HttpResponse response, final HttpContext context)
            throws HttpException, IOException
    {

        BaseJson baseJson = null;
        // Locale.ENGLISH keeps upper-casing independent of the device locale, so "get" always
        // becomes "GET" even on locales with different casing rules.
        String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);

        if (method.equals("GET"))
        {
            response.setStatusCode(HttpStatus.SC_OK);
            String uri = request.getRequestLine().getUri();
            LogUtil.logInfo(TAG, "thread id=" + Thread.currentThread().getId() + "request method =" + method
                    + "request uri =" + uri);
            // GET only echoes the request as plain text, for example a GET of /status returns
            // "request method is =GET,request content is =/status".
            StringEntity stringEntity = new StringEntity("request method is =" + method + ",request content is =" + uri);
            response.setEntity(stringEntity);
        }
        else if (method.equals("POST"))
        {
            response.setStatusCode(HttpStatus.SC_OK);
            //获取请求中的json串
            InputStream is = ((BasicHttpEntityEnclosingRequest) request).getEntity().getContent();
            String json = ToastUtil.readStream(is);
            String requestJson = null;
            if (json != null)
            {
                // The body is treated as URL-encoded and decoded as UTF-8 before parsing, so %7B
                // becomes { and a literal + becomes a space.
                requestJson = URLDecoder.decode(json, "UTF-8");
            }
            LogUtil.logInfo(TAG, "thread id=" + Thread.currentThread().getId() + "request method =" + method
                    + "request content =" + requestJson);
 
            //json解析
            if (requestJson != null)
            {
                // BaseJson is parsed only to read command; each handler parses the full text again
                // into its own request type.
                baseJson = BaseJson.fromJson(requestJson);
            }
            if (baseJson != null && baseJson.command != null )
            {
                if(baseJson.command.equals("hello")){
                    handleHello(response, requestJson);
                    
                }else if (baseJson.command.equals("coordinate_login"))
                {
                    //登录
                    handleLogin(response, requestJson);
                    
                }
                else if (baseJson.command.equals("coordinate_play"))
                {
                    // 播放
                    handlePlay(response, requestJson);

                }
                else if (baseJson.command.equals("coordinate_logout"))
                {
                    //注销
                    handleLogout(response, requestJson);

                }
                else if(baseJson.command.equals("coordinate_interrupt")){
                    handleInterrupt(response, requestJson);
                }
                else
                {
                    // An unknown command gets a plain-text reply, "command error!" followed by the
                    // decoded body, not JSON.
                    StringEntity stringEntity2 = new StringEntity("command error!" + requestJson);
                    response.setEntity(stringEntity2);
                }
            }
            else
            {
                //json格式解析失败
                writeJsonError(response);
            }
        }
        else
        {
            throw new MethodNotSupportedException(method + " method not supported");
        }
    }

    /**
     * Answers a handshake. With a device key set (isDevKeySet), devstate is open and the request
     * devicecode is checked against ToastUtil.getDeviceCode. An empty code that differs from the
     * local code gives rtn -6, a non-empty mismatch gives -7, and otherwise rtn 0. Without a
     * device key the reply is rtn 0 with devstate close. Only the rtn 0 replies call notifyClient.
     */
    public void handleHello(HttpResponse response,String requestJson){
        
        HandReqJson req = HandReqJson.fromJson(requestJson);
        if(req != null){
            HandRspJson rsp = new HandRspJson();
            // A null or empty devicecode is normalised to an empty string, so the equals checks
            // below never see null.
            String reqDeciceCode = "";
            if(!TextUtils.isEmpty(req.devicecode)){
                reqDeciceCode = req.devicecode;
            }
            if(remoteManager.isDevKeySet()){
                //判断设备号是否相同
                if(TextUtils.isEmpty(reqDeciceCode) && !reqDeciceCode.equals(ToastUtil.getDeviceCode()))
                {
                    rsp.rtn = -6;
                    rsp.msg = "deviceCode_lack";
                    rsp.devstate = "open";
                    String responseJson = BaseJson.toJson(rsp);
                    writeResponse(response,responseJson);
                    
                }
                else if(!TextUtils.isEmpty(reqDeciceCode) && !reqDeciceCode.equals(ToastUtil.getDeviceCode()))
                {
                    rsp.rtn = -7;
                    rsp.msg = "deviceCode_error";
                    rsp.devstate = "open";
                    writeResponse(response,BaseJson.toJson(rsp));
                    
                }
                else
                {
                    rsp.rtn = 0;
                    rsp.msg = "succeed";
                    rsp.devstate = "open";
                    writeResponse(response,BaseJson.toJson(rsp));
                    notifyClient();
                }
            }else{
                rsp.rtn = 0;
                rsp.msg = "succeed";
                rsp.devstate = "close";
                writeResponse(response,BaseJson.toJson(rsp));
                notifyClient();
            }
            
        }else{
            writeJsonError(response);
        }
    }
    private void handleLogin(HttpResponse response,String requestJson) 
    {
        // Cleared before the call so the wait loop cannot return a reply left over from an earlier
        // request.
        loginRsp = null;
        LoginReqJson req = LoginReqJson.fromJson(requestJson);
        if (req != null)
        {
            long userId = req.userid;
            int businessType = req.business_type;
            String sessionId = req.sessiondid;
            remoteManager.login(sessionId, userId, businessType);

            synchronized (lock)
            {
                // All three slots share one lock, so a notifyAll for a play or logout result also
                // wakes this thread; the loop re-checks loginRsp and waits again. An interrupt is
                // swallowed the same way, so the thread stays blocked until onStatus's message
                // arrives.
                while (loginRsp == null)
                {
                    try
                    {
                        lock.wait();
                    }
                    catch (InterruptedException e)
                    {

                    }
                }
            }
            String responseJson = BaseJson.toJson(loginRsp);;
            LogUtil.logDebug(TAG, "loginResoponse id=" + Thread.currentThread().getId() + " msg= " + loginRsp.msg + " errorCode= " + loginRsp.rtn);
            writeResponse(response,responseJson);
            // Notification is sent after the reply body is set, whatever rtn the login returned.
            notifyClient();
        }
        else
        {
            //json解析失败
            writeJsonError(response);
        }
    }
    
    /**
     * Converts the string fields of the request to numbers, defaulting each null field to 0, and
     * forwards them to playMovie. A non-numeric string throws NumberFormatException out of handle.
     * The reply is filled by onProgress, which RemoteManager triggers once the player has been
     * launched or switched; for example playid "42" yields a reply with playid 42 and rtn 0.
     */
    public void handlePlay(HttpResponse response,String requestJson)

    {
   
        playRsp = null;
        PlayReqJson req = PlayReqJson.fromJson(requestJson);

        if (req != null)
        {
            // A missing play_type becomes 0, which RemoteManager treats like any non-2 type and
            // builds the movie from url and gcid.
            int play_type = req.play_type != null ? Integer.parseInt(req.play_type) : 0;
            long filesize = req.filesize != null ? Long.parseLong(req.filesize) : 0;
            int subBtIndex = req.sub_bt_index != null ? Integer.parseInt(req.sub_bt_index) : 0;
            int episode = req.episode != null ? Integer.parseInt(req.episode) : 0;
            int playId = req.playid != null ? Integer.parseInt(req.playid) : 0;

            /*用户ID*/
            long userId = req.userid != null ? Long.parseLong(req.userid) : 0;
            /*会话ID*/
            String sessionId = TextUtils.isEmpty(req.sessiondid) ? ""  : req.sessiondid;
            /*渠道标识*/
            String sourceFrom = TextUtils.isEmpty(req.sourceFrom)? "kankan" :req.sourceFrom;
            /*上次播放点*/
            int duration = req.lastplaypos != null ? Integer.parseInt(req.lastplaypos) : 0;
            
            // sessionId falls back to an empty string and sourceFrom to a fixed channel name when
            // missing or empty; lastplaypos becomes the resume position passed last.
            remoteManager.playMovie(req.url

            , req.fileName, req.cid, req.gcid, filesize, subBtIndex, play_type, req.movie_type

            , req.movieid, req.submovieid, episode, req.subFileName, req.mPostUrl, playId, userId, sessionId, sourceFrom, duration);
            
            // Same clear, call and wait pattern as handleLogin, woken only once playRsp is set by
            // the RESULTPLAY case.
            synchronized (lock)
            {
                while (playRsp == null)
                {
                    try
                    {
                        lock.wait();
                    }
                    catch (InterruptedException e)
                    {

                    }
                }
            }

            String responseJson = BaseJson.toJson(playRsp);
            LogUtil.logDebug(TAG, "playResoponse id=" + Thread.currentThread().getId() + " msg= " + playRsp.msg + " errorCode= " + playRsp.rtn);
            writeResponse(response,responseJson);
            notifyClient();
        }
        else
        {
            //json解析失败
            writeJsonError(response);
        }
    }

    /**
     * The parsed request is only checked for validity, none of its fields are used; the reply
     * waits for onLogout in the same way handleLogin waits for onStatus.
     */
    public void handleLogout(HttpResponse response,String requestJson)

    {
    
        logoutRsp = null;
        LogoutReqJson req = LogoutReqJson.fromJson(requestJson);

        if (req != null)
        {
            remoteManager.logout();
            synchronized (lock)
            {
                while (logoutRsp == null)
                {
                    try
                    {
                        lock.wait();
                    }
                    catch (InterruptedException e)
                    {

                    }
                }
            }
            String responseJson = BaseJson.toJson(logoutRsp);
            LogUtil.logDebug(TAG, "logoutResoponse id=" + Thread.currentThread().getId() + " msg= " + logoutRsp.msg + " errorCode= " + logoutRsp.rtn);
            writeResponse(response,responseJson);
            notifyClient();
        }
        else
        {
            writeJsonError(response);
        }
    }
    
    /**
     * Sends an empty what 5 message; nothing is sent when no constructor call has supplied a
     * Handler.
     */
    public void notifyClient(){
        if(null != notifyHandler){
            android.os.Message m2;
            m2 = android.os.Message.obtain(notifyHandler,5);
            m2.sendToTarget();
        }
    }
    
    /**
     * Replies success at once without calling RemoteManager, then hands the sender's devicename to
     * notifyHandler as what 10.
     */
    public void handleInterrupt(HttpResponse response,String requestJson){
       
        InterruptReqJson req = InterruptReqJson.fromJson(requestJson);
        if(req != null){
            InterruptRspJson rsp = new InterruptRspJson();
            rsp.rtn = 0;
            rsp.msg = "succeed";
            writeResponse(response,BaseJson.toJson(rsp));
            
            if(null != notifyHandler){
                android.os.Message m2;
                m2 = android.os.Message.obtain(notifyHandler,10,req.devicename);
                m2.sendToTarget();
            }
            
        }else{
            writeJsonError(response);
        }
    }
    /**
     * UTF-8 encoding keeps non-ASCII text in msg intact; a null string is logged but leaves the
     * response entity as it was.
     */
    public void writeResponse(HttpResponse response,String responseJson){
        LogUtil.logDebug(TAG, "serverResponse id=" + Thread.currentThread().getId() + " responseJson= " + responseJson);
        if(responseJson!=null)
        {
            try
            {
                StringEntity stringEntity = new StringEntity(responseJson, "UTF-8");
                response.setEntity(stringEntity);
            }
            catch (java.nio.charset.UnsupportedCharsetException e)
            {
                e.printStackTrace();
            }
        }
    }
    /**
     * Common reply for any body that cannot be parsed into the expected request type: rtn -9 with
     * msg json_error.
     */
    private void writeJsonError(HttpResponse response){

        BaseJson baseJson = new BaseJson();
        baseJson.rtn = -9;
        baseJson.msg = "json_error";
        writeResponse(response,BaseJson.toJson(baseJson));
    }
    /**
     * Receives the login outcome from RemoteManager. Code 100, which RemoteManager uses when the
     * requested user is already logged in, is reported as 0; for example (100, "success") becomes
     * rtn 0, while other codes pass through unchanged. The result goes to resultHandler's thread
     * instead of filling loginRsp here.
     */
    @Override
    public void onStatus(int resultCodeStr, String resultMsg)
    {
        LogUtil.logDebug(TAG, "loginCallBack id=" + Thread.currentThread().getId() + " msg= " + resultMsg + " errorCode= " + resultCodeStr);
        LoginCallbackData callbackData = new LoginCallbackData();
        callbackData.rtn = resultCodeStr;
        if(resultCodeStr == 100){
            callbackData.rtn = 0;
        }
        callbackData.msg = resultMsg;
        android.os.Message m = android.os.Message.obtain();
        m.obj = callbackData;
        m.what = RESULTLOGIN;
      
        resultHandler.sendMessage(m);
    }

    /**
     * Passes the logout code and message through unchanged to the RESULTLOGOUT case.
     */
    @Override
    public void onLogout(int resultCode, String resultMsg)
    {
        LogUtil.logDebug(TAG, "logoutCallBack id=" + Thread.currentThread().getId() + " msg= " + resultMsg + " errorCode= " + resultCode);
        LogoutCallbackData callbackData = new LogoutCallbackData();
        callbackData.rtn = resultCode;
        callbackData.msg = resultMsg;
        android.os.Message m = android.os.Message.obtain();
        m.obj = callbackData;
        m.what = RESULTLOGOUT;
        resultHandler.sendMessage(m);
    }

    /**
     * Plain holders that carry a callback's result to resultHandler inside Message.obj.
     */
    private class LoginCallbackData
    {
        private int rtn;
        private String msg;
    }

    private class PlayCallbackData
    {
        private int rtn;
        private String msg;
        private int playId;
    }

    private class LogoutCallbackData
    {
        private int rtn;
        private String msg;
    }


    /**
     * The progress argument becomes the play reply's rtn; RemoteManager passes 0 after launching,
     * together with an empty message.
     */
    @Override
    public void onProgress(int progress, String msg, int playId)
    {
        LogUtil.logDebug(TAG, "playCallBack id=" + Thread.currentThread().getId() + " msg= " + msg + " errorCode= " + progress);
        PlayCallbackData playCallbackData = new PlayCallbackData();
        playCallbackData.rtn = progress;
        playCallbackData.msg = msg;
        playCallbackData.playId = playId;
        android.os.Message m = android.os.Message.obtain();
        m.obj = playCallbackData;
        m.what = RESULTPLAY;
        resultHandler.sendMessage(m);
    }

    /**
     * One accept thread per process, created and started by startServer.
     */
    private static MiniHttpServer.AcceptThread server;
    /**
     * Single-slot mailboxes, one per asynchronous command, written by resultHandler and read by
     * the waiting worker, both under lock; null means no result yet.
     */
    private static LoginRspJson loginRsp = null;
    private static PlayRspJson playRsp = null;
    private static LogoutRspJson logoutRsp = null;
    
    /**
     * Assigned by startServer; the EngineCallback methods post to it, so it must exist before
     * RemoteManager reports anything.
     */
    private static Handler resultHandler = null;
    /**
     * Target of notifyClient (what 5) and handleInterrupt (what 10).
     */
    private static Handler notifyHandler = null; //云相册handler
    /**
     * Monitor shared by all three waits; notifyAll wakes every waiter, and each one re-checks its
     * own slot.
     */
    private static final Object lock = new Object();
    private static String placeholder  = "";
    /**
     * Message codes that tell resultHandler which result a message carries; they only need to
     * differ from each other.
     */
    private static final int RESULTLOGIN=0x1001;
    private static final int RESULTPLAY=0x1002;
    private static final int RESULTLOGOUT=0x1003;

   
}
