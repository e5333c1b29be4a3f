/*
 * Swaps the radio player's buttons so the play button is visible and the pause button is gone;
 * ShowSecondaryViewRunnable swaps them back.
 */
package com.belnenex.emedia.server;

import android.view.View;

class ShowPrimaryViewRunnable implements java.lang.Runnable {
    final RadioPlayer radioPlayer;

    ShowPrimaryViewRunnable(RadioPlayer radioPlayer) {
        this.radioPlayer = radioPlayer;
    }

    @Override
    public void run() {
        // The secondary view is hidden first.
        this.radioPlayer.pauseButton.setVisibility(View.GONE);
        this.radioPlayer.playButton.setVisibility(View.VISIBLE);
    }
}
