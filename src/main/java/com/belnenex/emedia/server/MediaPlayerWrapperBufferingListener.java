/*
 * Copies each buffering percentage the player reports into the wrapper's bufferPercentage, which
 * getBufferPercentage returns while a player exists.
 */
package com.belnenex.emedia.server;

import android.media.MediaPlayer;

class MediaPlayerWrapperBufferingListener implements MediaPlayer.OnBufferingUpdateListener {
    final MediaPlayerWrapper videoView;

    MediaPlayerWrapperBufferingListener(MediaPlayerWrapper videoViewpass) {
        this.videoView = videoViewpass;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        this.videoView.bufferPercentage = percent;
    }
}
