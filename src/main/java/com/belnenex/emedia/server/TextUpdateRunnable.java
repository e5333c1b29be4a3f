package com.belnenex.emedia.server;

class TextUpdateRunnable implements java.lang.Runnable {
    final RadioPlayer radioPlayer;
    private final boolean visible;

    TextUpdateRunnable(RadioPlayer paramRadioPlayer, boolean paramBoolean) {
        this.radioPlayer = paramRadioPlayer;
        this.visible = paramBoolean;
    }

    @Override
    public void run() {
        // Does nothing when built with false. The buffering flag is left unchanged either way.
        if (this.visible)
            this.radioPlayer.titleView.setText(
                    this.radioPlayer.title);
    }
}
