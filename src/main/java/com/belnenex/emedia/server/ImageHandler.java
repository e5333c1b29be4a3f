/*
 * Handler of HTTPImagePlayer that drives image display through numbered messages. 2 shows a
 * loading indicator for imageUri, 4 decodes a cached buffer into currentBitmap and posts 1, 1
 * shows currentBitmap, 3 rotates it and 6 hides the indicators. The player keeps two stacked
 * views. For an animated change, the old picture in nextImageView slides out while imageView,
 * already holding the new bitmap, slides in. SlideAnimationListener and BitmapSwapListener then
 * swap visibility and copy the bitmap across. firstShown, pauseRequested, slideDirection,
 * pendingRotation and shownMark are player fields shared with PlayerCallback.
 */
package com.belnenex.emedia.server;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import com.belnenex.emedia.server.utils.ExpandableByteBuffer;

import java.io.File;

class ImageHandler extends Handler{

    final HTTPImagePlayer player;

    ImageHandler(HTTPImagePlayer player) {
        this.player = player;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Display step: caches currentBitmap, shows it with or without a transition, then
            // hides the loading indicators. When no bitmap was decoded, only the indicators
            // change.
            case 1:

                if (player.currentBitmap != null) {
                    player.bitmapCache.put(player.currentBitmap);

                    // firstShown is false only for the first image. That image is shown without
                    // animation, and later images slide.
                    if (player.firstShown) {
                        // The truncated value is 0–9. 10 is reached only when pauseRequested is set.
                        int next = (int) (Math.random() * 10);

                        // PlayerCallback sets slideDirection to 0 when the new uri matches the
                        // previous image and 1 when it matches the next one. 0 forces transition 1
                        // (old image leaves to the right, new one enters from the left), 1 forces
                        // transition 0 (the mirror case), and -1 keeps the random pick.
                        if (player.slideDirection == 0) next = 1;
                        else if (player.slideDirection == 1) next = 0;
                        // Checked last, so a pause overrides slideDirection too.
                        if (player.pauseRequested) next = 10;
                        // Every TranslateAnimation below uses RELATIVE_TO_SELF, so 1 means one
                        // full view width or height. endAnimation moves nextImageView (the old
                        // picture) and startAnimation moves imageView (the new one) in the same
                        // direction.
                        if (next == 0) {
                            player.endAnimation = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, -1,
                                    Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, 0
                            );
                            player.startAnimation = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 1,
                                    Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, 0
                            );
                        } else if (next == 1) {
                            player.endAnimation = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, 1,
                                    Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, 0
                            );
                            player.startAnimation = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, -1,
                                    Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, 0
                            );
                        } else if (next == 2) {
                            // 2 and 3 are vertical: in 2 the old image drops down and the new one
                            // comes in from above, and 3 is the reverse.
                            player.endAnimation = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, 1
                            );
                            player.startAnimation = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, -1,
                                    Animation.RELATIVE_TO_SELF, 0
                            );
                        } else if (next == 3) {
                            player.endAnimation = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, -1
                            );
                            player.startAnimation = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, 1,
                                    Animation.RELATIVE_TO_SELF, 0
                            );
                        } else if (next == 4) {
                            // 4 to 7 are diagonal: in 4 the old image leaves toward the top left
                            // and the new one enters from the bottom right. 5 to 7 cover the other
                            // three corners the same way.
                            player.endAnimation = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, -1,
                                    Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, -1
                            );
                            player.startAnimation = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 1,
                                    Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, 1,
                                    Animation.RELATIVE_TO_SELF, 0
                            );
                        } else if (next == 5) {
                            player.endAnimation = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, 1,
                                    Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, 1
                            );
                            player.startAnimation = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, -1,
                                    Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, -1,
                                    Animation.RELATIVE_TO_SELF, 0
                            );
                        } else if (next == 6) {
                            player.endAnimation = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, -1,
                                    Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, 1
                            );
                            player.startAnimation = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 1,
                                    Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, -1,
                                    Animation.RELATIVE_TO_SELF, 0
                            );
                        } else if (next == 7) {
                            player.endAnimation = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, 1,
                                    Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, -1
                            );
                            player.startAnimation = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, -1,
                                    Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, 1,
                                    Animation.RELATIVE_TO_SELF, 0
                            );
                        } else if (next == 8) {
                            // 8, 9 and the pause case load their animations from resources instead
                            // of building translations.
                            player.endAnimation = AnimationUtils.loadAnimation(player, R.anim.out1);
                            player.startAnimation = AnimationUtils.loadAnimation(player, R.anim.in1);
                        } else if (next == 9) {
                            player.endAnimation = AnimationUtils.loadAnimation(player, R.anim.out2);
                            player.startAnimation = AnimationUtils.loadAnimation(player, R.anim.in2);
                        } else if (next == 10) {
                            player.endAnimation = AnimationUtils.loadAnimation(player, R.anim.end);
                            player.startAnimation = AnimationUtils.loadAnimation(player, R.anim.start);
                        }

                        // The display after a pause call (pauseRequested) uses 1000 ms instead of 400.
                        int delay = 400;
                        if (player.pauseRequested) delay = 1000;
                        // Both halves share one duration, so the outgoing and incoming images move
                        // together.
                        player.endAnimation.setDuration(delay);
                        player.startAnimation.setDuration(delay);
                        // nextImageView still holds the picture shown so far, since the first
                        // display, rotation and BitmapSwapListener all copy currentBitmap into it.
                        // Showing it while imageView is hidden keeps the old image on screen as
                        // imageView receives the new bitmap.
                        player.nextImageView.setVisibility(View.VISIBLE);
                        player.imageView.setVisibility(View.GONE);
                        player.imageView.setBitmap(player.currentBitmap);

                        // Only endAnimation gets a listener here. Its start launches the incoming
                        // animation, and its end swaps visibility back.
                        player.endAnimation.setAnimationListener(new SlideAnimationListener(this));

                        player.nextImageView.startAnimation(player.endAnimation);
                    } else {
                        // First image: no transition. The progress dialog opened by message 2 is
                        // closed, and both views get the same bitmap so that the next transition
                        // starts from it.
                        player.progressDialog.dismiss();
                        player.imageView.setVisibility(View.VISIBLE);
                        player.nextImageView.setVisibility(View.GONE);
                        player.imageView.setBitmap(player.currentBitmap);
                        player.nextImageView.setBitmap(player.currentBitmap);
                        // The sum of the rotations passed to seekTo is sent as one message 3;
                        // example: seekTo(90) twice gives arg1 180.
                        if (player.pendingRotation != 0) {
                            Message rotate = this.obtainMessage(3);
                            rotate.arg1 = player.pendingRotation;
                            player.handler.sendMessage(rotate);
                        }
                        player.pendingRotation = 0;
                        player.firstShown = true;
                    }
                    // Case 2 resets this mark to empty, and getState appends it after @.
                    player.shownMark = "$";

                    // pauseRequested affects only the next display.
                    player.pauseRequested = false;

                }
                // The dialog is also dismissed here when no bitmap arrived, unless finished is
                // set.
                if (!player.finished)
                    player.progressDialog.dismiss();
                player.loadingView.setVisibility(View.GONE);
                break;
            // Loading step: derives a display name from imageUri and shows the progress dialog
            // before the first image, or only loadingView afterwards.
            case 2:
                String fileName = new File(player.imageUri.getPath()).getName();
                // Only the part after the last $ is shown; example: a file named a$b$photo.jpg
                // appears as photo.jpg.
                if (fileName.indexOf("$") > -1)
                    fileName = fileName.substring(fileName.lastIndexOf("$") + 1);
                player.shownMark = "";
                if (!player.firstShown) {
                    player.progressDialog.setMessage(player.getString(R.string.loading) + fileName);
                    player.progressDialog.show();
                } else player.loadingView.setVisibility(View.VISIBLE);
                break;

            // Rotates currentBitmap by arg1 degrees into a new filtered bitmap, then puts the
            // result on both views and in bitmapCache. Nothing happens while no bitmap is set or
            // loading is true.
            case 3:
                if (player.currentBitmap == null || player.loading) break;
                int rotate = msg.arg1;
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                Bitmap temp = player.currentBitmap;
                player.currentBitmap /** 旋转后的图片 */
                        = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(),
                        temp.getHeight(), matrix, true);
                temp.recycle();
                player.bitmapCache.put(player.currentBitmap);
                player.imageView.setBitmap(player.currentBitmap);
                player.nextImageView.setBitmap(player.currentBitmap);
                // A zoom set through setPosition is reapplied to the rotated image. scale then
                // returns to 1, so a later rotation does not reapply it.
                if (player.scale != 1.0f) {
                    if (player.imageView != null)
                        player.imageView.zoomTo(player.scale, player.offsetX, player.offsetY);
                    if (player.nextImageView != null)
                        player.nextImageView.zoomTo(player.scale, player.offsetX, player.offsetY);
                }
                player.scale = 1.0f;
                break;
            // If player.cache holds an ExpandableByteBuffer under imageUri's path, it is decoded
            // into currentBitmap. Message 1 is posted either way, so a miss redisplays whatever
            // currentBitmap already holds.
            case 4:

                if (player.cache.get(player.imageUri.getPath()) != null) {
                    player.currentBitmap = player.bitmapLoader.decodeBuffer((ExpandableByteBuffer) player.cache.get(player.imageUri.getPath()));
                }

                player.handler.sendEmptyMessage(1);
                break;
            // Hides both loading indicators without changing the image.
            case 6:
                player.progressDialog.dismiss();
                player.loadingView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }
}
