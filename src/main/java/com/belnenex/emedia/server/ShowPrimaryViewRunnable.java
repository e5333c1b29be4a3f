package com.belnenex.emedia.server;

class ShowPrimaryViewRunnable implements java.lang.Runnable {
    final RadioPlayer radioPlayer;

    ShowPrimaryViewRunnable(RadioPlayer paramRadioPlayer) {
        this.radioPlayer = paramRadioPlayer;
    }

    @Override
    public void run() {
        // 8 is View.GONE and 0 is View.VISIBLE; the secondary view is hidden first.
        this.radioPlayer.pauseButton.setVisibility(8);
        this.radioPlayer.playButton.setVisibility(0);
    }
}
