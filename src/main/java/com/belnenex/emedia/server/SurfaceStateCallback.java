/*
 * Ties the video view to its surface's lifecycle. Creation stores the holder and opens the video,
 * and destruction drops the holder, hides the controller and releases the player. Each size change
 * records the surface size and may start playback.
 */
package com.belnenex.emedia.server;

import android.view.SurfaceHolder;

class SurfaceStateCallback implements SurfaceHolder.Callback {
    final MyVideoView videoView;

    SurfaceStateCallback(MyVideoView paramMyVideoView) {
        this.videoView = paramMyVideoView;
    }

    @Override
    public void surfaceChanged(SurfaceHolder paramSurfaceHolder,
                               int format, int width, int height) {
        this.videoView.surfaceWidth = width;
        this.videoView.surfaceHeight = height;
        // Playback starts only when a player exists, the target state is 3 and the surface matches
        // the video size in both dimensions. For example, a 640x360 video on a 640x360 surface
        // with seekPosition 12000 first seeks to 12000 and then starts.
        int startRequested = 0;
        if (this.videoView.targetState == 3)
            startRequested = 1;
        int sizeMatches = 0;
        if (this.videoView.videoWidth == width) {
            sizeMatches = 0;
            if (this.videoView.videoHeight == height)
                sizeMatches = 1;
        }
        if ((this.videoView.mediaPlayer != null) && (startRequested != 0) && (sizeMatches != 0)) {
            if (this.videoView.seekPosition != 0)
                this.videoView.seekTo(this.videoView.seekPosition);
            this.videoView.start();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder paramSurfaceHolder) {
        this.videoView.surfaceHolder = paramSurfaceHolder;
        this.videoView.openVideo();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder paramSurfaceHolder) {
        this.videoView.surfaceHolder = null;
        if (this.videoView.mediaController != null)
            this.videoView.mediaController.hide();
        this.videoView.releaseMediaPlayer(true);
    }
}
