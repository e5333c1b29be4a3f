/*
 * On completion, sets the video view's current and target state to 5 and hides its controller if
 * there is one. It then passes the event to the view's own completion listener, along with the
 * view's media player.
 */
package com.belnenex.emedia.server;

import android.media.MediaPlayer;

class CompletionListener implements MediaPlayer.OnCompletionListener {
    final MyVideoView videoView;

    CompletionListener(MyVideoView paramMyVideoView) {
        this.videoView = paramMyVideoView;
    }

    @Override
    public void onCompletion(MediaPlayer paramMediaPlayer) {
        this.videoView.currentState = 5;
        this.videoView.targetState = 5;
        if (this.videoView.mediaController != null)
            this.videoView.mediaController.hide();
        if (this.videoView.completionListener != null)
            this.videoView.completionListener.onCompletion(
                    this.videoView.mediaPlayer);
    }
}
