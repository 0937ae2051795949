/*
 * Queues every public call as a task on a single-thread executor. The database helper, the
 * application field and every network send are therefore touched only on that thread, in
 * submission order. onCreate must come first: its task creates the SQLite helper and sends the
 * install report, and later report and reportExtraId tasks use those fields. Each send goes
 * through send and post to HttpUtil. getErrCode then reduces the JSON reply to one code, which
 * decides whether the install flag is set, whether rows are deleted and what the listener hears.
 */
package com.galnotra.sdk.logger;

import android.app.Application;
import android.content.SharedPreferences;

import com.galnotra.sdk.common.Constant.LogConstants;
import com.galnotra.sdk.common.util.HttpUtil;
import com.galnotra.sdk.common.util.LogUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores reported events in the log database and sends them, with the install report and the
 * attribution id, to the log host; a failed send is tried once more on the backup server that
 * LogIPCheckHelper chose. All work runs on one background thread, in call order.
 */
public class LogManager {

    private static final String TAG = "LogManager";
    private static final String DB_NAME = "lilith_sdk_log.db";
    private static final String PREFERENCES = "lilith_sdk_log";
    /**
     * Stored in PREFERENCES only after the server accepts the install report; once stored, later
     * launches skip that report.
     */
    private static final String KEY_INSTALL_REPORTED = "install_reported";
    private static final String FILE_INSTALL = "/log/install";
    private static final String FILE_REPORT = "/log/report";
    private static final String FILE_EXTRA_ID = "/log/extra_id";
    /**
     * One send carries at most 50 stored rows; the rest stay in the database for a later send.
     */
    private static final int MAX_REPORTS_PER_SEND = 50;

    private static final LogManager sInstance = new LogManager();

    /**
     * Every callback runs on the executor thread, not on the caller's thread.
     */
    public interface LogProcessListener {
        Map<String, String> buildingInstallArgs(Map<String, String> virtualArgs);

        Map<String, String> buildingLLHReportArgs();

        Map<String, String> buildingLogItem(LogItem.Builder logItemBuilder);

        void onInstallResponse(int errCode, String errMsg);

        void onResponse(int errCode, String errMsg, LogItem.Builder logItemBuilder);
    }

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * These three are set from any thread and read on the executor, hence volatile.
     */
    private volatile boolean mIsDebug;
    private volatile String mChannelId;
    private volatile LogProcessListener mListener;
    /**
     * Written and read only inside executor tasks, so they need no volatile.
     */
    private Application mApplication;
    private LogSQLiteHelper mSQLiteHelper;

    public static LogManager getInstance() {
        return sInstance;
    }

    public void setDebug(boolean isDebug) {
        mIsDebug = isDebug;
    }

    public void setChannelId(String channelId) {
        mChannelId = channelId;
    }

    public void setLogProcessListener(LogProcessListener listener) {
        mListener = listener;
    }

