/*
 * Loops on a worker thread, taking frames from the screen-cap player's queue. Each frame is
 * decoded into currentBitmap, with its frame id stored in degrees and its key-frame flag kept;
 * message 0 then lets ScreenCapHandler draw it. take blocks, so stopped is only seen between
 * frames, while an interrupt ends the loop at once.
 */
package com.belnenex.emedia.server;

import com.belnenex.emedia.server.utils.FrameBuffer;

class FrameQueueConsumer implements Runnable {
    final ScreenCapPlayer screenCapPlayer;

    FrameQueueConsumer(ScreenCapPlayer screenCapPlayer) {
        this.screenCapPlayer = screenCapPlayer;
    }

    @Override
    public void run() {
        while (true) {
            if (this.screenCapPlayer.stopped)
                return;
            try {
                FrameBuffer frameBuffer = (FrameBuffer) this.screenCapPlayer
                        .frameQueue.take();
                this.screenCapPlayer.currentBitmap = frameBuffer.decodeBitmap();
                this.screenCapPlayer.degrees = frameBuffer.getFrameId();
                this.screenCapPlayer.keyFrame = frameBuffer.isKeyFrame();
                this.screenCapPlayer.handler.sendEmptyMessage(0);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
