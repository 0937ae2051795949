/*
 * Wraps another HttpRequestListener and keeps a port, path and request body alongside it. A
 * success first runs a hook and then goes to the wrapped listener, while a failure stops here. The
 * body is either passed in directly or built from a parameter map, with the same output as
 * HttpsEngine.buildRequestParams.
 */
package com.galnotra.sdk.uni.inde.network;

import android.os.Bundle;
import android.util.Log;

import com.galnotra.sdk.uni.inde.network.HttpsEngine.HttpRequestListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

public class ProxyCheckRequestListener implements HttpRequestListener {
    
    private HttpRequestListener mProxy;
    private int mPort;
    private String mFile;
    private String mBody;
    private boolean mIsHttps;
    
    private static String TAG;
    
    /**
     * mIsHttps is set to true by this constructor, and the map constructor chains here.
     */
    public ProxyCheckRequestListener(HttpRequestListener listener, int port, String file, String postBody) {
        this.mProxy = listener;
        mFile = file;
        mBody = postBody;
        mPort = port;
        mIsHttps = true;
    }
    
    /**
     * Encodes the map into the body string, so {id="7"} becomes "id=7"; a null map gives a null
     * body.
     */
    public ProxyCheckRequestListener(HttpRequestListener listener, int port, String file, Map<String, String> params) {
        this(listener,  port, file, buildRequestParams(params));
    }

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
        // Null keys are skipped and a null value leaves the key without "="; if encoding fails, a
        // warning is logged and nothing is appended for that key or value.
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
                    Log.w(TAG, "warning:", e);
                }
            }

            String value = params.get(key);
            
            if(value == null)
                continue;
            
            sb.append("=");
            
            if(quoteValue)
                sb.append("\"");
            
            if(!bEncode)
                sb.append(value);
            else {
                try {
                    sb.append(URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    Log.w(TAG, "warning:", e);
                }
            }
                
            if(quoteValue)
                sb.append("\"");
        }
        
        return sb.toString();
    }
    
    private void callProxyOnSuccess() {
    }
    
    @Override
    public void onSuccess(int rescode, String retStr, Bundle extra) {
        // callProxyOnSuccess runs before the wrapped listener sees the result.
        callProxyOnSuccess();
        mProxy.onSuccess(rescode, retStr, extra);
    }

    /**
     * Failures are consumed here and not passed to the wrapped listener.
     */
    @Override
    public void onFail(int rescode, Exception e, Bundle extra) {
    }
}
