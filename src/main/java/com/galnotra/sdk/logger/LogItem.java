/*
 * Holds one stored log row (id, type, timestamp, JSON text) and a Builder that gathers rows and
 * turns them into one upload JSON object. Items go into a synchronized list through append or
 * appendAll. buildObject or buildLLHReportObject then writes the caller's params, fixed device and
 * app fields, and a "content" array with each distinct item text parsed as JSON. getIds returns
 * the ids of the gathered items. The Context is held only weakly, so fields that need it drop out
 * once it has been collected.
 */
package com.galnotra.sdk.logger;

import android.content.Context;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogItem {

    /**
     * The only constructor assigns all four fields, so these initial values never survive into a
     * built item.
     */
    private long id = -1;

    private int type = LogSQLiteHelper.LOG_TYPE_LOG;

    private long timeStamp = 0L;

    private String text = null;

    public static class Builder {

        /**
         * Synchronized so that appends from several threads do not corrupt the list; readers work
         * on the copy from getLogItemList rather than iterating this list directly.
         */
        private final List<LogItem> mItemList = Collections.synchronizedList(new ArrayList<LogItem>());

        /**
         * Weak so the builder does not keep the Context alive; a null or collected Context just
         * leaves out the context-dependent fields in both build methods.
         */
        private WeakReference<Context> mContextRef = null;

        public Builder(final Context context) {
            mContextRef = new WeakReference<Context>(context);
        }

        /**
         * Null items are dropped silently; duplicates are kept here and only filtered by text when
         * building.
         */
        public Builder append(final LogItem item) {
            if (null != item) {
                mItemList.add(item);
            }
            return this;
        }

        public Builder appendAll(final List<LogItem> items) {
            if (null != items && !items.isEmpty()) {
                mItemList.addAll(items);
            }
            return this;
        }

        /**
         * Returns null when nothing has been appended. Params are written first, so a fixed key
         * below replaces a param of the same name: a param os_type of "x" ends up as "android".
         * idfa and idfv are always empty strings. Unlike buildObject, it adds device_brand, imsi,
         * mac_address, device_type and device_carrier, and writes cpu even without a Context. A
         * failure other than a bad item text stops filling the object, but the object is still
         * returned with whatever was written, possibly without "content".
         */
        public JSONObject buildLLHReportObject(final Map<String, String> params) {
            JSONObject object = null;

            if (!mItemList.isEmpty()) {
                object = new JSONObject();
                try {
                    if (null != params && !params.isEmpty()) {
                        for (String key : params.keySet()) {
                            object.put(key, params.get(key));
                        }
                    }

                    object.put("device_brand", Info.getDeviceBrand());
                    object.put("os_type", "android");
                    object.put("os_version", Info.getOSVersion());
                    object.put("device_model", Info.getDeviceModel());
                    object.put("idfa", "");
                    object.put("idfv", "");
                    object.put("cpu", Info.getCPUModel());

                    Context context = null;
                    if (null != mContextRef) {
                        context = mContextRef.get();
                    }

                    if (null != context) {
                        object.put("package_name", context.getPackageName());
                        object.put("app_version", Info.getVersionName(context));
                        object.put("sdk_version", "1");
                        object.put("android_id", Info.getAndroidId(context));
                        object.put("google_aid", Info.getGoogleAdId(context));
                        object.put("imei", Info.getDeviceId(context));
                        object.put("imsi", Info.getIMSI(context));
                        object.put("lang", Info.getLocalLanguage(context));
                        object.put("mac_address", Info.getMacAddress(context));
                        object.put("device_type", Info.getDeviceType(context));
                        object.put("device_carrier", Info.getDeviceCarrier(context));
                    }

                    JSONArray array = new JSONArray();

                    // Tracks texts already placed in the array, so two items with identical text
                    // yield one entry. A text is recorded only after it parses, so an unparsable
                    // text is retried and skipped each time it appears.
                    Set<String> itemTexts = new HashSet<String>();
                    for (LogItem item : getLogItemList()) {
                        if (null != item) {

                            String text = item.getText();
                            if (!TextUtils.isEmpty(text)) {
                                if (!itemTexts.contains(text)) {
                                    try {
                                        // Each text must be a JSON object; one that is not is
                                        // printed and left out, while the remaining items still go
                                        // in.
                                        array.put(new JSONObject(text));
                                        itemTexts.add(text);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    object.put("content", array);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return object;
        }

        /**
         * Same shape as buildLLHReportObject: null on an empty list, params first and overridden
         * by fixed keys, then the deduplicated content array. It writes version as the number 1,
         * adds real_idfa and app_vercode, and writes cpu only when a Context is still reachable.
         */
        public JSONObject buildObject(final Map<String, String> params) {
            JSONObject object = null;

            if (!mItemList.isEmpty()) {
                object = new JSONObject();
                try {
                    if (null != params && !params.isEmpty()) {
                        for (String key : params.keySet()) {
                            object.put(key, params.get(key));
                        }
                    }

                    object.put("version", 1);
                    object.put("os_type", "android");
                    object.put("os_version", Info.getOSVersion());
                    object.put("device_model", Info.getDeviceModel());
                    object.put("idfa", "");
                    object.put("real_idfa", "");
                    object.put("idfv", "");

                    Context context = null;
                    if (null != mContextRef) {
                        context = mContextRef.get();
                    }

                    if (null != context) {

                        object.put("package_name", context.getPackageName());
                        object.put("app_version", Info.getVersionName(context));
                        object.put("sdk_version", "1");
                        // Concatenation turns the int version code into a string value.
                        object.put("app_vercode", "" + Info.getVersionCode(context));
                        object.put("android_id", Info.getAndroidId(context));
                        object.put("google_aid", Info.getGoogleAdId(context));
                        object.put("imei", Info.getDeviceId(context));
                        object.put("lang", Info.getLocalLanguage(context));
                        object.put("cpu", Info.getCPUModel());
                    }

                    JSONArray array = new JSONArray();

                    Set<String> itemTexts = new HashSet<String>();
                    for (LogItem item : getLogItemList()) {
                        if (null != item) {

                            String text = item.getText();
                            if (!TextUtils.isEmpty(text)) {
                                if (!itemTexts.contains(text)) {
                                    try {
                                        array.put(new JSONObject(text));
                                        itemTexts.add(text);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    object.put("content", array);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return object;
        }

        /**
         * Serialises the result of buildObject, not the report variant, and returns null whenever
         * that returns null, such as for an empty builder.
         */
        public String buildString(final Map<String, String> params) {
            String string = null;
            JSONObject object = buildObject(params);
            if (null != object) {
                string = object.toString();
            }
            return string;
        }

        /**
         * Returns null, not an empty set, when nothing was appended. The set holds the id of every
         * non-null item, including items whose text was empty, duplicated or unparsable and so is
         * missing from the built content.
         */
        public Set<Long> getIds() {
            Set<Long> ids = null;
            if (!mItemList.isEmpty()) {
                ids = new HashSet<Long>();

                for (LogItem item : getLogItemList()) {
                    if (null != item) {
                        ids.add(item.getId());
                    }
                }
            }

            return ids;
        }

        /**
         * Returns a new list on each call, so the build methods and callers iterate a snapshot
         * that later appends cannot change.
         */
        public List<LogItem> getLogItemList() {
            return new ArrayList<LogItem>(mItemList);
        }

    }

    public LogItem(final long id, final int type, final long timeStamp, final String text) {
        this.id = id;
        this.type = type;
        this.timeStamp = timeStamp;
        this.text = text;
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public int getType() {
        return type;
    }

    /**
     * Only text and timestamp can change after construction; id and type stay as the constructor
     * set them.
     */
    public void setText(final String text) {
        this.text = text;
    }

    public void setTimeStamp(final long timeStamp) {
        this.timeStamp = timeStamp;
    }

}
