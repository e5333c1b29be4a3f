/*
 * Package-private enum listing playback stages from IDLE through STOPPED.
 */
package com.zalletia.mms;

enum PlaybackState {
	IDLE, STARTED, RUNNING, FLUSHING, FLUSHED, FINISHED, STOPPED
}
