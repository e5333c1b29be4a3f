package com.belnenex.emedia.server;

class ScreenCapFrameListener extends ScreenCapPlayerCallbackStub {
    final ScreenCapPlayer screenCapPlayer;

    ScreenCapFrameListener(ScreenCapPlayer paramScreenCapPlayer) {
        this.screenCapPlayer = paramScreenCapPlayer;
    }

    @Override
    public void onFrame(int paramInt, BitmapData arg2) {
    }

    @Override
    public void onStart() {
        // Message 1 finishes the player 500 ms after capture starts. Frame and stop events are
        // ignored here.
        this.screenCapPlayer.handler.sendEmptyMessageDelayed(1, 500L);
    }

    @Override
    public void onStop() {
    }
}