    public void onCreate(final Application application) {
        // Set synchronously, so other helpers can read the application before the queued task
        // runs.
        ApplicationHolder.getInstance().set(application);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mApplication = application;
                mSQLiteHelper = new LogSQLiteHelper(application, DB_NAME, null, 1);
                // Runs in the same task after both fields are set, so send and the preferences
                // have what they need.
                sendInstallReport();
            }
        });
        // Called on the caller's thread, not queued on the executor.
        new LogIPCheckHelper().checkProxyConnects(application);
    }

    /**
     * Stores the event as a report row; with sendNow, sends the stored rows.
     */
    public void report(final String event, final List<String> params, final boolean sendNow) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject row = new JSONObject();
                try {
                    row.put("event", event);
                    row.put("params", new JSONArray(params));
                    // The channel id is read when the task runs, so a setChannelId call made
                    // before the task runs changes this row.
                    row.put("channel_id", mChannelId);
                } catch (JSONException e) {
                    // The row is still stored with whatever fields were put before the exception.
                    LogUtils.w(TAG, "warning:", e);
                }
                // Stored before any send, so the event survives a failed or skipped send.
                mSQLiteHelper.insertReport(System.currentTimeMillis(), row.toString());
                // Without sendNow the row waits for a later report that does have sendNow.
                if (sendNow) {
                    sendReports();
                }
            }
        });
    }

    public void reportExtraId(final String extraId) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> args = new HashMap<String, String>();
                args.put("extra_id", extraId);
                // mApplication is set by onCreate's task, which runs earlier on the same thread.
                args.put("android_id", Info.getAndroidId(mApplication));
                // The result is discarded: nothing is stored, so a failed extra id is not tried
                // again.
                send(FILE_EXTRA_ID, LogConstants.buildRequestParams(args));
            }
        });
    }

    private void sendInstallReport() {
        SharedPreferences preferences = mApplication.getSharedPreferences(PREFERENCES, 0);
        // With no listener the report is skipped for this run; the flag stays unset, so the next
        // onCreate tries again.
        if (preferences.getBoolean(KEY_INSTALL_REPORTED, false) || mListener == null) {
            return;
        }
        Map<String, String> virtualArgs = new HashMap<String, String>();
        virtualArgs.put("channel_id", mChannelId);
        virtualArgs.put("android_id", Info.getAndroidId(mApplication));
        // The listener may add to or replace the base args; only the map it returns is encoded and
        // sent.
        JSONObject reply = send(FILE_INSTALL, LogConstants.buildRequestParams(mListener.buildingInstallArgs(virtualArgs)));
        int errCode = getErrCode(reply);
        if (errCode == LogConstants.ERR_SUCCESS) {
            // Only success sets the flag; any other code leaves it unset, so the report is retried
            // at the next onCreate.
            preferences.edit().putBoolean(KEY_INSTALL_REPORTED, true).apply();
        }
        mListener.onInstallResponse(errCode, getErrMsg(reply));
    }

    private void sendReports() {
        List<LogItem> items = mSQLiteHelper.queryReports(MAX_REPORTS_PER_SEND);
        // Read once, so a concurrent setLogProcessListener cannot swap listeners partway through
        // the send.
        LogProcessListener listener = mListener;
        if (items.isEmpty() || listener == null) {
            return;
        }
        LogItem.Builder builder = new LogItem.Builder(mApplication).appendAll(items);
        JSONObject reply = send(FILE_REPORT, builder.buildString(listener.buildingLogItem(builder)));
        int errCode = getErrCode(reply);
        if (errCode == LogConstants.ERR_SUCCESS) {
            // Deletes only the ids of the batch just sent, and only on success; on failure those
            // rows stay and are sent again with the next batch.
            mSQLiteHelper.deleteByIds(builder.getIds());
        }
        listener.onResponse(errCode, getErrMsg(reply), builder);
    }

    /**
     * Posts body to the log host, then once to the backup server when that fails; the parsed
     * reply, or null when neither answered.
     */
    private JSONObject send(String file, String body) {
        // UniIndeSDK.onApplicationCreate sets this override, and it wins over HOST_DEFAULT.
        String host = LogConstants.sHostOverridedLog != null ? LogConstants.sHostOverridedLog : LogConstants.HOST_DEFAULT;
        JSONObject reply = post("https", host, LogConstants.PORT_DEFAULT, file, body);
        // Example: a null primary reply gives ERR_NETWORK, so the backup is tried over http. The
        // backup is tried at most once, and its reply is returned even when it also fails.
        if (getErrCode(reply) != LogConstants.ERR_SUCCESS && LogConstants.getBackupHost() != null) {
            reply = post("http", LogConstants.getBackupHost(), LogConstants.getBackupPort(), file, body);
        }
        return reply;
    }

    private JSONObject post(String protocol, String host, int port, String file, String body) {
        try {
            String reply = HttpUtil.getInstance().postHttpRequestSync(new URL(protocol, host, port, file), body);
            // In debug mode the full URL and the raw reply text are logged.
            if (mIsDebug) {
                LogUtils.d(TAG, protocol + "://" + host + ":" + port + file + " -> " + reply);
            }
            // A reply that is not JSON throws JSONException and becomes null, which getErrCode
            // reports as ERR_NETWORK.
            return reply != null ? new JSONObject(reply) : null;
        } catch (MalformedURLException e) {
            LogUtils.w(TAG, "warning:", e);
        } catch (JSONException e) {
            LogUtils.w(TAG, "warning:", e);
        }
        return null;
    }

    private static int getErrCode(JSONObject reply) {
        if (reply == null) {
            return LogConstants.ERR_NETWORK;
        }
        JSONObject error = reply.optJSONObject(LogConstants.ATTR_RESPONSE_ERR);
        // A reply with no error object counts as success (for example, {} gives ERR_SUCCESS); an
        // error object without a code gives ERR_UNKNOWN.
        return error == null ? LogConstants.ERR_SUCCESS : error.optInt(LogConstants.ATTR_RESPONSE_ERR_CODE, LogConstants.ERR_UNKNOWN);
    }

    private static String getErrMsg(JSONObject reply) {
        JSONObject error = reply != null ? reply.optJSONObject(LogConstants.ATTR_RESPONSE_ERR) : null;
        // The message is null for a null reply or for a reply with no error object.
        return error != null ? error.optString(LogConstants.ATTR_RESPONSE_ERR_MSG) : null;
    }
}
