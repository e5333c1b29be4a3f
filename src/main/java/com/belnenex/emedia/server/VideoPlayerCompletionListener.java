package com.belnenex.emedia.server;

import android.media.MediaPlayer;

class VideoPlayerCompletionListener implements MediaPlayer.OnCompletionListener {
    final VideoPlayer2 videoView;

    VideoPlayerCompletionListener(VideoPlayer2 videoViewpass) {
        this.videoView = videoViewpass;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // State 5 still counts as a playback state, so start, seekTo and getDuration keep working.
        this.videoView.currentState = 5;
        this.videoView.targetState = 5;
        if (this.videoView.onCompletionListener != null) {
            this.videoView.onCompletionListener.onCompletion(this.videoView.mediaPlayer);
        }

    }
}
