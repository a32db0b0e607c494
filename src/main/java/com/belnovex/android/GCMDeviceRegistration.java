/*
 * Registers the device with the push server and keeps local registration state in the default
 * SharedPreferences. register validates and stores the credentials, then compares the token, the
 * app key and the stored device settings to choose a path: report the token as already registered,
 * update a known device through changeDeviceToken, or create a new device through setDevice.
 * changeDeviceToken falls back to setDevice when the server answers 404. Both save the settings on
 * success so the next register call can compare against them. updateRegistration toggles push
 * delivery only when the requested state differs from the stored ENABLE flag.
 */
package com.belnovex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

import org.json.JSONObject;

public class GCMDeviceRegistration {

    private Context context;
    /**
     * Holds the values register compares (TOKEN, APPKEY, IDX and the device settings), written
     * through putPref and removePref.
     */
    private SharedPreferences prefs;
    /**
     * Several methods have a local NetworkUtility also named utility, so inner callbacks reach
     * this SPUtility field through GCMDeviceRegistration.this.utility.
     */
    private SPUtility utility;

    protected GCMDeviceRegistration(Context context) {
        this.context = context;
        this.utility = SPUtility.getInstance(context);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Sends a connection notice for an already registered device, and the result is ignored
     * because both callbacks are empty. The IDX comes from the default preferences, so it is an
     * empty string when none was stored.
     */
    private void notifyConnected() {
        String IDX = getStringPref("IDX");

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appid", GCMConstants.getPushAppId(context));
        params.put("appkey", GCMConstants.getPushAppSecretKey(context));
        params.put("token_idx", IDX);
        params.put("device_type", "A");

        NetworkUtility utility = new NetworkUtility(context);
        utility.requestConnected(GCMConstants.beConnectedUrl, params, new NetworkUtility.ObjectListener() {
            @Override
            public void onError(String errorCode, String message) {

            }

            @Override
            public void onComplete(String resultCode, String message, JSONObject data) {

            }
        });
    }

    /**
     * Reports an install to the server through the caller's NetworkUtility, and only logs the
     * outcome. It is called after setDevice succeeds, and after changeDeviceToken succeeds with
     * firstProc true.
     */
    private void sendInstallApp(final NetworkUtility utility) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appid", GCMConstants.getPushAppId(context));
        params.put("appkey", GCMConstants.getPushAppSecretKey(context));
        params.put("device_type", "A");

        utility.requestInstallApp(GCMConstants.setInstallAppUrl, params, new NetworkUtility.ObjectListener() {
            @Override
            public void onError(String errorCode, String message) {
                GCMConstants.showLog("setInstallApp onError code ::: " + errorCode + "\nmsg ::: " + message);
            }

            @Override
            public void onComplete(String resultCode, String message, JSONObject data) {
                GCMConstants.showLog("setInstallApp onComplete code ::: " + resultCode + "\nmsg ::: " + message);
            }
        });
    }

    /**
     * Creates a new device record on the server. On success it stores the returned IDX and every
     * setting that register later compares. The listener receives the result code with null data
     * for every answer that is not an error.
     */
    private void setDevice(final String VERSION_NAME, final int VERSION_CODE,
                           final String SDK, final int TIMEZONE, final int COUNTRY_CD,
                           final String FINGER_SDK_INT, final NetworkUtility.ObjectListener listener) {

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appid", GCMConstants.getPushAppId(context));
        params.put("appkey", GCMConstants.getPushAppSecretKey(context));
        params.put("device", GCMConstants.getProjectToken(context));
        params.put("device_type", "A");
        params.put("appver", VERSION_NAME);
        params.put("appintver", VERSION_CODE);
        params.put("osver", SDK);
        params.put("sdkver", FINGER_SDK_INT);
        params.put("timezone", SPUtility.getTimezone());
        params.put("country", COUNTRY_CD);

        final NetworkUtility utility = new NetworkUtility(context);
        utility.requestSetDevice(GCMConstants.setDeviceUrl, params, new NetworkUtility.NetworkDeviceListener() {
            @Override
            public void onError(String errorCode, String message) {
                if (listener != null) {
                    listener.onError(errorCode, message);
                }
            }

            @Override
            public void onComplete(String resultCode, String message, String IDX) {
                // 504 counts as success here, so the same values are saved as for 200 and 201.
                if (resultCode.equals("200") || resultCode.equals("201") || resultCode.equals("504")) {
                    ///IDX 저장
                    putPref("IDX", IDX);
                    ///토큰 저장
                    putPref("TOKEN", GCMConstants.getProjectToken(context));
                    ///앱키 저장
                    putPref("APPKEY", GCMConstants.getPushAppId(context));
                    putPref("TIMEZONE", TIMEZONE);
                    putPref("COUNTRY_CD", COUNTRY_CD);
                    putPref("FINGER_SDK_INT", FINGER_SDK_INT);
                    putPref("VERSION_CODE", VERSION_CODE);
                    putPref("VERSION_NAME", VERSION_NAME);
                    putPref("SDK", SDK);
                    // With ENABLE removed, the next updateRegistration call always sends
                    // setPushEnabled, because its skip check needs the key to exist.
                    removePref("ENABLE");
                    removePref("AD_ENABLE");
                    removePref("IDENTITY");
                    // Reuses this call's NetworkUtility for the install report, then saves the
                    // device info into SPUtility.
                    sendInstallApp(utility);
                    ///기기 정보 저장
                    GCMDeviceRegistration.this.utility.saveDeviceInfo(context, GCMConstants.getPushAppId(context), IDX, GCMConstants.getProjectToken(context));
                }
                if (listener != null) {
                    listener.onComplete(resultCode, message, null);
                }
            }
        });
    }

