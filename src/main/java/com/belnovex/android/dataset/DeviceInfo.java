package com.belnovex.android.dataset;

/**
 * Key names of the device record returned by getDeviceInfo.
 */
public class DeviceInfo {
	/**
	 * Changing a value changes which key is read from the record. The values do not always follow
	 * the constant names.
	 */
	public static final String COUNTRY = "country";
	public static final String VERCODE = "appintver";
	public static final String VERNAME = "appver";
	public static final String OSVER = "osver";
	public static final String ACTIVITY = "activity";
	public static final String IDENTITY = "identity";
}
