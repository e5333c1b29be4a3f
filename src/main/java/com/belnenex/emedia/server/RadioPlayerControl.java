package com.belnenex.emedia.server;

/**
 * Player control for radio. Duration is always 0; seeking, volume and data source calls do
 * nothing.
 */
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
    public int getCurrentPosition() {
        // Returns the radio status code rather than a playback position.
        return this.radioPlayer.status;
    }

    @Override
    public void setVolume(int paramInt) {
    }

    @Override
    public void stop() {
        // Stops the stream and then finishes the player; stopPlayback only stops the stream.
        this.radioPlayer.stopRadio();
        this.radioPlayer.finish();
    }

    @Override
    public void play() {
        this.radioPlayer.playRadio();
    }

    @Override
    public void pause() {
        this.radioPlayer.pauseRadio();
    }

    @Override
    public void stopPlayback() {
        this.radioPlayer.stopRadio();
    }

    @Override
    public String getMediaType() {
        return "brocast";
    }
}