    /**
     * Updates the token of a device the server already knows, identified by the stored IDX. When
     * firstProc is true it also sends active=A, and a successful answer triggers sendInstallApp.
     */
    private void changeDeviceToken(final String VERSION_NAME, final int VERSION_CODE,
                                   final String SDK, final int TIMEZONE, final int COUNTRY_CD,
                                   final String FINGER_SDK_INT, final boolean firstProc, final NetworkUtility.ObjectListener listener) {
        final String appId = GCMConstants.getPushAppId(context);
        final String key = GCMConstants.getPushAppSecretKey(context);
        final String token = GCMConstants.getProjectToken(context);
        // Uses the IDX from the default preferences when it is present, and otherwise falls back
        // to the value SPUtility keeps for this app id.
        final String IDX = prefs.getString("IDX", utility.getDeviceInfo(context, appId, "IDX", 4));

        GCMConstants.showLog(appId);
        GCMConstants.showLog(token);
        GCMConstants.showLog(IDX);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appid", appId);
        params.put("appkey", key);
        params.put("device", token);
        params.put("token_idx", IDX);
        params.put("appver", VERSION_NAME);
        params.put("appintver", VERSION_CODE);
        params.put("osver", SDK);
        params.put("sdkver", FINGER_SDK_INT);
        params.put("device_type", "A");
        params.put("timezone", TIMEZONE);
        params.put("country", COUNTRY_CD);
        if (firstProc) {
            params.put("active", "A");
        }

        final NetworkUtility utility = new NetworkUtility(context);
        utility.requestChangeDeviceToken(GCMConstants.changeDeviceTokenUrl, params, new NetworkUtility.NetworkDeviceListener() {
            @Override
            public void onError(String errorCode, final String message) {
                // Any other error code goes straight to the listener, with no local changes.
                if (errorCode.equals("404")) {
                    // Device unknown to the server: clear local data and register anew
                    GCMDeviceRegistration.this.utility.removeDeviceInfo(context, appId);
                    removePref("IDX");
                    removePref("TOKEN");
                    removePref("APPKEY");

                    // The caller's listener is passed on, so the caller hears only the outcome of
                    // the new registration, not the 404.
                    setDevice(VERSION_NAME, VERSION_CODE, SDK, TIMEZONE,
                            COUNTRY_CD, FINGER_SDK_INT, listener);
                    return;
                } else {
                    if (listener != null) {
                        listener.onError(errorCode, message);
                    }
                }
            }

            @Override
            public void onComplete(String resultCode, String message, String idx) {
                // Unlike setDevice, a 504 answer saves nothing here, and ENABLE, AD_ENABLE and
                // IDENTITY are left in place.
                if (resultCode.equals("200") || resultCode.equals("201")) {
                    ///IDX 저장
                    putPref("IDX", IDX);
                    ///토큰 저장
                    putPref("TOKEN", token);
                    ///앱키 저장
                    putPref("APPKEY", appId);
                    putPref("TIMEZONE", TIMEZONE);
                    putPref("COUNTRY_CD", COUNTRY_CD);
                    putPref("FINGER_SDK_INT", FINGER_SDK_INT);
                    putPref("VERSION_CODE", VERSION_CODE);
                    putPref("VERSION_NAME", VERSION_NAME);
                    putPref("SDK", SDK);
                    GCMDeviceRegistration.this.utility.saveDeviceInfo(context, appId, IDX, token);
                    if (firstProc) {
                        sendInstallApp(utility);
                    }
                }
                if (listener != null) {
                    listener.onComplete(resultCode, message, null);
                }
            }
        });
    }

