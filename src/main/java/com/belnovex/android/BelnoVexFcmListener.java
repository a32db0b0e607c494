package com.belnovex.android;

/**
 * The listener apps extend; BelnoVexGcmListener does its work.
 */
public abstract class BelnoVexFcmListener extends BelnoVexGcmListener {
}
