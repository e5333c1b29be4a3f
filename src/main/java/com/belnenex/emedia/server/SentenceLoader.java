/*
 * Parses the track's lyric file into the player's artist text and lyric lines and hands the lines
 * to the lyric view. It then posts the ProgressUpdater and sends message 8 to reveal the views.
 * cancel only raises the flag the updater checks, so it stops the highlight cycle, not the parse.
 */
package com.belnenex.emedia.server;

import com.belnenex.emedia.server.utils.LrcParser;

class SentenceLoader implements Runnable {
    volatile boolean cancelled;
    final AudioPlayer player;
    Runnable updater;

    SentenceLoader(AudioPlayer audioPlayer) {
        this.player = audioPlayer;
        this.updater = new ProgressUpdater(this);
    }

    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public void run() {
        this.player.lrcParser = new LrcParser();
        this.player.artistText = this.player.lrcParser.parseFile(this.player.lrcPath);
        this.player.lyricLines = this.player.lrcParser.getLyrics();
        this.player.lrcView.setSentenceEntities(this.player.lyricLines);
        this.player.handler.post(this.updater);
        this.player.handler.sendEmptyMessage(8);
    }
}
