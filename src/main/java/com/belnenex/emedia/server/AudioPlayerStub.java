/*
 * Receives playback commands through the PlayerCallbackStub interface and applies them to the
 * shared AudioPlayer. Calls that act on the media player directly catch and drop its exceptions,
 * while every view change is handed to the player's handler as a message code. setDataSource and
 * stop first cancel the ticker, lyric and metadata tasks, so no work from the old track posts
 * results after the switch. pendingAction carries state between calls: setDataSource clears it to
 * 0, stop sets it to -3, and getPosition reports it whenever it is non-zero.
 */
package com.belnenex.emedia.server;

import android.graphics.Bitmap;
import android.net.Uri;

import com.belnenex.emedia.server.utils.UrlCodec;

class AudioPlayerStub extends PlayerCallbackStub {
    final AudioPlayer player;

    AudioPlayerStub(AudioPlayer audioPlayer) {
        this.player = audioPlayer;
    }

    @Override
    public int getDuration() {
        return this.player.duration;
    }

    @Override
    public void seekTo(int progress) {
        try {
            this.player.mediaPlayer.seekTo(progress);
        } catch (Exception e) {
        }
    }

    @Override
    public void setDataSource(String path, boolean autoStart) {
        // Drops a close request queued by an earlier stop, so switching tracks right after
        // stopping does not finish the activity.
        this.player.handler.removeMessages(9);
        // Cover and lyrics work for the previous track is cancelled before the new URI is set. Its
        // cover bitmap is dropped here and recycled on the handler's thread once message 10 below
        // has taken it off the view.
        final Bitmap oldCover = (Bitmap) this.player.coverBitmapRef.getAndSet(null);
        if (this.player.progressTicker != null) {
            this.player.progressTicker.cancel();
        }
        if (this.player.lrcTask != null) {
            this.player.lrcTask.cancel();
        }
        if (this.player.metadataTask != null) {
            this.player.metadataTask.cancel();
        }
        this.player.coverUri = null;
        // The incoming path is decoded before it is turned into a file URI.
        this.player.mediaUri = Uri.parse(new StringBuilder("file://").append(UrlCodec.decodePath(path)).toString());
        this.player.handler.sendEmptyMessage(10);
        if (oldCover != null) {
            this.player.handler.post(new Runnable() {
                @Override
                public void run() {
                    oldCover.recycle();
                }
            });
        }
        this.player.coverExtracted = false;
        this.player.pendingAction = 0;
        // Playback restarts through message 11 on the handler's thread, after the cover reset
        // queued above.
        this.player.handler.sendEmptyMessage(11);
    }

    @Override
    public int getPosition() {
        int position = 0;
        // Example: after stop, pendingAction is -3, so -3 is returned without touching the media
        // player. With pendingAction 0, a finishing activity, a negative position or a thrown
        // exception all yield 0.
        if (this.player.pendingAction == 0) {
            try {
                int currentPosition;
                if (!this.player.isFinishing()) {
                    currentPosition = this.player.mediaPlayer.getCurrentPosition();
                } else {
                    currentPosition = 0;
                }
                if (currentPosition >= 0) {
                    position = currentPosition;
                }
            } catch (Exception e) {
            }
        } else {
            position = this.player.pendingAction;
        }
        return position;
    }

    @Override
    public void setVolume(int progress) {
        this.player.volumeBar.setProgress(progress);
    }

    @Override
    public void stop() {
        if (this.player.progressTicker != null) {
            this.player.progressTicker.cancel();
        }
        if (this.player.lrcTask != null) {
            this.player.lrcTask.cancel();
        }
        if (this.player.metadataTask != null) {
            this.player.metadataTask.cancel();
        }
        if (this.player.mediaPlayer != null) {
            this.player.mediaPlayer.stop();
        }
        // From here until setDataSource() resets it, getPosition returns -3.
        this.player.pendingAction = -3;
        this.player.handler.sendEmptyMessage(9);
    }

    @Override
    public void start() {
        try {
            // A failing start is ignored, yet message 4 is still sent, so the buttons show the
            // playing state either way.
            this.player.mediaPlayer.start();
        } catch (Exception e) {
        }
        this.player.handler.sendEmptyMessage(4);
    }

    @Override
    public void pause() {
        try {
            // As with start, the pause button swap in message 5 happens even if the media player
            // throws.
            this.player.mediaPlayer.pause();
        } catch (Exception e) {
        }
        this.player.handler.sendEmptyMessage(5);
    }

    /**
     * Only stops playback: unlike stop, it cancels no tasks, leaves pendingAction alone and keeps
     * the activity open.
     */
    @Override
    public void release() {
        try {
            this.player.mediaPlayer.stop();
        } catch (Exception e) {
        }
    }

    @Override
    public String getDataSource() {
        // Returns a fixed type label rather than the current path.
        return "audio";
    }
}
