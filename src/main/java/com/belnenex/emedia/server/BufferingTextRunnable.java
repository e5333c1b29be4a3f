/*
 * Marks the radio player as playing. When a title view exists, it shows the title followed by the
 * buffering text in parentheses; a null title shows as "null" through String.valueOf.
 */
package com.belnenex.emedia.server;

class BufferingTextRunnable implements java.lang.Runnable {
    final RadioPlayer radioPlayer;

    BufferingTextRunnable(RadioPlayer paramRadioPlayer) {
        this.radioPlayer = paramRadioPlayer;
    }

    @Override
    public void run() {
        this.radioPlayer.playing = true;
        if (this.radioPlayer.titleView != null)
            this.radioPlayer.titleView.setText(
                    String.valueOf(this.radioPlayer.title)
                            + "("
                            + this.radioPlayer
                            .getResources().getString(
                                    R.string.text_buffering) + ")");
    }
}
