/*
 * Runs HTTP GET and POST requests either on the caller's thread, returning a Response, or on a
 * thread pool, reporting through an HttpRequestListener. onCreate must run before any async
 * request, because it stores the Context used for the connectivity check and builds the executor.
 * onDestroy shuts the pool down and stops the backup thread. Each request first checks for an
 * active network, then opens an HttpURLConnection with 10-second connect and read timeouts. It
 * treats 200 and 206 as success and retries any other status a given number of times; POST bodies
 * are strings, optionally gzip-compressed.
 */
package com.galnotra.sdk.uni.inde.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

public class HttpsEngine {
   
    /**
     * Callbacks for async requests. onSuccess gets the status (200 or 206) and the body text.
     * onFail gets the HTTP status with a null exception for other statuses, -1 with the exception
     * for URL or I/O errors, or -2 with null when no network is active. extra is the caller's
     * Bundle, passed back as given.
     */
    public interface HttpRequestListener {
        public void onSuccess(int rescode, String retStr, Bundle extra);
        
        public void onFail(int rescode, Exception e, Bundle extra);
    }
    
    /**
     * Result of a sync request. After an HTTP error status the message is null; after an I/O error
     * the code is -2, the exception is set and extra is null.
     */
    public static final class Response {
        private int responseCode;
        private String responseMsg;
        private Bundle extra;
        private Exception exception;
        
        public Response(int responseCode, String responseMsg, Bundle extra,
                Exception exception) {
            this.responseCode = responseCode;
            this.responseMsg = responseMsg;
            this.extra = extra;
            this.exception = exception;
        }

        public Exception getException() {
            return exception;
        }

        public Bundle getExtra() {
            return extra;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public String getResponseMsg() {
            return responseMsg;
        }
        
        /**
         * Matches the same two codes the request methods treat as success, so a Response with code
         * -2 or 404 reports false.
         */
        public boolean isSuccess() {
            return responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL;
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }

        public void setExtra(Bundle extra) {
            this.extra = extra;
        }

        public void setResponseCode(int responseCode) {
            this.responseCode = responseCode;
        }

        public void setResponseMsg(String responseMsg) {
            this.responseMsg = responseMsg;
        }
    }
    
    private static final String TAG = "HttpsEngine";
    
    /**
     * Milliseconds. Each attempt may wait this long to connect and again up to READ_TIMEOUT for
     * data, so with retries a sync call can block for several multiples of both.
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    
    private static final int READ_TIMEOUT = 10000;
    
    /**
     * Held weakly so the engine does not keep the Context alive; once it is collected,
     * getNetworkInfo returns null and every request is treated as offline.
     */
    private WeakReference<Context> mContextRef;
    
    /**
     * Created in onCreate; the HandlerThread and Handler below are the single-thread fallback that
     * LocalRejectedExecutionHandler creates lazily when the pool rejects a task.
     */
    private ThreadPoolExecutor mExecutor = null;
    private HandlerThread mBackupHandlerThread = null;
    private Handler mBackupHandler = null;
    
    /**
     * Set by onDestroy and read by the rejection handler on whichever thread submitted the task,
     * hence volatile; once true, rejected tasks are dropped.
     */
    private volatile boolean bDestroyed = false;
    
    /**
     * Defaults to URL-encoded, unquoted values; used to build both GET query strings and POST
     * bodies.
     */
    public static String buildRequestParams(Map<String, String> params) {
        return buildRequestParams(params, false, true);
    }
    
