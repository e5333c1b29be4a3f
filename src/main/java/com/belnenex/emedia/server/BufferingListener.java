/*
 * Copies the media player's buffering percentage into the video view's bufferPercentage field on
 * each buffering update; nothing else happens here.
 */
package com.belnenex.emedia.server;

import android.media.MediaPlayer;

class BufferingListener implements MediaPlayer.OnBufferingUpdateListener {
    final MyVideoView videoView;

    BufferingListener(MyVideoView paramMyVideoView) {
        this.videoView = paramMyVideoView;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer paramMediaPlayer,
                                  int paramInt) {
        this.videoView.bufferPercentage = paramInt;
    }
}
