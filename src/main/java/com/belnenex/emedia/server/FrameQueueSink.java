package com.belnenex.emedia.server;

import com.belnenex.emedia.server.utils.FrameBuffer;

class FrameQueueSink implements FrameResultListener {
    final ScreenCapPlayer screenCapPlayer;

    FrameQueueSink(ScreenCapPlayer screenCapPlayer) {
        this.screenCapPlayer = screenCapPlayer;
    }

    @Override
    public void onResult(FrameBuffer frameBuffer) {
        // keep only the newest frame: drop and reset the pending one, if the consumer has not
        // taken it already
        FrameBuffer pending = (FrameBuffer) this.screenCapPlayer.frameQueue.poll();
        if (pending != null)
            pending.reset();
        // While this is the only producer, the queue holds at most one frame, so the consumer
        // always takes the newest.
        this.screenCapPlayer.frameQueue.offer(frameBuffer);
    }
}
