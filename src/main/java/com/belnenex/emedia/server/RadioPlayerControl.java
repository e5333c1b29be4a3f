/*
 * Exposes the radio player through the remote player-callback interface. Only start, pause, stop
 * and release act, through the radio player's own methods. Duration is always 0, seek, data source
 * and volume calls do nothing, and the data source name is fixed. Position reports the player's
 * state field, for example -3 after FinishRunnable.
 */
package com.belnenex.emedia.server;

class RadioPlayerControl extends PlayerCallbackStub {
    final RadioPlayer radioPlayer;

    RadioPlayerControl(RadioPlayer paramRadioPlayer) {
        this.radioPlayer = paramRadioPlayer;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public void seekTo(int paramInt) {
    }

    @Override
    public void setDataSource(String paramString, boolean paramBoolean) {
    }

    @Override
    public int getPosition() {
        return this.radioPlayer.state;
    }

    @Override
    public void setVolume(int paramInt) {
    }

    @Override
    public void stop() {
        // Stops the stream and then finishes the player; release only stops the stream.
        this.radioPlayer.releasePlayer();
        this.radioPlayer.finish();
    }

    @Override
    public void start() {
        this.radioPlayer.resumePlayback();
    }

    @Override
    public void pause() {
        this.radioPlayer.pausePlayback();
    }

    @Override
    public void release() {
        this.radioPlayer.releasePlayer();
    }

    @Override
    public String getDataSource() {
        return "brocast";
    }
}
