package com.belnenex.emedia.server;

import android.view.SurfaceHolder;

class SurfaceStateCallback implements SurfaceHolder.Callback {
    final MyVideoView videoView;

    SurfaceStateCallback(MyVideoView paramMyVideoView) {
        this.videoView = paramMyVideoView;
    }

    @Override
    public void surfaceChanged(SurfaceHolder paramSurfaceHolder,
                               int paramInt1, int paramInt2, int paramInt3) {
        // Playback starts here only if a player exists, the target state is 3 and the new surface
        // matches the video size. This completes the start that PreparedListener defers.
        this.videoView.surfaceWidth = paramInt2;
        this.videoView.surfaceHeight = paramInt3;
        int i = 0;
        if (this.videoView.targetState == 3)
            i = 1;
        int j = 0;
        if (this.videoView.videoWidth == paramInt2) {
            int k = this.videoView.videoHeight;
            j = 0;
            if (k == paramInt3)
                j = 1;
        }
        if ((this.videoView.mediaPlayer != null) && (i != 0) && (j != 0)) {
            if (this.videoView.seekPosition != 0)
                this.videoView.seekTo(this.videoView.seekPosition);
            this.videoView.start();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder paramSurfaceHolder) {
        // The holder is stored first, so openVideo runs with it set.
        this.videoView.surfaceHolder = paramSurfaceHolder;
        this.videoView.openVideo();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder paramSurfaceHolder) {
        // The holder is cleared and the controller hidden before the player is released.
        this.videoView.surfaceHolder = null;
        if (this.videoView.mediaController != null)
            this.videoView.mediaController.hide();
        this.videoView.releaseMediaPlayer(true);
    }
}
