/*
 * Turns hide and show into empty messages 3 and 4 on the video player's handler;
 * VideoPlayerHandler maps these to hiding and showing the progress bar.
 */
package com.belnenex.emedia.server;

class ControlVisibilityAdapter implements ControlVisibilityListener {
    final VideoPlayer videoPlayer;

    ControlVisibilityAdapter(VideoPlayer paramVideoPlayer) {
        this.videoPlayer = paramVideoPlayer;
    }

    @Override
    public void hide() {
        this.videoPlayer.messageHandler.sendEmptyMessage(3);
    }

    @Override
    public void show() {
        this.videoPlayer.messageHandler.sendEmptyMessage(4);
    }
}
