/*
 * Background loop that asks the player's handler to refresh the progress display about once a
 * second. It sends message 0 only while autoPlay is set and a media player exists, so the bar is
 * left alone while the user drags the seek bar. cancel sets the volatile stop flag, and the loop
 * ends at its next check. An interrupt during the sleep ends it at once.
 */
package com.belnenex.emedia.server;

class ProgressTicker implements Runnable {
    final AudioPlayer player;
    private volatile boolean stopped = false;

    ProgressTicker(AudioPlayer audioPlayer) {
        this.player = audioPlayer;
    }

    void cancel() {
        this.stopped = true;
    }

    @Override
    public void run() {
        while (!this.stopped) {
            try {
                if (this.player.autoPlay) {
                    try {
                        if (this.stopped) {
                            // Pending refresh messages are dropped when stopping, so no late
                            // update follows the cancel.
                            this.player.handler.removeMessages(0);
                            return;
                        } else if (this.player.mediaPlayer != null) {
                            this.player.handler.sendEmptyMessage(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
