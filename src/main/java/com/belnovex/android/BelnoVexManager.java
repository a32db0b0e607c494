/*
 * Serves as the app's one entry point to the push server. It keeps a single instance tied to the
 * application context. registerDevice collects the GCM token, the package version, the OS release
 * and the UTC offset, then hands them to GCMDeviceRegistration. The tag, identity and report calls
 * each build a fresh map through deviceParams, add their own keys, and post it through request.
 * Each call posts on its own NetworkUtility thread, so answers reach the listener on the main
 * thread in whatever order they finish.
 */
package com.belnovex.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's entry to the push service: device registration, tags, identity, push state and the
 * server's reports.
 */
public class BelnoVexManager {

	/**
	 * Shared by every getInstance caller until a different application context is passed in.
	 */
	private static BelnoVexManager instance;

	private Context context;

	private BelnoVexManager(Context context) {
		this.context = context;
	}

	public static synchronized BelnoVexManager getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// The contexts are compared by identity. The manager keeps only the application context,
		// never the Activity passed in, so it cannot hold a screen alive.
		if (instance == null || instance.context != appContext) {
			instance = new BelnoVexManager(appContext);
		}
		return instance;
	}

	/**
	 * Registers this device with the push server under the given app, with the token GCM gives
	 * this install.
	 */
	public void registerDevice(String appKey, String appSecretKey, String projectId,
							   NetworkUtility.ObjectListener listener) {
		// The token is left null when GCM fails, and registration still goes ahead with it.
		String pushToken = null;
		try {
			pushToken = InstanceID.getInstance(context).getToken(projectId, "GCM");
		} catch (IOException e) {
			// register reports the missing token as 901.
			GCMConstants.showLog("no push token: " + e);
		}
		// These defaults of "" and 0 are sent when the package lookup fails.
		String versionName = "";
		int versionCode = 0;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The timezone is whole hours cut by integer division, so a +5:30 zone gives 19800000 /
		// 3600000 = 5.
		new GCMDeviceRegistration(context).register(appKey, appSecretKey, projectId, pushToken,
				versionName, versionCode, Build.VERSION.RELEASE, SPUtility.getTimezone(), listener);
	}

	public void getAppReport(NetworkUtility.ObjectListener listener) {
		request(GCMConstants.getAppReportUrl, deviceParams(), listener);
	}

	public void getDeviceInfo(NetworkUtility.ObjectListener listener) {
		request(GCMConstants.getDeviceInfoUrl, deviceParams(), listener);
	}

	public void getAllTag(NetworkUtility.ObjectListener listener) {
		HashMap<String, Object> params = deviceParams();
		// This differs from getDeviceTag only by leaving out this device's index; both post to the
		// same URL.
		params.remove("token_idx");
		request(GCMConstants.getTagListUrl, params, listener);
	}

	public void getDeviceTag(NetworkUtility.ObjectListener listener) {
		request(GCMConstants.getTagListUrl, deviceParams(), listener);
	}

	public void setTag(String tag, NetworkUtility.ObjectListener listener) {
		HashMap<String, Object> params = deviceParams();
		params.put("tag", tag);
		request(GCMConstants.setTagUrl, params, listener);
	}

	public void removeTag(String tag, NetworkUtility.ObjectListener listener) {
		HashMap<String, Object> params = deviceParams();
		params.put("tag", tag);
		request(GCMConstants.removeTagUrl, params, listener);
	}

	public void setIdentity(String identity, NetworkUtility.ObjectListener listener) {
		HashMap<String, Object> params = deviceParams();
		params.put("identity", identity);
		request(GCMConstants.setIdentityUrl, params, listener);
	}

	/**
	 * Sets an identity that no other device of the app keeps; receive and message go with it.
	 */
	public void setUniqueIdentity(String identity, boolean receive, String message,
								  NetworkUtility.ObjectListener listener) {
		HashMap<String, Object> params = deviceParams();
		params.put("identity", identity);
		// The flag is sent as the text "Y" or "N", not as a boolean.
		params.put("receive", receive ? "Y" : "N");
		// A null message is dropped by NetworkUtility.encode, so the key is left out of the body
		// rather than sent empty.
		params.put("message", message);
		request(GCMConstants.setIdentity4UniqUrl, params, listener);
	}

	public void removeIdentity(NetworkUtility.ObjectListener listener) {
		request(GCMConstants.removeIdentityUrl, deviceParams(), listener);
	}

	public void setPushAlive(boolean enable, NetworkUtility.ObjectListener listener) {
		// The app id, secret and project id are read back through GCMConstants instead of taken as
		// arguments.
		new GCMDeviceRegistration(context).updateRegistration(GCMConstants.getPushAppId(context),
				GCMConstants.getPushAppSecretKey(context), GCMConstants.getProjectID(context), enable, listener);
	}

	/**
	 * Turns a push's code, "KEY:VALUE;KEY:VALUE", into a JSONObject; empty when there is none.
	 */
	public JSONObject getReceiveCode(String code) {
		JSONObject receiveCode = new JSONObject();
		if (code == null) {
			return receiveCode;
		}
		// For "A:1; B:x:y;bad", the pairs give A=1 and B="x:y", because the split stops at the
		// first colon. "bad" has no colon and is skipped. A repeated key keeps its last value, and
		// "" yields an empty object.
		for (String pair : code.split(";")) {
			String[] keyValue = pair.split(":", 2);
			if (keyValue.length == 2) {
				try {
					receiveCode.put(keyValue[0].trim(), keyValue[1].trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return receiveCode;
	}

	/**
	 * A new map is built on each call, so a caller's put or remove never reaches another request.
	 */
	private HashMap<String, Object> deviceParams() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appid", GCMConstants.getPushAppId(context));
		params.put("appkey", GCMConstants.getPushAppSecretKey(context));
		params.put("token_idx", GCMConstants.getDeviceIDX(context));
		params.put("device_type", "A");
		return params;
	}

	/**
	 * A new NetworkUtility is made per call, and its handler is bound to the main looper of this
	 * context.
	 */
	private void request(String url, HashMap<String, Object> params, NetworkUtility.ObjectListener listener) {
		new NetworkUtility(context).requestObject(url, params, listener);
	}
}
