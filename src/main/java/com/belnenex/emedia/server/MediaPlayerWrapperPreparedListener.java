/*
 * When the player finishes preparing, marks the wrapper as state 2 and enables pause and both seek
 * directions. It then notifies any external listener and replays a stored seek and a requested
 * start. State 2 must be set first, because seekTo and start act only when isInPlaybackState
 * already holds.
 */
package com.belnenex.emedia.server;

import android.media.MediaPlayer;

class MediaPlayerWrapperPreparedListener implements MediaPlayer.OnPreparedListener {
    final MediaPlayerWrapper videoView;

    MediaPlayerWrapperPreparedListener(MediaPlayerWrapper videoViewpass) {
        this.videoView = videoViewpass;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        this.videoView.currentState = 2;
        this.videoView.canSeekForward = true;
        this.videoView.canSeekBackward = true;
        this.videoView.canPause = true;
        if (this.videoView.onPreparedListener != null) {
            this.videoView.onPreparedListener.onPrepared(this.videoView.mediaPlayer);
        }

        int seekToPosition = this.videoView.seekWhenPrepared;
        if (seekToPosition != 0) {
            this.videoView.seekTo(seekToPosition);
        }

        if (this.videoView.targetState == 3) {
            this.videoView.start();
        }

    }
}
