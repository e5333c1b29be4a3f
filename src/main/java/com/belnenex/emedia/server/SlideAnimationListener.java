package com.belnenex.emedia.server;

import android.view.View;
import android.view.animation.Animation;

/**
 * Chains the two slide animations: the exit on nextImageView drives the entry on imageView.
 */
class SlideAnimationListener implements Animation.AnimationListener{

    final ImageHandler holder;

    SlideAnimationListener(ImageHandler holder) {
        this.holder = holder;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // The listener is set before starting, so its end callback fires.
        holder.player.startAnimation.setAnimationListener(new BitmapSwapListener(this));
        holder.player.imageView.startAnimation(holder.player.startAnimation);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // When the exit ends, the entering view becomes the one shown.
        holder.player.nextImageView.setVisibility(View.GONE);
        holder.player.imageView.setVisibility(View.VISIBLE);
    }
}
