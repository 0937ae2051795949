/*
 * Static helpers for event reporting: one places up to six positional strings in an ordered map
 * under the event_value keys, one looks up a mapped event name and token in a JSON array, and one
 * reads a whole asset file into a string. The three share no state.
 */
package com.galnotra.sdk.uni.inde.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportUtil {

	protected final static String KEY0 = "new_event_name";
	protected final static String KEY1 = "event_value1";
	protected final static String KEY2 = "event_value2";
	protected final static String KEY3 = "event_value3";
	protected final static String KEY4 = "event_value4";
	protected final static String KEY5 = "event_value5";
	protected final static String KEY6 = "event_value6";
	


	/**
	 * Position, not content, picks the key. Element i goes under event_value(i+1), and null or
	 * empty elements are dropped but still use up their slot. Elements after the sixth match no
	 * case and are ignored. For example, {"a", "", "c"} gives event_value1=a and event_value3=c. A
	 * null or empty array yields an empty map.
	 */
	public static Map<String, String> createParameterMapFromArray(
			String[] values) {
		// LinkedHashMap keeps the keys in slot order for whoever iterates the result.
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (values == null || values.length <= 0) {
			return params;
		}

		int i = 0;
		for (String value : values) {
			switch (i) {
			case 0:
				if(TextUtils.isEmpty(value)){
					break;
				}
				params.put(KEY1, value);
			
				break;
			case 1:
				if(!TextUtils.isEmpty(value))
				{
					params.put(KEY2, value);
				}
				
				break;
			case 2:
				if(!TextUtils.isEmpty(value))
				{
					params.put(KEY3, value);
				}
				
				break;
	
			case 3:
				if(!TextUtils.isEmpty(value))
				{
					params.put(KEY4, value);
				}
				
				break;
				
			case 4:
				if(!TextUtils.isEmpty(value))
				{
					params.put(KEY5, value);
				}
				
				break;
			case 5:
				if(!TextUtils.isEmpty(value))
				{
					params.put(KEY6, value);
				}
				
				break;
			
			}
			++i;
		}

		return params;
	}

	/**
	 * Every entry is scanned without stopping, so when several entries share the same cpEventName
	 * the last one wins; the result is null when nothing matches. On malformed JSON the exception
	 * is printed and any match found before the failure is still returned.
	 */
	@SuppressLint("NewApi")
	public static Pair<String, String> getRealName(String json, String eventId,
			int actionType) {
		Pair<String, String> result = null;

		try {
			JSONArray jArr = new JSONArray(json);
			for (int i = 0; i < jArr.length(); ++i) {
				JSONObject obj = jArr.getJSONObject(i);
				if (eventId.equals(obj.getString("cpEventName"))) {
					result = new Pair<String, String>(
							obj.getString("adjustEventName"),
							obj.getString("adjustToken"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;

	}

	/**
	 * The InputStreamReader is given no charset, so decoding uses the platform default. Returns
	 * null for a null argument or any read failure, and the finally block closes the reader on
	 * every path.
	 */
	public static final String readStringFromAssets(Context ctx,
			String fileName) {
		if (ctx == null || fileName == null) {
			return null;
		}
		BufferedReader fileReader = null;
		try {
			fileReader = new BufferedReader(new InputStreamReader(ctx
					.getAssets().open(fileName)));
			char[] buff = new char[8094];
			int readCount = -1;
			StringBuilder sb = new StringBuilder();
			while ((readCount = fileReader.read(buff)) > 0) {
				sb.append(buff, 0, readCount);
			}
			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (fileReader != null) {
				try {
					fileReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
