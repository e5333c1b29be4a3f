/*
 * Animation listener that SlideAnimationListener attaches to the incoming image's animation. When
 * that animation ends, it copies the player's current bitmap into nextImageView, so both stacked
 * views hold the same picture.
 */
package com.belnenex.emedia.server;

import android.view.animation.Animation;

class BitmapSwapListener implements Animation.AnimationListener{

    final SlideAnimationListener slideListener;

    BitmapSwapListener(SlideAnimationListener slideListener) {
        this.slideListener = slideListener;
    }

    @Override
    public void onAnimationStart(Animation animation) {   }
    @Override
    public void onAnimationRepeat(Animation animation) {  }
    @Override
    public void onAnimationEnd(Animation animation) {
        slideListener.handler.player.nextImageView.setBitmap(slideListener.handler.player.currentBitmap);
    }
}
