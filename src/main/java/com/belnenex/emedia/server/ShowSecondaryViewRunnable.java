package com.belnenex.emedia.server;

class ShowSecondaryViewRunnable implements java.lang.Runnable {
    final RadioPlayer radioPlayer;

    ShowSecondaryViewRunnable(RadioPlayer paramRadioPlayer) {
        this.radioPlayer = paramRadioPlayer;
    }

    @Override
    public void run() {
        // This reverses ShowPrimaryViewRunnable: 0 is View.VISIBLE and 8 is View.GONE.
        this.radioPlayer.pauseButton.setVisibility(0);
        this.radioPlayer.playButton.setVisibility(8);
    }
}
