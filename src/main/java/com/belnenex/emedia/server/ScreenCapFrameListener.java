/*
 * A remote screen-capture callback whose frame and stop events do nothing. On start it posts
 * message 1 after 500 ms, which ScreenCapHandler answers by finishing the player.
 */
package com.belnenex.emedia.server;

class ScreenCapFrameListener extends ScreenCapPlayerCallbackStub {
    final ScreenCapPlayer screenCapPlayer;

    ScreenCapFrameListener(ScreenCapPlayer screenCapPlayer) {
        this.screenCapPlayer = screenCapPlayer;
    }

    @Override
    public void onFrame(int frameDelta, BitmapData frame) {
    }

    @Override
    public void onStart() {
        this.screenCapPlayer.handler.sendEmptyMessageDelayed(1, 500L);
    }

    @Override
    public void onStop() {
    }
}
