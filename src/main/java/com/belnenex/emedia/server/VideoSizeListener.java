/*
 * On a video size change, reads the width and height from the player into the video view and
 * resizes the surface to match. A width or height of zero, meaning the size is not known, leaves
 * the surface size unchanged.
 */
package com.belnenex.emedia.server;

import android.media.MediaPlayer;

class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    final MyVideoView videoView;

    VideoSizeListener(MyVideoView paramMyVideoView) {
        this.videoView = paramMyVideoView;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer paramMediaPlayer,
                                   int paramInt1, int paramInt2) {
        this.videoView.videoWidth = paramMediaPlayer.getVideoWidth();
        this.videoView.videoHeight = paramMediaPlayer.getVideoHeight();
        if ((this.videoView.videoWidth != 0)
                && (this.videoView.videoHeight != 0))
            this.videoView.getHolder().setFixedSize(this.videoView.videoWidth,
                    this.videoView.videoHeight);
    }
}