    /**
     * Turns push delivery on or off for this device on the server: active is "A" for enabled and
     * "D" for disabled. Only a 200 answer stores the new ENABLE value, so after a failed call the
     * next updateRegistration still sends the request.
     */
    private void setPushEnabled(final boolean enabled, final NetworkUtility.ObjectListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appid", GCMConstants.getPushAppId(context));
        params.put("appkey", GCMConstants.getPushAppSecretKey(context));
        params.put("token_idx", GCMConstants.getDeviceIDX(context));
        params.put("device_type", "A");

        params.put("active", !enabled ? "D" : "A");

        NetworkUtility utility = new NetworkUtility(context);
        utility.requestObject(GCMConstants.setBePushUrl, params, new NetworkUtility.ObjectListener() {
            @Override
            public void onError(String errorCode, String message) {
                if (listener != null) {
                    listener.onError(errorCode, message);
                }
            }

            @Override
            public void onComplete(String resultCode, String message, JSONObject data) {
                if (resultCode.equals("200")) {
                    GCMConstants.showLog("푸시 수신 여부 : " + enabled);
                    putPref("ENABLE", enabled);
                }
                if (listener != null) {
                    listener.onComplete(resultCode, message, data);
                }
            }
        });
    }

    /**
     * Null or whitespace-only text fails the check, and the listener, when there is one, is told.
     */
    private boolean validateNotEmpty(String text, String errorCode, String errorMessage, NetworkUtility.ObjectListener listener) {
        if (text == null || text.trim().equals("")) {
            if (listener != null) {
                listener.onError(errorCode, errorMessage);
            }
            return false;
        }
        return true;
    }

