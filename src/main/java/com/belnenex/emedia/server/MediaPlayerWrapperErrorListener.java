/*
 * Logs the two error codes and marks both wrapper states as -1, so isInPlaybackState turns false
 * and position queries return 0. It then forwards the error to any external error listener.
 * openVideo also calls it directly when setting the data source fails.
 */
package com.belnenex.emedia.server;

import android.media.MediaPlayer;
import android.util.Log;

class MediaPlayerWrapperErrorListener implements MediaPlayer.OnErrorListener {
    final MediaPlayerWrapper videoView;

    MediaPlayerWrapperErrorListener(MediaPlayerWrapper videoViewpass) {
        this.videoView = videoViewpass;
    }

    @Override
    public boolean onError(MediaPlayer mp, int frameworkErr, int implErr) {
        Log.d(this.videoView.tag, "Error: " + frameworkErr + "," + implErr);
        this.videoView.currentState = -1;
        this.videoView.targetState = -1;
        // The external listener's result is ignored; the error is always reported as handled.
        if (this.videoView.onErrorListener != null) {
            this.videoView.onErrorListener.onError(this.videoView.mediaPlayer, frameworkErr, implErr);
        }
        return true;
    }
}
