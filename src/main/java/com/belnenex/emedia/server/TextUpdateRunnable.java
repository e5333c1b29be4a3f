/*
 * Sets the radio player's title view to the plain title when built with playbackStarted set to
 * true; when it is false, run does nothing.
 */
package com.belnenex.emedia.server;

class TextUpdateRunnable implements java.lang.Runnable {
    final RadioPlayer radioPlayer;
    private final boolean playbackStarted;

    TextUpdateRunnable(RadioPlayer paramRadioPlayer, boolean playbackStarted) {
        this.radioPlayer = paramRadioPlayer;
        this.playbackStarted = playbackStarted;
    }

    @Override
    public void run() {
        if (this.playbackStarted)
            this.radioPlayer.titleView.setText(
                    this.radioPlayer.title);
    }
}
