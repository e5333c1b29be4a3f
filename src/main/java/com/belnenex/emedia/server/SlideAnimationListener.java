/*
 * Listener on the outgoing slide that runs on nextImageView. When that slide starts, it launches
 * the incoming animation on imageView with a BitmapSwapListener attached. When it ends, it hides
 * nextImageView and shows imageView again.
 */
package com.belnenex.emedia.server;

import android.view.View;
import android.view.animation.Animation;

class SlideAnimationListener implements Animation.AnimationListener{

    final ImageHandler handler;

    SlideAnimationListener(ImageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        handler.player.startAnimation.setAnimationListener(new BitmapSwapListener(this));
        handler.player.imageView.startAnimation(handler.player.startAnimation);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        handler.player.nextImageView.setVisibility(View.GONE);
        handler.player.imageView.setVisibility(View.VISIBLE);
    }
}
