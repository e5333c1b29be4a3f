/*
 * Applies playback state to the audio player's screen on the thread that owns this handler, chosen
 * by message code. The ticker, the cover and lyric loaders and the remote stub post codes here
 * instead of touching views themselves. Code 0 shows the live position and 2 the total length.
 * Codes 3 and 6 show a cover from a URI or a bitmap, and 4 and 5 swap the play and pause buttons.
 * Code 8 reveals artist and lyrics, 9 closes the activity, 10 restores the default artwork, and 11
 * loads and starts the current media. Codes 3 and 6 fall back to 10 when their source is null.
 */
package com.belnenex.emedia.server;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

class AudioPlayerHandler extends Handler {
    final AudioPlayer player;

    AudioPlayerHandler(AudioPlayer audioPlayer) {
        this.player = audioPlayer;
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == 0) {
            int currentPosition = 0;
            try {
                // If the media player is released or not prepared, the call throws and the
                // position stays 0, so the bar and label read 00:00.
                currentPosition = this.player.mediaPlayer.getCurrentPosition();
            } catch (Exception e) {
            }
            this.player.progressBar.setProgress(currentPosition);
            this.player.currentTimeView = (TextView) this.player.findViewById(R.id.time_current);
            // Milliseconds are shown as zero-padded mm:ss: 125000 ms gives 125 s, then 2 min 5 s,
            // then "02:05". Minutes are not folded into hours, so 6000000 ms shows as "100:00".
            int totalSeconds = currentPosition / 1000;
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;
            this.player.currentTimeView.setText(new StringBuilder(String.valueOf(minutes < 10 ? "0" + minutes : "" + minutes)).append(":").append(seconds < 10 ? "0" + seconds : Integer.valueOf(seconds)).toString());
        } else if (message.what == 2) {
            TextView textView = (TextView) this.player.findViewById(R.id.time);
            // Uses the duration already stored on the player, in milliseconds, formatted the same
            // way as code 0.
            int totalSeconds = this.player.duration / 1000;
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;
            textView.setText(new StringBuilder(String.valueOf(minutes < 10 ? "0" + minutes : "" + minutes)).append(":").append(seconds < 10 ? "0" + seconds : Integer.valueOf(seconds)).toString());
        } else if (message.what == 3) {
            if (this.player.coverUri != null) {
                this.player.coverView.setBackgroundResource(0);
                this.player.coverView.setImageURI(this.player.coverUri);
            } else {
                sendEmptyMessage(10);
            }
        } else if (message.what == 4) {
            this.player.playButton.setVisibility(View.GONE);
            this.player.pauseButton.setVisibility(View.VISIBLE);
        } else if (message.what == 5) {
            this.player.playButton.setVisibility(View.VISIBLE);
            this.player.pauseButton.setVisibility(View.GONE);
        } else if (message.what == 6) {
            if (this.player.coverBitmapRef.get() != null) {
                this.player.coverView.setBackgroundResource(0);
                this.player.coverView.setImageBitmap((Bitmap) this.player.coverBitmapRef.get());
            } else {
                sendEmptyMessage(10);
            }
        } else if (message.what == 8) {
            this.player.artistView.setVisibility(View.VISIBLE);
            this.player.artistView.setText(this.player.artistText);
            this.player.noLrcView.setVisibility(View.GONE);
            this.player.coverView.setVisibility(View.VISIBLE);
            this.player.lrcView.setVisibility(View.VISIBLE);
        } else if (message.what == 9) {
            this.player.finish();
        } else if (message.what == 10) {
            this.player.coverView.setImageBitmap(null);
            this.player.coverView.setBackgroundResource(R.drawable.musicphoto);
        } else if (message.what == 11) {
            this.player.loadMedia();
            this.player.mediaPlayer.start();
        }
    }
}
