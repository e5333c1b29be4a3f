/*
 * Hides the video view's media controller on message 0 and ignores every other message.
 * PreparedListener posts message 0 to the view's handler 5000 ms after showing the controller.
 */
package com.belnenex.emedia.server;

import android.os.Handler;
import android.os.Message;

class ControllerHideHandler extends Handler {
    final MyVideoView videoView;

    ControllerHideHandler(MyVideoView paramMyVideoView) {
        this.videoView = paramMyVideoView;
    }

    @Override
    public void handleMessage(Message paramMessage) {
        switch (paramMessage.what) {
            default:
                return;
            case 0:
                if (this.videoView.mediaController != null)
                    this.videoView.mediaController.hide();
        }
    }
}
