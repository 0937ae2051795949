/*
 * Static helpers for the logger that hold no state of their own; each method works from its
 * arguments, the package manager, the file system or the clock. Most of them absorb failures and
 * return null, 0 or an empty string instead of throwing.
 */
package com.galnotra.sdk.logger;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Utils {

    /**
     * Keeps only entries whose value is a String, so values of other types and null values are
     * dropped. A null bundle gives null, and an empty bundle gives an empty map.
     */
    static Map<String, String> bundleToStringMap(final Bundle bundle) {
        Map<String, String> map = null;

        if (null != bundle) {
            map = new HashMap<String, String>();
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                Object value = bundle.get(key);
                if (value instanceof String) {
                    map.put(key, (String) value);
                }
            }
        }

        return map;
    }

    /**
     * Returns "" when versionName is null or empty or the lookup throws, so the result is never
     * null.
     */
    public static String getAppVersionName(final Context ctx) {
        String apkVersion = "";
        try {
            PackageManager packageManager = ctx.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(
                ctx.getPackageName(), 0);
            if (packInfo.versionName != null && packInfo.versionName.length() > 0) {
                apkVersion = packInfo.versionName;
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return apkVersion;
    }

    /**
     * Sums file lengths recursively through subdirectories. A null or missing file, or a directory
     * whose listFiles returns null, counts as 0. Example: a directory with files of 100 and 250
     * bytes and an empty subdirectory gives 350.
     */
    static long getFileSize(final File file) {
        long result = 0;

        if (null != file && file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();

                if (null != files && files.length > 0) {

                    for (File temp : files) {
                        result += getFileSize(temp);
                    }
                }
            } else {
                result = file.length();
            }
        }

        return result;
    }

    /**
     * Returns the direct child with the earliest lastModified, without searching subdirectories.
     * The search starts from the current time, so a child modified at or after the call is never
     * chosen, and among equal times the first one listed wins because the test is strictly
     * less-than. Null, a missing path, a non-directory or an empty directory give null.
     */
    static File getFirstFile(final File file) {
        File firstFile = null;

        if (null != file && file.exists() && file.isDirectory()) {

            long oldestTime = System.currentTimeMillis();
            File[] files = file.listFiles();

            if (null != files && files.length > 0) {
                for (File temp : files) {

                    if (null != temp && temp.exists()) {
                        long modifyTime = temp.lastModified();
                        if (modifyTime < oldestTime) {
                            oldestTime = modifyTime;

                            firstFile = temp;
                        }
                    }
                }
            }

        }

        return firstFile;
    }

    /**
     * Returns the versionCode field, or 0 if the package lookup fails.
     */
    public static int getLocalVersion(final Context ctx) {
        int localVersion = 0;
        try {
            PackageInfo packageInfo = ctx.getApplicationContext()
                .getPackageManager()
                .getPackageInfo(ctx.getPackageName(), 0);
            localVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return localVersion;
    }

    /**
     * First reads /proc/<pid>/cmdline, where the name ends with a NUL byte, so the loop stops on 0
     * as well as on end of file (-1). If that yields nothing, it falls back to matching this pid
     * in the ActivityManager list of running processes. Returns null when both fail, or when no
     * context is given for the fallback.
     */
    public static final String getRunningProcessName(final Context context) {
        String processName = null;
        int pid = android.os.Process.myPid();

        File procFile = new File("/proc/" + pid + "/cmdline");
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(procFile));

            int i;
            StringBuilder builder = new StringBuilder();

            while ((i = reader.read()) > 0) {
                builder.append((char) i);
            }

            if (builder.length() > 0) {
                processName = builder.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (null == processName && null != context) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();

            if (null != processInfoList && !processInfoList.isEmpty()) {
                for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
                    if (null != processInfo && processInfo.pid == pid) {
                        processName = processInfo.processName;
                        break;
                    }
                }
            }

        }
        return processName;
    }

    /**
     * Returns null when ApplicationHolder holds no Application; otherwise returns a path under the
     * package's Android/data directory on external storage. The directory is neither created nor
     * checked here.
     */
    static String getSDCardLogPath() {
        Application application = ApplicationHolder.getInstance().get();

        if (null == application) {
            return null;
        }

        return Environment.getExternalStorageDirectory().getPath()
            + "/Android/data/"
            + application.getPackageName()
            + "/lilith_sdk/log";
    }

    /**
     * Builds the current UTC time as yyyy-MM-dd HH:mm:ss by shifting a local Calendar back by its
     * zone and daylight offsets. Example: at 15:30:00 local time in a zone eight hours ahead with
     * no daylight saving, 28,800,000 ms is subtracted, giving 07:30:00. The parse only confirms
     * that the text matches the pattern; its result is discarded, and null is returned if parsing
     * fails.
     */
    public static String getUTCTimeStr() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuffer UTCTimeBuffer = new StringBuffer();

        Calendar cal = Calendar.getInstance();
        int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
        int dstOffset = cal.get(Calendar.DST_OFFSET);

        cal.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset));

        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1 before padding to two digits.
        String month = String.format("%02d",
            cal.get(Calendar.MONTH) + 1);
        String day = String.format("%02d", cal.get(Calendar.DAY_OF_MONTH));
        String hour = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY));
        String minute = String.format("%02d", cal.get(Calendar.MINUTE));
        String second = String.format("%02d", cal.get(Calendar.SECOND));

        UTCTimeBuffer.append(year).append("-")
            .append(month).append("-")
            .append(day);
        UTCTimeBuffer.append(" ").append(hour).append(":")
            .append(minute).append(":")
            .append(second);

        String utcTime = UTCTimeBuffer.toString();

        try {
            format.parse(utcTime);
            return utcTime;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Only the fully mounted state counts; media mounted read-only returns false.
     */
    static boolean isSDCardMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * A null map gives null; entries whose value is null are left out rather than stored in the
     * bundle.
     */
    static Bundle stringMapToBundle(final Map<String, String> map) {
        Bundle bundle = null;
        if (null != map) {
            bundle = new Bundle();

            Set<String> keys = map.keySet();
            for (String key : keys) {
                String value = map.get(key);
                if (null != value) {
                    bundle.putString(key, value);
                }
            }
        }

        return bundle;
    }

}
