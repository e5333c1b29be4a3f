/*
 * Swaps the radio player's buttons so the pause button is visible and the play button is gone.
 */
package com.belnenex.emedia.server;

import android.view.View;

class ShowSecondaryViewRunnable implements java.lang.Runnable {
    final RadioPlayer radioPlayer;

    ShowSecondaryViewRunnable(RadioPlayer radioPlayer) {
        this.radioPlayer = radioPlayer;
    }

    @Override
    public void run() {
        // This reverses ShowPrimaryViewRunnable.
        this.radioPlayer.pauseButton.setVisibility(View.VISIBLE);
        this.radioPlayer.playButton.setVisibility(View.GONE);
    }
}
