/*
 * Reports progress 0 if the player is still playing, then finishes the radio player and sets its
 * state to -3, which RadioPlayerControl.getPosition returns.
 */
package com.belnenex.emedia.server;

class FinishRunnable implements java.lang.Runnable {
    final RadioPlayer radioPlayer;

    FinishRunnable(RadioPlayer paramRadioPlayer) {
        this.radioPlayer = paramRadioPlayer;
    }

    @Override
    public void run() {
        if (this.radioPlayer.playing) {
            this.radioPlayer.onProgress(0);
        }
        this.radioPlayer.finish();
        this.radioPlayer.state = -3;
    }
}
