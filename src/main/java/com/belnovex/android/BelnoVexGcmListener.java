/*
 * Abstract GCM receiver that filters each incoming message and hands the ones that pass to the
 * subclass's onMessage. A message is dropped when the stored ENABLE flag exists and is false, or
 * when its data.msgTag equals the tag of the previous accepted message. That tag lives in a static
 * field shared by all instances. Exceptions raised while filtering are printed, not rethrown.
 */
package com.belnovex.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.gcm.GcmListenerService;

@Deprecated
public abstract class BelnoVexGcmListener extends GcmListenerService {

	private final String msgTagKey = "data.msgTag";
	private static String lastTag = "";

	public abstract void onMessage(Context context, Bundle bundle);

	public BelnoVexGcmListener() {
		super();
	}

	@Override
	public void onMessageReceived(String from, final Bundle bundle) {
		GCMConstants.showLog("onMessageReceived called");
		final SPUtility utility = SPUtility.getInstance(this);
		try {
			if (utility.contains("ENABLE") && !utility.getBoolean("ENABLE", false)) {
				GCMConstants.showLog("push off");
				return;
			}
			// Skip a message carrying the same tag as the last one handled
			if (bundle.containsKey(msgTagKey)) {
				final String tag = bundle.getString(msgTagKey);
				if (tag != null) {
					if (lastTag.equals(tag)) {
						return;
					}
					lastTag = bundle.getString(msgTagKey);
				}
			}
			// Posting to the main looper runs onMessage on the UI thread, after this method has
			// returned.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					BelnoVexGcmListener.this.onMessage(getApplicationContext(), bundle);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