    protected final int getIntPref(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    /**
     * Missing keys read as an empty string, so on a first run a non-blank pushToken never equals
     * the stored TOKEN.
     */
    protected final String getStringPref(String key) {
        return prefs.getString(key, "");
    }

    /**
     * Blank keys and null values are ignored. Callers must pass an Integer, a Boolean or a String,
     * because every other type reaches the String cast. commit writes synchronously on the calling
     * thread.
     */
    protected final void putPref(String key, Object value) {
        if (key == null || key.trim().equals("")) {
            return;
        }
        if (value == null) {
            return;
        }
        SharedPreferences.Editor ed;
        if (value instanceof Integer) {
            ed = prefs.edit().putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            ed = prefs.edit().putBoolean(key, (Boolean) value);
        } else {
            ed = prefs.edit().putString(key, (String) value);
        }

        ed.commit();
    }

    /**
     * Returns before any network call when a field is blank. The checks run in the order 904, 903,
     * 902, 901, so only the first blank field is reported. The credentials are stored before the
     * path is chosen, so even the early 504 return leaves them saved.
     */
    protected void register(final String appKey, final String appSecretKey,
                            final String projectId, final String pushToken,
                            final String VERSION_NAME, final int VERSION_CODE,
                            final String SDK, final int TIMEZONE,
                            final NetworkUtility.ObjectListener listener) {

        if (!validateNotEmpty(appKey, "904", "AppKey 정보가 없거나 잘못되었습니다.", listener)) {
            return;
        }
        if (!validateNotEmpty(appSecretKey, "903", "AppSecretKey 정보가 없거나 잘못되었습니다.", listener)) {
            return;
        }
        if (!validateNotEmpty(projectId, "902", "구글 프로젝트 아이디 정보가 없거나 잘못되었습니다.", listener)) {
            return;
        }
        if (!validateNotEmpty(pushToken, "901", "Push 토큰 정보가 없거나 잘못되었습니다.", listener)) {
            return;
        }

        this.utility.initDeviceInfo(context);
        GCMConstants.setProjectToken(context, pushToken);
        GCMConstants.setProjectId(context, projectId);
        GCMConstants.setPushAppId(context, appKey);
        GCMConstants.setPushAppSecretKey(context, appSecretKey);

        // The country code and the SDK version are computed here rather than passed in, and both
        // take part in the settings comparison below.
        final int COUNTRY_CD = SPUtility.getCountryCode();
        final String FINGER_SDK_INT = GCMConstants.getSdkVersion();

        boolean firstProc = false;
        if (pushToken.equals(getStringPref("TOKEN"))
                && appKey.equals(getStringPref("APPKEY"))) {
            // Same token and app key: only re-register when stored device settings changed
            if ((prefs.contains("TIMEZONE")
                    && TIMEZONE != getIntPref("TIMEZONE", -1))
                    || (prefs.contains("COUNTRY_CD")
                    && COUNTRY_CD != getIntPref("COUNTRY_CD", -1))
                    || (prefs.contains("FINGER_SDK_INT")
                    && !FINGER_SDK_INT.equals(getStringPref("FINGER_SDK_INT")))) {
                // A setting counts as changed only when it was stored before, so a missing key
                // never forces an update. For example, with TOKEN and APPKEY matching, a stored
                // VERSION_CODE of 12 and a call with 13, the VERSION_CODE test fires and
                // changeDeviceToken runs with firstProc false.
                firstProc = false;
            } else if (prefs.contains("VERSION_NAME")
                    && !VERSION_NAME.equals(getStringPref("VERSION_NAME"))) {
                firstProc = false;
            } else if (prefs.contains("VERSION_CODE")
                    && VERSION_CODE != getIntPref("VERSION_CODE", -1)) {
                firstProc = false;
            } else if (prefs.contains("SDK")
                    && !SDK.equals(getStringPref("SDK"))) {
                firstProc = false;
            } else {
                // Nothing changed, so this path refreshes SPUtility's device info with its stored
                // IDX, reports 504 through onError rather than onComplete, and sends the
                // connection notice.
                this.utility.saveDeviceInfo(context, appKey, this.utility.getString("IDX"), pushToken);
                if (listener != null) {
                    listener.onError("504", "이미 등록된 토큰입니다.");
                }
                notifyConnected();
                return;
            }
        } else {
            // A known device whose token changed under the same app key gets a token update
            // without the install flag.
            if (prefs.contains("IDX")
                    && appKey.equals(getStringPref("APPKEY"))
                    && !pushToken.equals(getStringPref("TOKEN"))) {
                firstProc = false;
                GCMConstants.showLog("change token");
                GCMConstants.showLog("" + prefs.contains("IDX"));
                GCMConstants.showLog(getStringPref("IDX"));
                GCMConstants.showLog(getStringPref("APPKEY"));
            } else {
                // If SPUtility's stored package or app for this key does not match, the device is
                // registered as new. If both match, changeDeviceToken runs with firstProc true,
                // which also reports an install.
                if (!this.utility.getPackageName(context).equals(this.utility.getDeviceInfo(context, appKey, "PACKAGE", 2))
                        || !appKey.equals(this.utility.getDeviceInfo(context, appKey, "APP", 3))) {
                    GCMConstants.showLog("set device");
                    setDevice(VERSION_NAME, VERSION_CODE, SDK, TIMEZONE, COUNTRY_CD, FINGER_SDK_INT, listener);
                    return;
                }
                GCMConstants.showLog("xml chg");
                firstProc = true;
            }
        }
        changeDeviceToken(VERSION_NAME, VERSION_CODE, SDK, TIMEZONE, COUNTRY_CD,
                FINGER_SDK_INT, firstProc, listener);
    }

    /**
     * Unlike register, this does not check a push token. When the stored ENABLE already equals
     * enabled, it reports 201 through onError and sends no request.
     */
    protected void updateRegistration(String appKey, String appSecretKey, String projectId,
                                      final boolean enabled, final NetworkUtility.ObjectListener listener) {
        if (!validateNotEmpty(appKey, "904", "AppKey 정보가 없거나 잘못되었습니다.", listener)) {
            return;
        }
        if (!validateNotEmpty(appSecretKey, "903", "AppSecretKey 정보가 없거나 잘못되었습니다.", listener)) {
            return;
        }
        if (!validateNotEmpty(projectId, "902", "구글 프로젝트 아이디 정보가 없거나 잘못되었습니다.", listener)) {
            return;
        }

        GCMConstants.setProjectId(context, projectId);
        GCMConstants.setPushAppId(context, appKey);
        GCMConstants.setPushAppSecretKey(context, appSecretKey);
        if (!prefs.contains("ENABLE")
                || enabled != getBooleanPref("ENABLE", false)) {
            setPushEnabled(enabled, listener);
        } else {
            if (listener != null) {
                listener.onError("201", "이미 등록되어 있습니다.");
            }
        }
    }

    protected final boolean getBooleanPref(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * commit writes synchronously, and the log line shows whether the key is still present, which
     * reads false once the removal is committed.
     */
    protected final void removePref(final String key) {
        prefs.edit().remove(key).commit();

        GCMConstants.showLog("saving pref " + prefs.contains(key));
    }
}
