/*
 * Clears the radio player's playing flag, so FinishRunnable will not report progress 0 before
 * finishing.
 */
package com.belnenex.emedia.server;

class ResetBufferingRunnable implements java.lang.Runnable {
    final RadioPlayer radioPlayer;

    ResetBufferingRunnable(RadioPlayer paramRadioPlayer) {
        this.radioPlayer = paramRadioPlayer;
    }

    @Override
    public void run() {
        this.radioPlayer.playing = false;
    }
}
