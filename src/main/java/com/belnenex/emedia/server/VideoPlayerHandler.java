/*
 * Handles the video player's UI work by message code: 0 hides the controller, 1 updates progress,
 * 2 finishes, and 3 and 4 hide and show the progress bar. Code 5 shows the controller with no
 * timeout, and 6 shows it for 3000 ms.
 */
package com.belnenex.emedia.server;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

class VideoPlayerHandler extends Handler {
    final VideoPlayer videoPlayer;

    VideoPlayerHandler(VideoPlayer paramVideoPlayer) {
        this.videoPlayer = paramVideoPlayer;
    }

    @Override
    public void handleMessage(Message paramMessage) {
        switch (paramMessage.what) {
            default:
                return;
            case 0:
                this.videoPlayer.hideController();
                return;
            case 1:
                // While the controller is visible and the video is playing, message 1 re-posts
                // itself to land on the next whole second; a position of 12345 ms gives a delay of
                // 1000 - 345 = 655 ms.
                int pos = this.videoPlayer.updateProgress();
                if ((this.videoPlayer.controllerVisible) &&
                        (this.videoPlayer.videoView.isPlaying()))
                    sendMessageDelayed(obtainMessage(1), 1000 - pos % 1000);
                return;
            case 2:
                this.videoPlayer.finish();
                return;
            case 3:
                if (this.videoPlayer.progressBar != null)
                    this.videoPlayer.progressBar.setVisibility(View.GONE);
                // On status -1, a long toast is shown and the player finishes.
                if (this.videoPlayer.playState == -1) {
                    Toast.makeText(this.videoPlayer,
                            "Don't support and exit!", Toast.LENGTH_LONG).show();
                    this.videoPlayer.finish();
                }
                return;
            case 4:
                if (this.videoPlayer.progressBar != null)
                    this.videoPlayer.progressBar.setVisibility(View.VISIBLE);
                return;
            case 5:
                this.videoPlayer.showController(0);
                return;
            case 6:
                this.videoPlayer.showController(3000);
        }
    }
}
