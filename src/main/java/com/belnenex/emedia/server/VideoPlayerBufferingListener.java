package com.belnenex.emedia.server;

import android.media.MediaPlayer;

class VideoPlayerBufferingListener implements MediaPlayer.OnBufferingUpdateListener {
    final VideoPlayer2 videoView;

    VideoPlayerBufferingListener(VideoPlayer2 videoViewpass) {
        this.videoView = videoViewpass;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Stored as given. getBufferPercentage reports 0 whenever there is no player.
        this.videoView.bufferPercentage = percent;
    }
}
