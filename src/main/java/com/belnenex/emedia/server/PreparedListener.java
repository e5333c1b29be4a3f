/*
 * Runs when the media player is prepared: it moves the video view to state 2, enables pause and
 * seeking, calls the view's own prepared listener and enables the controller. It then reads the
 * video size. Playback starts here only if the target state is 3 and either the size is unknown or
 * the surface already has that size; otherwise SurfaceStateCallback.surfaceChanged starts it after
 * the resize.
 */
package com.belnenex.emedia.server;

import android.media.MediaPlayer;

class PreparedListener implements MediaPlayer.OnPreparedListener {
    final MyVideoView videoView;

    PreparedListener(MyVideoView paramMyVideoView) {
        this.videoView = paramMyVideoView;
    }

    @Override
    public void onPrepared(MediaPlayer paramMediaPlayer) {
        this.videoView.currentState = 2;
        this.videoView.canPauseFlag = this.videoView.canSeekBackFlag = this.videoView.canSeekForwardFlag = true;
        if (this.videoView.preparedListener != null)
            this.videoView.preparedListener.onPrepared(
                    this.videoView.mediaPlayer);
        if (this.videoView.mediaController != null)
            this.videoView.mediaController.setEnabled(true);
        this.videoView.videoWidth = paramMediaPlayer.getVideoWidth();
        this.videoView.videoHeight = paramMediaPlayer.getVideoHeight();
        // Read once; a nonzero value is used again below to decide whether to show the controller
        // while paused.
        int seekPos = this.videoView.seekPosition;
        if (seekPos != 0)
            this.videoView.seekTo(seekPos);
        if ((this.videoView.videoWidth != 0)
                && (this.videoView.videoHeight != 0)) {
            // Example: a 640x360 video on a 1280x720 surface asks for a 640x360 surface and skips
            // the start below; surfaceChanged then sees the matching size and starts playback.
            this.videoView.getHolder().setFixedSize(
                    this.videoView.videoWidth,
                    this.videoView.videoHeight);
            if ((this.videoView.surfaceWidth == this.videoView.videoWidth)
                    && (this.videoView.surfaceHeight == this.videoView.videoHeight)) {
                if (this.videoView.targetState == 3) {
                    this.videoView.start();
                    if (this.videoView.mediaController != null) {
                        this.videoView.mediaController.show(0);
                        // The controller is shown with timeout 0 and later hidden by message 0,
                        // 5000 ms after this point.
                        this.videoView.handler.sendEmptyMessageDelayed(0,
                                5000L);
                    }
                } else if ((!this.videoView.isPlaying())
                        && ((seekPos != 0) || (this.videoView.getCurrentPosition() > 0))
                        && (this.videoView.mediaController != null)) {
                    this.videoView.mediaController.show(0);
                }
            }
        } else {
            if (this.videoView.targetState == 3) {
                this.videoView.start();
                return;
            }
        }
    }
}
