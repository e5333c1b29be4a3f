/*
 * Handles a media player error by logging both codes, setting the video view's current and target
 * state to -1, hiding the controller and calling the view's own error listener.
 */
package com.belnenex.emedia.server;

import android.media.MediaPlayer;
import android.util.Log;

class ErrorListener implements MediaPlayer.OnErrorListener {
    final MyVideoView videoView;

    ErrorListener(MyVideoView paramMyVideoView) {
        this.videoView = paramMyVideoView;
    }

    @Override
    public boolean onError(MediaPlayer paramMediaPlayer, int what,
                           int extra) {
        Log.d(this.videoView.tag, "Error: " + what
                + "," + extra);
        this.videoView.currentState = -1;
        this.videoView.targetState = -1;
        if (this.videoView.mediaController != null)
            this.videoView.mediaController.hide();
        if ((this.videoView.errorListener != null)
                && (this.videoView.errorListener.onError(
                this.videoView.mediaPlayer, what, extra)))
            ;
        // Always reports the error as handled, whatever the view's listener returns, so the media
        // player does not go on to call its completion listener.
        return true;
    }
}
