/*
 * Holds shared settings for the SDK's log requests: a default host and port, a backup server that
 * can be changed at runtime, the keys used to read error responses, result codes, and a builder
 * that turns a map into a query string. Everything is static, so every caller sees the same
 * values.
 */
package com.galnotra.sdk.common.Constant;

import com.galnotra.sdk.common.util.LogUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class LogConstants {

    /**
     * Both start as null, and nothing in this class reads or writes them.
     */
    public static String sHostOverridedLog = null;
    public static String sHostOverrided = null;

	public static final String LOG_SDK_VERSION = "1.0.7";


    private static final String TAG = "LogConstants";

    public static final String HOST_DEFAULT = "app.lilithgame.com";
    public static final int PORT_DEFAULT = 443;

    /**
     * Until setBackupServer is called, the host is null and the port is 0.
     */
    public static String backupHost = null;
    public static int backupPort;
    
    public static final String FILE_REQUEST_SERVER_LIST = "/serverlist.txt";

    /* 返回错误信息相关的常量 */
    public static final String ATTR_RESPONSE_ERR = "error";
    public static final String ATTR_RESPONSE_ERR_CODE = "code";
    public static final String ATTR_RESPONSE_ERR_MSG = "message";
    public static final String ATTR_RESPONSE_SERVER_LIST= "server_list";
    /**
     * Zero means success and the negative values mean failures; these fields are not final.
     */
    public static int ERR_NETWORK = -2;
    public static int ERR_UNKNOWN = -1;
    public static int ERR_SUCCESS = 0;

	/**
	 * Writes values without quotes and URL-encoded. For example, {a=1, b=x y} gives "a=1&b=x+y",
	 * in the order the map's keys iterate.
	 */
	public static String buildRequestParams(Map<String, String> params) {
        return buildRequestParams(params, false, true);
	}

    /**
     * Returns null only when params is null, and an empty map gives "". Null keys are skipped
     * entirely, and a key whose value is null is written without "=". With quoteValue and
     * urlEncoded, {k=v&w} gives k="v%26w", because the quotes wrap the value after it is encoded.
     */
    public static String buildRequestParams(Map<String, String> params,
                                            boolean quoteValue, boolean urlEncoded) {
        if (params != null) {
            Set<String> keySet = params.keySet();
            if (keySet != null) {
                StringBuilder builder = new StringBuilder();
                boolean isFirstParam = true;
                Iterator<String> iterator = keySet.iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (key != null) {
                        // The separator is added only after the null-key check, so the output
                        // never starts with "&" even when earlier keys were skipped.
                        if (!isFirstParam) {
                            builder.append("&");
                        } else {
                            isFirstParam = false;
                        }

                        if (!urlEncoded) {
                            builder.append(key);
                        } else {
                            try {
                                builder.append(URLEncoder.encode(key, "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                // Every Java platform must support UTF-8, so this branch is not
                                // expected to run; if it did, the key would be left out but its
                                // value would still follow.
                                LogUtils.w(TAG, "warning:", e);
                            }
                        }

                        String value = params.get(key);
                        if (value != null) {
                            builder.append("=");
                            if (quoteValue) {
                                builder.append("\"");
                            }
                            if (!urlEncoded) {
                                builder.append(value);
                            } else {
                                try {
                                    builder.append(URLEncoder.encode(value, "UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    LogUtils.w(TAG, "warning:", e);
                                }
                            }
                            if (quoteValue) {
                                builder.append("\"");
                            }
                        }
                    }
                }
                return builder.toString();
            }
        }
        return null;
    }

    public static String getBackupHost() {
        return backupHost;
    }

    public static int getBackupPort() {
        return backupPort;
    }

    /**
     * Replaces the host and the port together; the getters return exactly what was stored here.
     */
    public static void setBackupServer(String host, int port) {
        backupHost = host;
        backupPort = port;
    }

}
