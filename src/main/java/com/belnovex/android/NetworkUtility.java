/*
 * Each requestObject call runs on a new thread. It form-encodes the map, posts it, and reads the
 * reply body from the success or error stream. It then overlays the reply's result, msg and data
 * on the HTTP status and reason phrase. deliver hands the outcome to exactly one callback on the
 * main thread. requestConnected and requestInstallApp go straight to requestObject, and
 * requestChangeDeviceToken goes to requestSetDevice. requestSetDevice adapts the answer to
 * NetworkDeviceListener by pulling out IDX. Requests are independent threads, so two calls may be
 * answered in either order.
 */
package com.belnovex.android;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs form-encoded requests to the push server from a background thread and answers on the
 * main thread. The server replies {"result": code, "msg": message, "data": {...}}; a reply that is
 * not HTTP 200 goes to onError.
 */
public class NetworkUtility {

	/** The code given when no reply arrives at all. */
	private static final String CONNECTION_ERROR = "-1";

	public interface ObjectListener {
		void onComplete(String code, String message, JSONObject data);

		void onError(String code, String message);
	}

	public interface NetworkDeviceListener {
		void onComplete(String code, String message, String IDX);

		void onError(String code, String message);
	}

	/**
	 * The handler is bound to the main looper, so listeners may touch views.
	 */
	private Handler handler;

	public NetworkUtility(Context context) {
		this.handler = new Handler(context.getMainLooper());
	}

	public void requestObject(final String url, final HashMap<String, Object> params, final ObjectListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String code;
				String message;
				JSONObject data = null;
				boolean success = false;
				try {
					// A malformed URL is also an IOException, so it ends in the "-1" branch like a
					// refused connection.
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream out = connection.getOutputStream();
					out.write(encode(params).getBytes("UTF-8"));
					out.close();

					int status = connection.getResponseCode();
					// A status of 400 or more reads the error stream, which may be null; read then
					// returns "".
					InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
					// The HTTP status and reason phrase are the fallback code and message when the
					// body has no result or msg.
					code = String.valueOf(status);
					message = connection.getResponseMessage();
					try {
						// A body that is not JSON, including "", keeps the HTTP values and leaves
						// data null.
						JSONObject reply = new JSONObject(read(in));
						code = reply.optString("result", code);
						message = reply.optString("msg", message);
						data = reply.optJSONObject("data");
					} catch (JSONException e) {
						GCMConstants.showLog("not a JSON reply from " + url);
					}
					// Only the HTTP status picks the callback. A 200 reply with result "504" still
					// reaches onComplete with code "504", and a 204 goes to onError.
					success = status == HttpURLConnection.HTTP_OK;
					connection.disconnect();
				} catch (IOException e) {
					code = CONNECTION_ERROR;
					message = e.toString();
				}
				// This is reached on every path, so each request produces exactly one callback.
				deliver(listener, success, code, message, data);
			}
		}).start();
	}

	public void requestConnected(String url, HashMap<String, Object> params, ObjectListener listener) {
		requestObject(url, params, listener);
	}

	public void requestInstallApp(String url, HashMap<String, Object> params, ObjectListener listener) {
		requestObject(url, params, listener);
	}

	public void requestSetDevice(String url, HashMap<String, Object> params, final NetworkDeviceListener listener) {
		requestObject(url, params, new ObjectListener() {
			@Override
			public void onComplete(String code, String message, JSONObject data) {
				// A missing data object or a missing IDX both give "".
				listener.onComplete(code, message, data == null ? "" : data.optString("IDX"));
			}

			@Override
			public void onError(String code, String message) {
				listener.onError(code, message);
			}
		});
	}

	public void requestChangeDeviceToken(String url, HashMap<String, Object> params, NetworkDeviceListener listener) {
		requestSetDevice(url, params, listener);
	}

	private void deliver(final ObjectListener listener, final boolean success, final String code,
						 final String message, final JSONObject data) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (success) {
					listener.onComplete(code, message, data);
				} else {
					listener.onError(code, message);
				}
			}
		});
	}

	/**
	 * Entries come out in HashMap order, and null values are dropped. {"tag":"a b","message":null}
	 * becomes "tag=a+b".
	 */
	private static String encode(HashMap<String, Object> params) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, Object> param : params.entrySet()) {
			if (param.getValue() == null) {
				continue;
			}
			// The "&" goes only between entries, never before the first one.
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
		}
		return body.toString();
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// The loop stops at the -1 end of stream. Bytes are collected whole before UTF-8 decoding,
		// so a character split across reads is not broken.
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
