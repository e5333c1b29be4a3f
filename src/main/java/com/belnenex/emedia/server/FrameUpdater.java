/*
 * Screen-capture loop. Each pass grabs a frame with ScreenCap, publishes it to server.buffer under
 * server.lock, then sleeps so that passes start roughly 200 ms apart. When stop() ends the loop,
 * run clears the buffer, sets stopped back to true and clears server.capturing.
 */
package com.belnenex.emedia.server;

import com.zalletia.escreen.ScreenCap;

class FrameUpdater implements Runnable {
    private long lastTick;
    /**
     * False keeps the loop going, and stop() sets it to true.
     */
    private volatile boolean stopped;

    final CifsServer server;

    FrameUpdater(CifsServer server) {
        this.server = server;
        lastTick = System.currentTimeMillis();
        stopped = true;
    }

    public synchronized void stop() {
        this.stopped = true;
    }

    @Override
    public void run() {
        stopped = false;
        byte[] buffer = null;
        while (!stopped) {
            buffer = ScreenCap.ECloudCapScreen(0, 0, 0);
            synchronized (server.lock) {
                server.buffer = buffer;
            }
            // Example: a capture that took 150 ms since lastTick leaves 50 ms of sleep; one that
            // took 250 ms gives -50, so there is no sleep.
            long interval = 200 - (System.currentTimeMillis() - lastTick);
            if (interval > 0) {
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                }
            }
            lastTick = System.currentTimeMillis();
        }
        server.buffer = null;
        stopped = true;
        server.capturing = false;
    }
}
