/*
 * On playback completion, sets both wrapper states to 5, which keeps isInPlaybackState true. It
 * then forwards the event to any external listener, passing the wrapper's current player rather
 * than the callback argument.
 */
package com.belnenex.emedia.server;

import android.media.MediaPlayer;

class MediaPlayerWrapperCompletionListener implements MediaPlayer.OnCompletionListener {
    final MediaPlayerWrapper videoView;

    MediaPlayerWrapperCompletionListener(MediaPlayerWrapper videoViewpass) {
        this.videoView = videoViewpass;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        this.videoView.currentState = 5;
        this.videoView.targetState = 5;
        if (this.videoView.onCompletionListener != null) {
            this.videoView.onCompletionListener.onCompletion(this.videoView.mediaPlayer);
        }

    }
}
