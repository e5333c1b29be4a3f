/*
 * Exposes the video player through the remote player-callback interface, forwarding calls to its
 * video view and posting handler messages so the on-screen controls follow. Exceptions from these
 * calls do not propagate to the caller: most are printed, while those in seekTo and getPosition
 * are dropped.
 */
package com.belnenex.emedia.server;

class VideoPlayerControl extends PlayerCallbackStub {
    final VideoPlayer videoPlayer;

    VideoPlayerControl(VideoPlayer paramVideoPlayer) {
        this.videoPlayer = paramVideoPlayer;
    }

    @Override
    public int getDuration() {
        return this.videoPlayer.duration;
    }

    @Override
    public void seekTo(int paramInt) {
        try {
            this.videoPlayer.videoView.seekTo(paramInt);
            // VideoPlayerHandler answers message 6 by showing the controller for 3000 ms.
            this.videoPlayer.messageHandler.sendEmptyMessage(6);
            return;
        } catch (Exception localException) {
        }
    }

    @Override
    public void setDataSource(String paramString, boolean paramBoolean) {
    }

    @Override
    public int getPosition() {
        int position = 0;
        // When playState is 0, the live position is reported; any other value is returned as the
        // position itself, so a caller sees -3 after stop.
        if (this.videoPlayer.playState == 0) {
            try {
                int currentPosition;
                if (!this.videoPlayer.finishing)
                    currentPosition = this.videoPlayer.videoView.getCurrentPosition();
                else
                    currentPosition = 0;
                // A negative position, a finishing player or an exception all give a position of
                // 0.
                if (currentPosition >= 0)
                    position = currentPosition;
            } catch (Exception localException) {
            }
        } else {
            position = this.videoPlayer.playState;
        }
        return position;
    }

    @Override
    public void setVolume(int paramInt) {
    }

    @Override
    public void stop() {
        try {
            this.videoPlayer.playState = -3;
            this.videoPlayer.finish();
            return;
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    @Override
    public void start() {
        try {
            this.videoPlayer.videoView.start();
            // Message 0 hides the controller, while pause's message 5 shows it with no timeout.
            this.videoPlayer.messageHandler.sendEmptyMessage(0);
            return;
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    @Override
    public void pause() {
        try {
            this.videoPlayer.videoView.pause();
            this.videoPlayer.messageHandler.sendEmptyMessage(5);
            return;
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    @Override
    public void release() {
        try {
            this.videoPlayer.videoView.stopPlayback();
            return;
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    @Override
    public String getDataSource() {
        return "video";
    }
}
