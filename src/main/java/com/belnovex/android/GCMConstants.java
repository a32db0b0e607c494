/*
 * Holds the server endpoint URLs, the SDK version string, static accessors for the app credentials
 * kept in SPUtility, and a switchable logger. Every endpoint is built once, at class
 * initialization, from baseUrl, which a system property can override if it is set before the class
 * is first used. The API endpoints and the beacon endpoints hang off two different prefixes. Each
 * credential setter writes the same SPUtility key that its getter reads.
 */
package com.belnovex.android;

import android.content.Context;
import android.util.Log;

public class GCMConstants {
	/**
	 * Read from the system property at class initialization; assigning this field later does not
	 * change the URLs below, because they are copied into final fields when the class loads.
	 */
	protected static String baseUrl = System.getProperty("belnovex.baseUrl", "https://api.pushwave.example");
	protected static final String apiBaseUrl = baseUrl + "/rest/v3/";
	protected static final String beaconBaseUrl = baseUrl + "/rest/beacon/v1/";
	
	/**
	 * Each endpoint is its prefix plus a page name; for example, setDeviceUrl is baseUrl +
	 * "/rest/v3/" + "setDevice.jsp".
	 */
	protected static final String setDeviceUrl = apiBaseUrl + "setDevice.jsp";
	protected static final String changeDeviceTokenUrl = apiBaseUrl + "chgDeviceToken.jsp";
	@Deprecated
	protected static final String getPushListUrl = apiBaseUrl + "getPushList.jsp";
	@Deprecated
	protected static final String getPushListPageUrl = apiBaseUrl + "getPushListPage.jsp";
	protected static final String getPushContentUrl = apiBaseUrl + "getPushContent.jsp";
	protected static final String checkPushUrl = apiBaseUrl + "checkPush.jsp";
	protected static final String openAppUrl = apiBaseUrl + "openApp.jsp";
	protected static final String closeAppUrl = apiBaseUrl + "closeApp.jsp";
	protected static final String setBePushUrl = apiBaseUrl + "setBePush.jsp";
	protected static final String setBeAdPushUrl = apiBaseUrl + "setBeAdPush.jsp";
	protected static final String getDeviceInfoUrl = apiBaseUrl + "getDeviceInfo.jsp";
	@Deprecated
	protected static final String getPushImgUrl = apiBaseUrl + "getPushImg.jsp";
	protected static final String setTagUrl = apiBaseUrl + "setTag.jsp";
	protected static final String removeTagUrl = apiBaseUrl + "removeTag.jsp";
	protected static final String removeAllTagUrl = apiBaseUrl + "removeAllTag.jsp";
	protected static final String getTagListUrl = apiBaseUrl + "getTagList.jsp";
	protected static final String setIdentityUrl = apiBaseUrl + "setIdentity.jsp";
	protected static final String setIdentity4UniqUrl = apiBaseUrl + "setIdentity4Uniq.jsp";
	protected static final String removeIdentityUrl = apiBaseUrl + "removeIdentity.jsp";
	@Deprecated
	protected static final String getAppInfoUrl = apiBaseUrl + "getAppInfo.jsp";
	protected static final String getAppReportUrl = apiBaseUrl + "getAppReport.jsp";
	protected static final String setInstallAppUrl = apiBaseUrl + "setInstallApp.jsp";
	protected static final String beConnectedUrl = apiBaseUrl + "beConnected.jsp";
	/**
	 * The beacon endpoints use the beacon prefix rather than the API prefix.
	 */
	protected static final String getBeaconMsgUrl = beaconBaseUrl + "getBeaconMsg.jsp";
	protected static final String setBeaconUrl = beaconBaseUrl + "setBeacon.jsp";
	protected static final String getBeaconListUrl = beaconBaseUrl + "getBeaconList.jsp";
	
	protected static final String receivePushUrl = apiBaseUrl + "receivePush.jsp";
	
	/**
	 * Sent to the server as sdkver, and compared by GCMDeviceRegistration.register with the stored
	 * FINGER_SDK_INT value to detect a change of SDK.
	 */
	protected static String getSdkVersion() {
		return "3101";
	}
	
	/**
	 * Each setter writes under a fixed SPUtility key, and the matching getter below reads the same
	 * key, so the key strings of each pair must stay in step.
	 */
	protected static void setProjectId(Context context, String projectId) {
		SPUtility.getInstance(context).putString("belnovex_project_id", projectId);
	}
	
	protected static void setProjectToken(Context context, String projectToken) {
		SPUtility.getInstance(context).putString("belnovex_project_token", projectToken);
	}
	
	protected static void setPushAppId(Context context, String pushAppId) {
		SPUtility.getInstance(context).putString("belnovex_app_key", pushAppId);
	}
	
	protected static void setPushAppSecretKey(Context context, String pushAppSecretKey) {
		SPUtility.getInstance(context).putString("belnovex_app_secret", pushAppSecretKey);
	}
	
	/**
	 * Reads IDX through SPUtility; setPushEnabled sends this value to the server as token_idx.
	 */
	public static String getDeviceIDX(Context context) {
		return SPUtility.getInstance(context).getString("IDX");
	}
	
	public static String getProjectID(Context context) {
		return SPUtility.getInstance(context).getString("belnovex_project_id");
	}
	
	public static String getProjectToken(Context context) {
		return SPUtility.getInstance(context).getString("belnovex_project_token");
	}
	
	public static String getPushAppId(Context context) {
		return SPUtility.getInstance(context).getString("belnovex_app_key");
	}
	
	public static String getPushAppSecretKey(Context context) {
		return SPUtility.getInstance(context).getString("belnovex_app_secret");
	}
	
	/**
	 * False by default, and no method here changes it, so showLog prints nothing unless this field
	 * is changed.
	 */
	private static boolean logEnabled = false;
	private static String logTag = "Pushwave Log TAB";
	
	public static void showLog(String message) {
		if (logEnabled) {
			// Every message is logged at error level, whatever its content.
			Log.e(logTag, message);
		}
	}
}
