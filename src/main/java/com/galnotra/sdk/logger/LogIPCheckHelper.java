/*
 * Picks the fastest log proxy on a background thread. It loads host:port entries from a remote
 * server list, or from the bundled raw resource when that fetch gives no stream. It then times a
 * HEAD request to each entry through HttpUtil and hands the quickest to LogConstants as the backup
 * server. Each call starts its own thread, so repeated calls can probe at the same time.
 */
package com.galnotra.sdk.logger;

import android.content.Context;
import android.util.Pair;

import com.galnotra.sdk.common.Constant.LogConstants;
import com.galnotra.sdk.common.util.HttpUtil;
import com.galnotra.sdk.common.util.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class LogIPCheckHelper {
    private static final String TAG = "LogIPCheckHelper";
    private volatile Pair<String, Integer> mProxyAddress;
    /**
     * 根据服务器返回或raw资源local_log_ips中的ip, 对日志的访问速度进行筛选
     * @param context
     */
    public void checkProxyConnects(final Context context){
        new Thread(){
            @Override
            public void run() {
                List<Pair<String, Integer>> ipList = getAndParseIpList(context);
                if(ipList == null || ipList.isEmpty()){
                    return;
                }
                Pair<String, Integer> fastestProxy = null;
                // Acts as a ceiling: a proxy is chosen only if its measured cost is below 5000,
                // and strict less-than keeps the earlier entry on ties. If none beats it, the
                // backup server is left unchanged.
                long fastestTime = 5000;
                for(int i = 0; i < ipList.size(); i++){
                    Pair<String, Integer> pair = ipList.get(i);
                    long timeCost = HttpUtil.getInstance().headHttpRequestSync(pair);
                    if(timeCost < fastestTime){
                        fastestTime = timeCost;
                        fastestProxy = pair;
                    }
                }
                if(fastestProxy != null){
                    LogConstants.setBackupServer(fastestProxy.first, fastestProxy.second);
                }
            }
        }.start();
    }

    private List<Pair<String, Integer>> getAndParseIpList(Context context){
        List<Pair<String, Integer>> ipList = new ArrayList<>();
        InputStream stream = null;
        try {
            stream = HttpUtil
                    .getServerListFromUrl(new URL("https", "203.0.113.10", 8088, ""));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The raw resource is used only when no stream came back; a reachable server returning an
        // empty list does not trigger the fallback.
        if(stream == null){
            stream = context.getResources().openRawResource(R.raw.local_log_ips);
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            // 用于包装InputStreamReader,提高处理性能。因为BufferedReader有缓冲的，而InputStreamReader没有。
            while ((line = reader.readLine()) != null) {
                // Each line must look like host:port. Lines with fewer than two parts are skipped,
                // parts after the port are ignored, and a non-numeric port is logged and dropped;
                // for example, "host:8080" becomes (host, 8080).
                String oneIp[] = line.trim().split(":");
                if (oneIp.length >= 2) {
                    String proxy = oneIp[0];
                    try {
                        int port = Integer.parseInt(oneIp[1]);
                        ipList.add(new Pair<String, Integer>(proxy, port));
                    } catch (NumberFormatException e) {
                        LogUtils.w(TAG, "warning:", e);
                    }

                }
            }
        } catch (IOException e) {
            LogUtils.w(TAG, "warning:", e);
        } finally {
            try {
                if(reader != null){
                    reader.close();
                }
            } catch (IOException e) {
                LogUtils.w(TAG, "warning:", e);
            }
        }
        // Returns an empty list, not null, when nothing parses or both sources fail to read.
        return ipList;
    }
}
