/*
 * Static helpers that read the installed package through PackageManager: typed meta-data lookups,
 * the apk's zip comment, the launch activity, the requested permissions and permission info. It
 * also has string helpers for Base64 and stack traces. Most of them return null or a given default
 * instead of throwing, printing the stack trace of a NameNotFoundException or IOException. The
 * permission check is a lookup in a fixed set and makes no PackageManager call.
 */
package com.galnotra.sdk.uni.inde;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipFile;

/**
 * Application, manifest and permission helpers for the SDK.
 */
public class Utils {

    /**
     * The run-time (dangerous) permissions, which must be granted by the user.
     */
    private static final Set<String> SENSITIVE_PERMISSIONS = new HashSet<String>(Arrays.asList(
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG, Manifest.permission.ADD_VOICEMAIL, Manifest.permission.USE_SIP,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.BODY_SENSORS,
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_WAP_PUSH, Manifest.permission.RECEIVE_MMS,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE));

    public static <T> T getMetaValue(Context context, Class<T> valueType, String key) {
        // Uses a null default, so a missing or wrongly typed value yields null.
        return getMetaValue(context, valueType, key, null);
    }

    /**
     * The application meta-data value of key when it has the given type, else def.
     */
    public static <T> T getMetaValue(Context context, Class<T> valueType, String key, T def) {
        // Any null argument returns def without touching PackageManager.
        if (context == null || valueType == null || key == null) {
            return def;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData != null ? metaData.get(key) : null;
            // Matches the stored type exactly: a manifest value written as 10 is stored as an
            // Integer, so asking for String.class returns def, and a missing key (null) also
            // returns def.
            if (valueType.isInstance(value)) {
                return valueType.cast(value);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return def;
    }

    public static String getStringMetaValue(Context context, String key) {
        // Returns null for values that are not stored as strings.
        return getMetaValue(context, String.class, key);
    }

    public static String getPackageName(Context context) {
        return context != null ? context.getPackageName() : null;
    }

    /**
     * The zip comment of the installed apk, null when it has none or cannot be read.
     */
    public static String getApkComment(Context context) {
        if (context == null) {
            return null;
        }
        ZipFile apk = null;
        try {
            // sourceDir is the installed base apk; ZipFile reads its central directory, which
            // holds the comment.
            apk = new ZipFile(context.getApplicationInfo().sourceDir);
            // Null when the apk has no comment; the finally block closes the file after the value
            // is taken.
            return apk.getComment();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (apk != null) {
                try {
                    apk.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String base64Encode(String text) {
        if (text == null) {
            return null;
        }
        try {
            // NO_WRAP adds no line breaks; for example, "hi" encodes to "aGk=".
            return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The throwable and its stack trace lines joined by separator; null for a null throwable.
     */
    public static String parseThrowableToString(Throwable throwable, String separator) {
        if (throwable == null) {
            return null;
        }
        // Example: with separator "\n", the first line is toString (class name and message) and
        // each frame follows on its own line; causes are not included.
        StringBuilder builder = new StringBuilder(throwable.toString());
        for (StackTraceElement element : throwable.getStackTrace()) {
            builder.append(separator).append(element.toString());
        }
        return builder.toString();
    }

    public static String getAppName(Context context) {
        if (context == null) {
            return null;
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static AlertDialog.Builder getDeviceAlertBuilder(Activity activity) {
        return new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    }

    /**
     * The ActivityInfo of the launch activity, null when there is none.
     */
    public static ActivityInfo getMainActivityInfo(Application application) {
        if (application == null) {
            return null;
        }
        PackageManager pm = application.getPackageManager();
        // Null when the package has no launcher activity.
        Intent launchIntent = pm.getLaunchIntentForPackage(application.getPackageName());
        if (launchIntent == null || launchIntent.getComponent() == null) {
            return null;
        }
        try {
            // Flags 0, so the returned info carries no meta-data.
            return pm.getActivityInfo(launchIntent.getComponent(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The permissions that the manifest requests, null when they cannot be read.
     */
    public static String[] getManifestDeclaredPermissions(Context context) {
        try {
            // requestedPermissions is also null when the manifest requests none.
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static PermissionInfo getPermissionInfo(Context context, String permission) {
        try {
            // Flags 0; an unknown permission name gives null.
            return context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isSensitivePermission(String permission) {
        // An exact string match against the fixed set; null or any unlisted name returns false.
        return SENSITIVE_PERMISSIONS.contains(permission);
    }
}
