/*
 * Self-repeating task on the player's handler that moves the lyric highlight. Each run sets the
 * line index from getCurrentLyricIndex, redraws unless the stored index is -1, and reposts the
 * loader's updater after 500 ms. Once the loader is cancelled, the chain stops.
 */
package com.belnenex.emedia.server;

class ProgressUpdater implements Runnable {
    final SentenceLoader loader;

    ProgressUpdater(SentenceLoader sentenceLoader) {
        this.loader = sentenceLoader;
    }

    @Override
    public void run() {
        if (!this.loader.cancelled) {
            this.loader.player.lrcView.setCurrentIndex(this.loader.player.getCurrentLyricIndex());
            if (this.loader.player.currentLyricIndex != -1) {
                this.loader.player.lrcView.invalidate();
            }
            if (!this.loader.cancelled) {
                this.loader.player.handler.postDelayed(this.loader.updater, 500);
            }
        }
    }
}
