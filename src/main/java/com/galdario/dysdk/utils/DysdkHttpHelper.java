/*
 * Sends form-encoded POST requests to the SDK server on one background thread and reports each
 * result as a Message whose what is 0 for HTTP 200 with the body in obj, 1 for any other status,
 * or 2 for an exception. The URL is the base address from Dy.info plus a path, and the body is
 * its post prefix plus the caller's data. A session cookie lives in the static Dy.cookie: loaded
 * from Dy.prefs when the singleton is built, sent with each request, replaced by any Set-Cookie
 * reply and persisted only by saveCookie.
 */
package com.galdario.dysdk.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.modle.DysdkHttpBean;
import com.soldetix.init.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ApiReportLogger;
import unnamed.HttpCallbackHolder;

public class DysdkHttpHelper {

    /**
     * Created lazily by getInstance and only read or written there.
     */
    private static DysdkHttpHelper sInstance;

    /**
     * Runs requests one at a time in submission order, so a post waits until every earlier request
     * finishes or fails.
     */
    private final ExecutorService singleThreadExecutor;

    private DysdkHttpHelper() {
        singleThreadExecutor = Executors.newSingleThreadExecutor();

        // Restores the cookie written by saveCookie; the constructor runs once, so if prefs is
        // null at that moment the stored cookie is not loaded here later.
        if (Dy.prefs != null) {

            Dy.cookie = Dy.prefs.getString("my_cookie_data", "");

        }
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, the inner
     * one stops two racing threads from both constructing it.
     */
    public static DysdkHttpHelper getInstance() {
        if (sInstance == null) {
            synchronized (DysdkHttpHelper.class) {
                if (sInstance == null) {
                    sInstance = new DysdkHttpHelper();
                }
            }
        }
        return sInstance;
    }


    /**
     * Listener path: the request runs off the calling thread and its result goes to a
     * ResponseHandler made for it, which passes it to the listener HttpCallbackHolder held when
     * the request was queued.
     */
    private void postHelper(final String path, final String data) {
        final ResponseHandler handler = new ResponseHandler(HttpCallbackHolder.callback);
        ApiReportLogger logger = ApiReportLogger.getInstance();
        // The start time is taken on the calling thread when the task is queued, so the logged
        // duration includes time spent waiting behind earlier requests.
        String sTime = logger.getTimestamp();
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                String result = "";
                // Base address and post prefix are read when the task runs, not when post is
                // called, so changes made in between apply to this request.
                String url = Dy.info.getSdkUrl() + path;
                HttpURLConnection conn = null;
                try {
                    String postData = Dy.info.getPostData() + data;
                    LogUtil.i("dysdk POST data:" + postData);
                    // getBytes uses the platform default charset, which is UTF-8 on Android.
                    byte[] mData = postData.getBytes();
                    LogUtil.i("dysdk post url :" + url);
                    URL mUrl = new URL(url);
                    conn = (HttpURLConnection) mUrl.openConnection();
                    // 5000 ms to connect, then 10000 ms for each read of a stalled reply.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(10000);
                    conn.setUseCaches(false);
                    conn.setDoOutput(true);
                    conn.setDoInput(true);

                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("User-Agent", Dy.info.getAgent());
                    conn.addRequestProperty("Connection", "Keep-Alive");
                    // Only the text before the first semicolon is sent, which drops cookie
                    // attributes: a stored value of "sid=abc; Path=/" sends the header Cookie:
                    // sid=abc.
                    if (Dy.cookie != null && !Dy.cookie.equals("")) {
                        String[] setcookieStrings = Dy.cookie.split(";");
                        conn.setRequestProperty("Cookie", setcookieStrings[0]);
                        LogUtil.i("setcookieString: ***");

                    }
                    conn.connect();

                    // The body is written after the headers are fixed; setDoOutput(true) above is
                    // what allows getOutputStream here.
                    OutputStream out = conn.getOutputStream();
                    out.write(mData);
                    out.flush();
                    out.close();
                    // Only exactly 200 counts as success; any other status, other 2xx codes
                    // included, gives what 1 with no body.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int len = 0;
                        InputStream in = conn.getInputStream();
                        // Reads in 1024-byte chunks until end of stream, so the whole body sits in
                        // memory before it is decoded.
                        while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                            baos.write(buffer, 0, len);
                        }
                        in.close();
                        // The shared cookie is replaced only when the reply has a Set-Cookie
                        // header; if the header repeats, getHeaderField gives the last value, and
                        // the new cookie stays in memory until saveCookie.
                        String getcookieString = conn.getHeaderField("Set-Cookie");
                        if (getcookieString != null) {
                            Dy.cookie = getcookieString;
                            LogUtil.i("getcookieString: ***");
                        }
                        // Decoded as UTF-8 whatever charset the response declares.
                        result = baos.toString("utf-8");
                        LogUtil.i("dysdk post rs:" + result + ",request url:" + url);
                        msg.what = 0;
                        msg.obj = result;
                    } else {
                        msg.what = 1;
                        LogUtil.i("code:" + conn.getResponseCode() + ",msg:" + conn.getResponseMessage());
                    }
                    conn.disconnect();
                    // ResponseHandler runs on the main looper, so the listener gets the result on
                    // the UI thread while this worker goes on to log it.
                    handler.sendMessage(msg);
                    String fTime = logger.getTimestamp();
                    // result is still empty for non-200 replies, so the report then carries an
                    // empty body along with the status code.
                    logger.reportApiLog(url, postData, result, sTime, fTime, conn.getResponseCode() + "");

                } catch (Exception e) {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    msg.what = 2;
                    handler.sendMessage(msg);
                    LogUtil.i("postHelper6:" + e.getMessage());
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Handler path: the same request flow, but results go to the given Handler, so the caller
     * picks the thread and decodes what and obj; the static listener is not used.
     */
    private void postHelper(final String path, final String data, final Handler inputHandler) {
        ApiReportLogger logger = ApiReportLogger.getInstance();
        String sTime = logger.getTimestamp();
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                String result = "";
                String url = Dy.info.getSdkUrl() + path;
                HttpURLConnection conn = null;
                try {
                    String postData = Dy.info.getPostData() + data;
                    LogUtil.i("dysdk POST data:" + postData);
                    byte[] mData = postData.getBytes();
                    LogUtil.i("dysdk post url :" + url);
                    URL mUrl = new URL(url);
                    conn = (HttpURLConnection) mUrl.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(10000);
                    conn.setUseCaches(false);
                    conn.setDoOutput(true);
                    conn.setDoInput(true);

                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("User-Agent", Dy.info.getAgent());
                    conn.addRequestProperty("Connection", "Keep-Alive");
                    if ( Dy.cookie != null && ! Dy.cookie.equals("")) {
                        String[] setcookieStrings =  Dy.cookie.split(";");
                        conn.setRequestProperty("Cookie", setcookieStrings[0]);
                        LogUtil.i("setcookieString: ***");

                    }
                    conn.connect();

                    OutputStream out = conn.getOutputStream();
                    out.write(mData);
                    out.flush();
                    out.close();

                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int len = 0;
                        InputStream in = conn.getInputStream();
                        while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                            baos.write(buffer, 0, len);
                        }

                        in.close();
                        String getcookieString = conn.getHeaderField("Set-Cookie");
                        if (getcookieString != null) {
                             Dy.cookie = getcookieString;
                            LogUtil.i("getcookieString: ***");
                        }
                        result = baos.toString("utf-8");
                        LogUtil.i("dysdk post rs:" + result + ",request url:" + url);
                        msg.what = 0;
                        msg.obj = result;
                    } else {
                        msg.what = 1;
                        LogUtil.i("code:" + conn.getResponseCode() + ",msg:" + conn.getResponseMessage());
                    }
                    conn.disconnect();
                    inputHandler.sendMessage(msg);
                    String fTime = logger.getTimestamp();
                    logger.reportApiLog(url, postData, result, sTime, fTime, conn.getResponseCode() + "");


                } catch (Exception e) {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    msg.what = 2;
                    inputHandler.sendMessage(msg);
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread whichever thread sent the
     * message.
     */
    public static class ResponseHandler extends Handler {
        private final DysdkHttpCallbackListener callbackListener;

        public ResponseHandler(DysdkHttpCallbackListener callbackListener) {
            super(Looper.getMainLooper());
            this.callbackListener = callbackListener;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Turns what into a DysdkHttpBean: 0 copies obj into returnData, while 1 and 2 set
            // only the code and message, leaving returnData null.
            DysdkHttpBean httpBean = new DysdkHttpBean();
            switch (msg.what) {
                case 0:
                    httpBean.setCode(0);
                    httpBean.setMsg("请求成功");
                    httpBean.setReturnData(msg.obj.toString());
                    break;
                case 1:
                    httpBean.setCode(1);
                    httpBean.setMsg("网络状态出错");
                    break;
                case 2:
                    httpBean.setCode(2);
                    httpBean.setMsg("请求失败");
                    break;
            }

            if (callbackListener != null) {
                callbackListener.callback(httpBean);
            }
        }
    }

    /**
     * The listener goes into a single static holder, and postHelper hands it to this request's
     * ResponseHandler before the next post replaces it.
     */
    public void post(final String path, final String data, DysdkHttpCallbackListener callbackListener) {
        HttpCallbackHolder.callback = callbackListener;
        postHelper(path, data);
    }

    public String getCookie() {
        return Dy.cookie;
    }

    /**
     * Writes the in-memory cookie under the key the constructor reads and commits it; a null prefs
     * or a failed write is caught and printed.
     */
    public void saveCookie() {
        try {
             Dy.prefs.put("my_cookie_data", Dy.cookie);
            Dy.prefs.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes only the in-memory cookie used by later requests; call saveCookie to persist it.
     */
    public void setCookie(String cookie) {
        Dy.cookie = cookie;
    }

    /**
     * The argument order differs from the listener overload: Handler first, then path and data.
     */
    public void post(Handler inputHandler, final String path, final String data) {
        postHelper(path, data, inputHandler);
    }


}
