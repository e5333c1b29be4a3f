package com.belnenex.emedia.server;

import android.view.animation.Animation;

class BitmapSwapListener implements Animation.AnimationListener{

    final SlideAnimationListener holder;

    BitmapSwapListener(SlideAnimationListener holder) {
        this.holder = holder;
    }

    @Override
    public void onAnimationStart(Animation animation) {   }
    @Override
    public void onAnimationRepeat(Animation animation) {  }
    @Override
    public void onAnimationEnd(Animation animation) {
        // Copies the shown bitmap into nextImageView so it can act as the exit view for the next
        // transition.
        holder.holder.player.nextImageView.setBitmap(holder.holder.player.currentBitmap);
    }
}
