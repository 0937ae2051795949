/*
 * Gathers device, network, locale and app facts for the logger as static lookups. Each returns
 * null, 0 or false instead of throwing when the Context is null, a permission is missing or a read
 * fails. Hardware facts come from /proc and /sys text files parsed line by line, and the rest from
 * Build, system services, Settings and PackageManager. The Google advertising id is cached in
 * app-private SharedPreferences, so Play Services is queried only until an id is stored; beyond
 * that preference file, calls share no state.
 */
package com.galnotra.sdk.logger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Info {
	/**
	 * Returns the text after the colon on the first /proc/cpuinfo line matching Hardware, model
	 * name or Processor. Each line is tried against the three patterns in that order, so file
	 * order decides, not pattern order: "Hardware\t: Foo X" yields "Foo X". Returns null when the
	 * file is absent, no line matches or reading fails.
	 */
	public static final String getCPUModel() {
		File file = new File("/proc/cpuinfo");
		if (!file.exists()) {
			return null;
		}

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null) {
				Matcher matcher = Pattern.compile("[hH][aA][rR][dD][wW][aA][rR][eE]\\s*:\\s*(.*)").matcher(line);
				if (matcher.matches())
					return matcher.group(1);

				matcher = Pattern.compile("[mM][oO][dD][eE][lL]\\s[nN][aA][mM][eE]\\s*:\\s*(.*)").matcher(line);
				if (matcher.matches())
					return matcher.group(1);

				// Unlike the two patterns above, this one is case-sensitive.
				matcher = Pattern.compile("Processor\\s*:\\s*(.*)").matcher(line);
				if (matcher.matches())
					return matcher.group(1);
			}

			return null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Closing in finally releases the file handle on every exit path, including the early
			// returns inside the loop.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static final String getDeviceBrand() {
		return Build.BRAND;
	}

	/**
	 * Returns null for a null Context, a missing READ_PHONE_STATE grant for this process, or no
	 * TelephonyManager.
	 */
	public static final String getDeviceCarrier(Context context) {
		if (context == null)
			return null;

        // Check whether the app has been granted READ_PHONE_STATE permission
        if (context.checkPermission(
            android.Manifest.permission.READ_PHONE_STATE,
            android.os.Process.myPid(),
            android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {

            return null;
        }
		
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null ? null : tm.getNetworkOperatorName());
	}

	/**
	 * Same READ_PHONE_STATE gate as the carrier lookup; the lint suppression relies on that
	 * runtime check.
	 */
	@SuppressLint("MissingPermission")
	public static final String getDeviceId(Context context) {
		if (context == null)
			return null;

        // Check whether the app has been granted READ_PHONE_STATE permission
        if (context.checkPermission(
            android.Manifest.permission.READ_PHONE_STATE,
            android.os.Process.myPid(),
            android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {

            return null;
        }
		
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null ? null : tm.getDeviceId());
	}

	public static final String getDeviceModel() {
		return Build.MODEL;
	}

	public static final String getDeviceType(Context context) {
		if (context == null)
			return null;

		Configuration configuration = context.getResources().getConfiguration();
        // Only the size bits of screenLayout are compared: LARGE and XLARGE map to tablet, NORMAL
        // and SMALL map to phone, and UNDEFINED or any other size gives null.
        switch (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
        case Configuration.SCREENLAYOUT_SIZE_LARGE:
        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
        	return "tablet";
            
        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
        case Configuration.SCREENLAYOUT_SIZE_SMALL:
        	return "phone";
        	
        default:
        	return null;
        }
	}
	
	public static final String getGoogleAdId(Context context) {
		if (context == null)
			return null;
		
		// The cache file is private to the app and named after its package plus ".device_info".
		SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + ".device_info", Context.MODE_PRIVATE);
		
		String adid;
		// A Play Services query happens only while no id is stored. A null result is not written,
		// so the next call asks again; once an id is stored it is returned from then on without
		// refreshing.
		if (!preferences.contains("google_aid")) {
			adid = Info.getGoogleAdIdInstantly(context);
			if (adid != null) {
				preferences.edit().putString("google_aid", adid).apply();
			}
		} else {
			adid = preferences.getString("google_aid", null);
		}
		return adid == null ? null : adid.trim();
	}
	
	/**
	 * 直接从GooglePlayServices取GoogleAdId
	 */
	public static final String getGoogleAdIdInstantly(Context context) {
		// Any exception from the Play Services lookup is printed and treated as no id, so callers
		// get null rather than an exception.
		GooglePlayServicesClient.GooglePlayServicesInfo info = null;
		try {
			info = GooglePlayServicesClient.getGooglePlayServicesInfo(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String adid = info == null ? null : info.getGpsAdid();
		return adid == null ? null : adid.trim();
	}
	
	/**
	 * Returns the subscriber id under the same READ_PHONE_STATE gate as the other telephony
	 * lookups.
	 */
	@SuppressLint("MissingPermission")
	public static final String getIMSI(Context context) {
		if (context == null)
			return null;

        // Check whether the app has been granted READ_PHONE_STATE permission
        if (context.checkPermission(
            android.Manifest.permission.READ_PHONE_STATE,
            android.os.Process.myPid(),
            android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {

            return null;
        }
		
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
	}

	public static final Locale getLocal(Context context) {
		return context == null ? null : context.getResources().getConfiguration().locale;
	}

	public static  final String getLocalLanguage(Context context) {
		Locale locale = Info.getLocal(context);
		return locale == null ? null : locale.getLanguage();
	}
	
	/**
	 * Tries the sysfs address of wlan0, then eth0, and only then asks WifiManager, so the Context
	 * matters only for that last fallback. File content is trimmed to drop its trailing newline.
	 */
	public static final String getMacAddress(Context context) {
		String address = Info.loadAddress("wlan0");
		if (address != null)
			return address.trim();
		
		address = Info.loadAddress("eth0");
		if (address != null)
			return address.trim();
		
		if (context == null)
			return null;

		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (manager == null)
			return null;

		WifiInfo wifiInfo = manager.getConnectionInfo();
		if (wifiInfo == null)
			return null;

		address = wifiInfo.getMacAddress();
		return address == null ? null : address.trim();
	}
	
	public static final NetworkInfo getNetworkInfo(Context context) {
		if (context == null)
			return null;

        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	public static final String getNetworkType(Context context) {
		NetworkInfo netInfo = Info.getNetworkInfo(context);
		// Yields the active network's type name, or null when there is no active network or no
		// Context.
		return netInfo == null ? null : netInfo.getTypeName();
	}

	public static final String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	@SuppressLint("MissingPermission")
	public static final String getSerialNumber(Context context) {
		if (context == null)
			return null;

        // Check whether the app has been granted READ_PHONE_STATE permission
        if (context.checkPermission(
            android.Manifest.permission.READ_PHONE_STATE,
            android.os.Process.myPid(),
            android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {

            return null;
        }
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null ? null : tm.getSimSerialNumber());
	}

	public static final String getTimezoneName() {
		TimeZone timezone = TimeZone.getDefault();
		return timezone == null ? null : timezone.getDisplayName();
	}

	/**
	 * Returns the MemTotal figure from /proc/meminfo in the kB unit written there: "MemTotal:
	 * 3809036 kB" gives 3809036, because the lazy group stops before the spaces ahead of kB. A
	 * missing file, no match, read errors and non-numeric text all give 0.
	 */
	public static final long getTotalMemorySize() {
		File file = new File("/proc/meminfo");
		if (!file.exists())
			return 0;

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null) {
				Matcher matcher = Pattern.compile("[mM][eE][mM][tT][oO][tT][aA][lL]\\s*:\\s*(.*?)\\s*[kK][bB]").matcher(line);
				if (matcher.matches())
					return Long.parseLong(matcher.group(1));
			}

			return 0;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return 0;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static final String getAndroidId(Context context) {
		if (context == null)
			return null;

		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * 0 means unknown: both a null Context and a failed package lookup return it.
	 */
	public static final int getVersionCode(Context context) {
		try {
			if (context == null)
				return 0;

			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo == null ? 0 : packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public static final String getVersionName(Context context) {
		try {
			if (context == null)
				return null;

			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo == null ? null : packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static final boolean isLimitAdTrackingEnabled(Context context) {
		GooglePlayServicesClient.GooglePlayServicesInfo info = null;
		try {
			info = GooglePlayServicesClient.getGooglePlayServicesInfo(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
        // Unknown counts as not limited: when Play Services info is unavailable, this returns
        // false.
        return info != null && !info.isTrackingEnabled();
    }

	/**
	 * Reads /sys/class/net/<name>/address whole in 1024-char chunks and returns it untrimmed. Any
	 * IOException, including a missing interface file, returns null without printing.
	 */
	private static final String loadAddress(String name) {
		BufferedReader reader = null;
		try {
			String path = "/sys/class/net/" + name + "/address";
			StringBuilder builder = new StringBuilder(1000);
			reader = new BufferedReader(new FileReader(path), 1024);

			char[] buffer = new char[1024];
			int length;
			while ((length = reader.read(buffer)) != -1) {
				builder.append(String.valueOf(buffer, 0, length));
			}

			return builder.toString();
		} catch (IOException e) {
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
