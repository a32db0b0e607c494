package com.belnovex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Reads and writes the SDK's values in the app's default SharedPreferences, the same store
 * GCMDeviceRegistration writes to. The device record of each app key is kept there as one line
 * of fields at fixed places: 0 TYPE, 1 TOKEN, 2 PACKAGE, 3 APP, 4 IDX.
 */
public class SPUtility {

	private static final String DEVICE_INFO_PREFIX = "DEVICE_INFO_";
	private static final String FIELD_SEPARATOR = "|";
	private static final String NAME_SEPARATOR = ":";

	private static SPUtility instance;

	private Context context;
	private SharedPreferences prefs;
	private Map<String, String[]> deviceInfos = new HashMap<String, String[]>();

	private SPUtility(Context context) {
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Same rule as BelnoVexManager: only the application context is held, and a different one
	 * replaces the instance.
	 */
	public static synchronized SPUtility getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.context != appContext) {
			instance = new SPUtility(appContext);
		}
		return instance;
	}

	public boolean contains(String key) {
		return prefs.contains(key);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	public String getString(String key) {
		return prefs.getString(key, "");
	}

	public void putString(String key, String value) {
		// commit writes synchronously, so the value is on disk when this returns.
		prefs.edit().putString(key, value).commit();
	}

	/**
	 * The device's current offset from UTC, in hours.
	 */
	public static int getTimezone() {
		// Integer division truncates toward zero: +5:30 gives 5, -3:30 gives -3. Daylight saving
		// in effect now is included.
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 60 * 1000);
	}

	/**
	 * The mobile country code of the system configuration (0 when there is none).
	 */
	public static int getCountryCode() {
		return Resources.getSystem().getConfiguration().mcc;
	}

	public String getPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * Loads every stored device record, so that getDeviceInfo reads what is stored now.
	 */
	public void initDeviceInfo(Context context) {
		// Cleared first so records removed from the store do not linger in the cache.
		deviceInfos.clear();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			if (entry.getKey().startsWith(DEVICE_INFO_PREFIX)) {
				String appKey = entry.getKey().substring(DEVICE_INFO_PREFIX.length());
				// split takes a regex, so "|" must be escaped. Limit -1 keeps trailing empty
				// fields, so "TYPE:A|TOKEN:|PACKAGE:p|APP:k|IDX:" still yields five fields.
				deviceInfos.put(appKey, String.valueOf(entry.getValue()).split("\\" + FIELD_SEPARATOR, -1));
			}
		}
	}

	public void saveDeviceInfo(Context context, String appKey, String IDX, String token) {
		// The order must match the indexes in the class comment. A null token is stored as
		// "TOKEN:null".
		String[] fields = {
				"TYPE" + NAME_SEPARATOR + "A",
				"TOKEN" + NAME_SEPARATOR + token,
				"PACKAGE" + NAME_SEPARATOR + getPackageName(context),
				"APP" + NAME_SEPARATOR + appKey,
				"IDX" + NAME_SEPARATOR + IDX};
		deviceInfos.put(appKey, fields);
		prefs.edit().putString(DEVICE_INFO_PREFIX + appKey, String.join(FIELD_SEPARATOR, fields)).commit();
	}

	/**
	 * The value of the field at index when it carries the given name, else "".
	 */
	public String getDeviceInfo(Context context, String appKey, String name, int index) {
		// This reads only the cache: until initDeviceInfo or saveDeviceInfo runs in this process,
		// every lookup gives "". Example: name "IDX", index 4 on "IDX:12" gives "12".
		String[] fields = deviceInfos.get(appKey);
		if (fields == null || index >= fields.length || !fields[index].startsWith(name + NAME_SEPARATOR)) {
			return "";
		}
		return fields[index].substring(name.length() + NAME_SEPARATOR.length());
	}

	public void removeDeviceInfo(Context context, String appKey) {
		deviceInfos.remove(appKey);
		prefs.edit().remove(DEVICE_INFO_PREFIX + appKey).commit();
	}
}