    /**
    * @param params
    * @param quoteValue 给参数的值加双引号
    * @return
    * 就是一个map转URL参数的方法，每对参数以"&"连接
    */
    public static String buildRequestParams(Map<String, String> params, boolean quoteValue, boolean bEncode) {
        // Keys come out in the map's own iteration order. With encoding on and that order, {q="a
        // b", flag=null} gives "q=a+b&flag", since a null value leaves the key without "=". Null
        // keys are skipped, and an empty map gives an empty string rather than null.
        if(params == null)
            return null;
        
        Set<String> keys = params.keySet();
        if(keys == null)
            return null;
        
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for(String key : keys) {
            if(key == null)
                continue;
            
            // The separator goes before every kept pair except the first, so skipped null keys
            // never leave a leading or doubled "&".
            if(!first)
                sb.append("&");
            else
                first = false;
            
            if(!bEncode)
                sb.append(key);
            else {
                try {
                    sb.append(URLEncoder.encode(key, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            String value = params.get(key);
            
            if(value == null)
                continue;
            
            sb.append("=");
            
            // With quoteValue the quotes surround the value after encoding, so they are not
            // themselves percent-encoded.
            if(quoteValue)
                sb.append("\"");
            
            if(!bEncode)
                sb.append(value);
            else {
                try {
                    sb.append(URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
                
            if(quoteValue)
                sb.append("\"");
        }
        
        return sb.toString();
    }
    
    /**
     * Returns null when the Context is gone or the system reports no active network; callers only
     * test for null and do not check whether the network is actually connected.
     */
    private NetworkInfo getNetworkInfo() {
        Context context = mContextRef == null ? null : mContextRef.get();
        if(context == null)
            return null;
        
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
        return cm.getActiveNetworkInfo();
    }
    
    
    /**
     * Lines are joined with no separator, so a body "a\nb" comes back as "ab". Decodes with the
     * platform default charset and closes the stream. A read error is thrown on, so the caller
     * reports it as a failure.
     */
    private String handleInputStream(InputStream inputStream) throws IOException {
        if(inputStream == null)
            return null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return sb.toString();     
    }
    
    /**
    * @param str
    * @param os
    * 把str写入到outputStream写到os里
    */
    private void writeStringToStream(String str, OutputStream os) {
        // Null or empty content writes nothing, so the POST goes out with an empty body.
        if(TextUtils.isEmpty(str) || os == null)
            return;
        // OutputStreamWriter here uses the platform default charset. Closing the writer also
        // closes os, which ends the request body.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
        try {
            writer.write(str);
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
    * @param str
    * @param os
    * 和上面一样，只是write之前先进行Gzip压缩
    */
    private void writeStringToStreamWithGzip(String str, OutputStream os) {
        if(TextUtils.isEmpty(str) || os == null)
            return;
        BufferedWriter writer = null;
        try {
            // Closing the writer in finally finishes the GZIP stream, writing its trailer, and
            // closes os; flush alone does not complete the compressed data.
            writer = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(os)));
            writer.write(str);
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if(writer != null)
                    writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 
    * @param protocol
    * @param host
    * @param port
    * @param file
    * @param params
    * @param extra
    * @param listener
    * @return
    * 根据protocol，host,file,GET请求api，参数请求，回调listener，extra转发
     */
    public boolean getHttpRequestAsync(String protocol, String host, int port, String file, Map<String, String> params, Bundle extra,
            HttpRequestListener listener) {
        // Empty protocol, host or file returns false without calling the listener, unlike a
        // malformed URL, which reports onFail with -1.
        if(TextUtils.isEmpty(protocol) || TextUtils.isEmpty(host) || TextUtils.isEmpty(file))
            return false;
        
        // The query is appended only when non-empty: file "/api" with {id="7"} becomes
        // "/api?id=7"; a null or empty map leaves the path as is.
        String query = buildRequestParams(params);
        if (!TextUtils.isEmpty(query)) {
            file = file + "?" + query;
        }
        try {
            // Goes through the URL overload with no retries.
            return getHttpRequestAsync(new URL(protocol, host, port, file), extra, listener, 0);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if(listener != null)
                listener.onFail(-1, e, extra);
            return false;
        }        
    }
    
    /**
    * @param uri
    * @param extra
    * @param listener
    * @param failRetryTime
    * @return
    * 异步GET任务
    */
    public boolean getHttpRequestAsync(final URL uri, final Bundle extra, final HttpRequestListener listener, final int failRetryTime) {
        // Returns true only when the task was handed to the executor; the outcome arrives later
        // through the listener. A null URL or a negative retry count returns false with no
        // callback.
        if(uri == null || failRetryTime < 0)
            return false;
            
        if(getNetworkInfo() != null) {
            // mExecutor is set only in onCreate, so onCreate must run first. Listener callbacks run
            // on a pool thread or the backup thread, not on the caller's thread.
            mExecutor.execute(new Runnable() {
                
                @Override
                public void run() {
                    HttpURLConnection conn = null;
                    try {
                        conn = (HttpURLConnection)uri.openConnection();
                        conn.setRequestMethod("GET");
                        // Sends an empty Accept-Encoding instead of leaving that header to the
                        // connection.
                        conn.setRequestProperty("Accept-Encoding", "");
                        conn.setUseCaches(false);  
                        conn.setConnectTimeout(CONNECTION_TIMEOUT);
                        conn.setReadTimeout(READ_TIMEOUT);
                        conn.connect();

                        int rescode = conn.getResponseCode();
                        // Any other status, including other 2xx codes, goes to the retry branch.
                        if (rescode == HttpURLConnection.HTTP_OK || rescode == HttpURLConnection.HTTP_PARTIAL) {
                            if(listener != null) {
                                listener.onSuccess(rescode, handleInputStream(conn.getInputStream()), extra);
                            }
                        }
                        else {
                            Log.e(TAG, "Http request to " + uri.getPath() + " error, code=" + rescode);
                            // Each retry submits a fresh task with one fewer retry, so
                            // failRetryTime 2 allows up to three attempts; the listener hears only
                            // the last attempt's result.
                            if(failRetryTime <= 0) {
                                if(listener != null)
                                    listener.onFail(rescode, null, extra);
                            }
                            else
                                getHttpRequestAsync(uri, extra, listener, failRetryTime - 1);
                        }
                    } catch (IOException e) {
                        // I/O errors, including timeouts and failures while reading the body,
                        // report -1 at once and are not retried.
                        if(listener != null)
                            listener.onFail(-1, e, extra);
                    } finally {
                        // Disconnect runs only after the listener returns, since callbacks are
                        // invoked inside the try.
                        if(conn != null)
                            conn.disconnect();
                    }
                }
            });
            return true;
        }
        else {
            // With no active network the listener is called right away on the caller's thread with
            // -2.
            if(listener != null)
                listener.onFail(-2, null, extra);
        }
        return false;
    }
    
    /**
    * @param uri
    * @param extra
    * @param failRetryTime
    * @return
    * GET同步任务
    */
    public Response getHttpRequestSync(URL uri, Bundle extra, int failRetryTime) {
        // Returns null rather than a Response for a null URL, a negative retry count or no active
        // network, so callers must check for null before isSuccess.
        if(uri == null || failRetryTime < 0)
            return null;
        if(getNetworkInfo() == null)
            return null;
        
        HttpURLConnection conn = null;
        Response resp = null;
        try {
            // Runs entirely on the calling thread, which blocks for the connection, the read and
            // any retries.
            conn = (HttpURLConnection)uri.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Encoding", "");
            conn.setUseCaches(false);  
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.connect();

            int rescode = conn.getResponseCode();
            if (rescode == HttpURLConnection.HTTP_OK || rescode == HttpURLConnection.HTTP_PARTIAL) {
                resp = new Response(rescode, handleInputStream(conn.getInputStream()), extra, null);
            }
            else {
                Log.e(TAG, "Http request to " + uri.getPath() + " error, code=" + rescode);
                // Retries recurse on the same thread with one fewer retry; failRetryTime 1 gives
                // at most two attempts and returns the last attempt's Response.
                if(failRetryTime <= 0) 
                    resp = new Response(rescode, null, extra, null);
                else
                    resp = getHttpRequestSync(uri, extra, failRetryTime - 1);
            }
            
        } catch (IOException e) {
            e.printStackTrace();
            // I/O errors, including timeouts, return code -2 with the exception and no retry;
            // extra is not carried into this Response.
            resp = new Response(-2, null, null, e);
        } finally {
            if(conn != null)
                conn.disconnect();
        }
        
        return resp;
    }
    
    /**
    * @param context
    * Engine的初始化
    */
    public void onCreate(Context context) {
        mContextRef = new WeakReference<Context>(context);
        // Two core threads, up to six, with the extra ones ending after 60 idle seconds. A
        // SynchronousQueue holds no tasks, so a seventh request while six are running is rejected
        // at once and goes to LocalRejectedExecutionHandler instead of waiting.
        mExecutor = new ThreadPoolExecutor(2, 6, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new LocalRejectedExecutionHandler());
    }
    
    /**
     * shutdown lets running tasks finish. Tasks submitted afterwards are rejected by the pool, and
     * because bDestroyed is already set the rejection handler drops them without any listener
     * call. quit discards tasks still waiting on the backup thread.
     */
    public void onDestroy() {
        bDestroyed = true;
        if(mExecutor != null)
            mExecutor.shutdown();
        if(mBackupHandlerThread != null)
            mBackupHandlerThread.quit();
    }
    
    /**
    * @param protocol
    * @param host
    * @param port
    * @param file
    * @param params
    * @param extra
    * @param failRetryTime
    * @param listener
    * @return
    * 异步POST任务
    */
    public boolean postHttpRequestAsync(String protocol, String host, int port, String file, Map<String, String> params, Bundle extra, int failRetryTime, HttpRequestListener listener) {
        // Like the next two overloads but with a caller-chosen retry count; the params are
        // form-encoded into the request body, not the URL.
        if(TextUtils.isEmpty(protocol) || TextUtils.isEmpty(host) || TextUtils.isEmpty(file) || failRetryTime < 0)
            return false;
        
        try {
            return postHttpRequestAsync(new URL(protocol, host, port, file), buildRequestParams(params), extra, listener, failRetryTime, false);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if(listener != null)
                listener.onFail(-1, e, extra);
            return false;
        }
    }
    
    /**
     * No retries and an uncompressed body.
     */
    public boolean postHttpRequestAsync(String protocol, String host, int port, String file, Map<String, String> params, Bundle extra, HttpRequestListener listener) {
        if(TextUtils.isEmpty(protocol) || TextUtils.isEmpty(host) || TextUtils.isEmpty(file))
            return false;
        
        try {
            return postHttpRequestAsync(new URL(protocol, host, port, file), buildRequestParams(params), extra, listener, 0, false);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if(listener != null)
                listener.onFail(-1, e, extra);
            return false;
        }
    }
    
    /**
     * No retries; bGzip compresses the encoded body.
     */
    public boolean postHttpRequestAsync(String protocol, String host, int port, String file, Map<String, String> params, Bundle extra, HttpRequestListener listener, boolean bGzip) {
        if(TextUtils.isEmpty(protocol) || TextUtils.isEmpty(host) || TextUtils.isEmpty(file))
            return false;
        
        try {
            return postHttpRequestAsync(new URL(protocol, host, port, file), buildRequestParams(params), extra, listener, 0, bGzip);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if(listener != null)
                listener.onFail(-1, e, extra);
            return false;
        }
    }
    
    /**
    * @param uri
    * @param content
    * @param extra
    * @param listener
    * @param failRetryTime
    * @param bGzip
    * @return
    * POST方式，请求参数写在body中，异步发送http请求
    * 
    */
    public boolean postHttpRequestAsync(final URL uri, final String content, final Bundle extra, final HttpRequestListener listener, final int failRetryTime, final boolean bGzip) {
        // Returns true once the task is queued. Results, error codes and retries behave as in the
        // async GET, and each attempt re-sends the same content.
        if(uri == null || failRetryTime < 0)
            return false;
        
        if(getNetworkInfo() != null) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection conn = null;
                    try {
                        conn = (HttpURLConnection)uri.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Accept-Encoding", "");
                        conn.setUseCaches(false);  
                        conn.setConnectTimeout(CONNECTION_TIMEOUT);
                        conn.setReadTimeout(READ_TIMEOUT);
                        // setDoOutput must come before getOutputStream. Opening the output stream
                        // connects, so the later connect() is ignored.
                        conn.setDoOutput(true);

                        // The body is fully written and the stream closed before the status is
                        // read.
                        OutputStream os = conn.getOutputStream();
                        if(!bGzip)
                            writeStringToStream(content, os);
                        else
                            writeStringToStreamWithGzip(content, os);
                        conn.connect();

                        int rescode = conn.getResponseCode();
                        if (rescode == HttpURLConnection.HTTP_OK || rescode == HttpURLConnection.HTTP_PARTIAL) {
                            if(listener != null)
                                listener.onSuccess(rescode, handleInputStream(conn.getInputStream()), extra);
                        }
                        else {
                            Log.e(TAG, "Http request to " + uri.getPath() + " error, code=" + rescode);
                            // As in the GET, failRetryTime 2 allows up to three attempts, each
                            // queued as a new task.
                            if(failRetryTime <= 0) {
                                if(listener != null)
                                    listener.onFail(rescode, null, extra);
                            }
                            else
                                postHttpRequestAsync(uri, content, extra, listener, failRetryTime - 1, bGzip);
                        }
                    } catch (IOException e) {
                        // I/O errors report -1 with the exception and are not retried.
                        e.printStackTrace();
                        if(listener != null)
                            listener.onFail(-1, e, extra);
                    } finally {
                        if(conn != null)
                            conn.disconnect();
                    }                        
                }
            });
            return true;
        }
        else {
            if(listener != null)
                listener.onFail(-2, null, extra);
        }
        return false;
    }
    
    /**
    * @param uri
    * @param content
    * @param extra
    * @param failRetryTime
    * @param bGzip
    * @return
    * POST同步任务
    */
    public Response postHttpRequestSync(URL uri, String content, Bundle extra, int failRetryTime, boolean bGzip) {
        // Blocking POST. Returns null for bad arguments or no network, otherwise a Response shaped
        // like getHttpRequestSync's, re-sending the same content on each retry.
        if(uri == null || failRetryTime < 0)
            return null;
        if(getNetworkInfo() == null)
            return null;
        
        Response resp = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection)uri.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Encoding", "");
            conn.setUseCaches(false);  
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            if(!bGzip)
                writeStringToStream(content, os);
            else
                writeStringToStreamWithGzip(content, os);
            conn.connect();

            int rescode = conn.getResponseCode();
            if (rescode == HttpURLConnection.HTTP_OK || rescode == HttpURLConnection.HTTP_PARTIAL) {
                resp = new Response(rescode, handleInputStream(conn.getInputStream()), extra, null);
            }
            else {
                Log.e(TAG, "Http request to " + uri.getPath() + " error, code=" + rescode);
                if(failRetryTime <= 0) 
                    resp = new Response(rescode, null, extra, null);
                else
                    resp = postHttpRequestSync(uri, content, extra, failRetryTime - 1, bGzip);
            }
        } catch (IOException e) {
            e.printStackTrace();
            resp = new Response(-2, null, null, e);
        } finally {
            if(conn != null)
                conn.disconnect();
        } 
        
        return resp;
    }
    
    /**
     * Runs tasks the pool rejects on one lazily created HandlerThread, one at a time in the order
     * posted. synchronized makes concurrent rejections share a single thread and Handler.
     */
    private final class LocalRejectedExecutionHandler implements RejectedExecutionHandler {
        @Override
        public synchronized void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // After onDestroy the task is dropped, so its listener is never called.
            if(!bDestroyed) {
                if(mBackupHandler == null) {
                    // The thread is started only here, when the Handler is first created.
                    if(mBackupHandlerThread == null)
                        mBackupHandlerThread = new HandlerThread("lilith_uni_sdk_back_up");
                    mBackupHandlerThread.start();
                    mBackupHandler = new Handler(mBackupHandlerThread.getLooper());
                }
                if(mBackupHandler != null)
                    mBackupHandler.post(r);
            }
        }
    }
}
