/*
 * Connects the seek bar to playback. During a drag, autoPlay is cleared so the ticker stops
 * overwriting the bar; on release, the player seeks to the bar's value and updates resume.
 */
package com.belnenex.emedia.server;

import android.widget.SeekBar;

class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final AudioPlayer player;

    SeekBarListener(AudioPlayer audioPlayer) {
        this.player = audioPlayer;
    }

    /**
     * Intermediate values are ignored; the player seeks only once, when the touch ends.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        this.player.autoPlay = false;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (this.player.mediaPlayer != null) {
            this.player.mediaPlayer.seekTo(seekBar.getProgress());
        }
        this.player.autoPlay = true;
    }
}
