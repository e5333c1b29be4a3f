/*
 * Handles messages for the screen-cap player: message 0 draws the latest decoded frame into the
 * screen view, and message 1 finishes the player and requests garbage collection.
 */
package com.belnenex.emedia.server;

import android.os.Handler;
import android.os.Message;

class ScreenCapHandler extends Handler {
    final ScreenCapPlayer screenCapPlayer;

    ScreenCapHandler(ScreenCapPlayer screenCapPlayer) {
        this.screenCapPlayer = screenCapPlayer;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            default:
                return;
            case 0:
                // Nothing is drawn when there is no view, or when the bitmap is missing or already
                // recycled.
                if ((this.screenCapPlayer.screenView == null)
                        || (this.screenCapPlayer.currentBitmap == null)
                        || (this.screenCapPlayer.currentBitmap
                        .isRecycled()))
                    return;
                this.screenCapPlayer.screenView.setDegrees(
                        this.screenCapPlayer.degrees);
                this.screenCapPlayer.bitmapCache.put(
                        this.screenCapPlayer.currentBitmap);
                this.screenCapPlayer.screenView.setBitmap(
                        this.screenCapPlayer.currentBitmap,
                        this.screenCapPlayer.keyFrame);
                return;
            // Case 1 has no body and leaves the switch to reach finish and System.gc; case 0 and
            // the default case return before reaching them.
            case 1:
        }
        this.screenCapPlayer.finish();
        System.gc();
    }
}
