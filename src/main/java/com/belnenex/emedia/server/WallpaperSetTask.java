package com.belnenex.emedia.server;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.belnenex.emedia.server.utils.ExpandableByteBuffer;

import java.io.IOException;

/**
 * Sets the current image as the wallpaper, saves it as theme.jpg and then returns to the home
 * screen.
 */
class WallpaperSetTask
        implements Runnable {

    final PlayerCallback callback;

    WallpaperSetTask(PlayerCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.player.handler.sendEmptyMessage(5);

        String path = callback.player.imageUri.getPath();
        Bitmap currentBitmap = null;
        // Cached encoded bytes for the path take priority. The file is decoded only when nothing
        // is cached.
        if (callback.player.cache.get(callback.player.imageUri.getPath()) != null) {
            currentBitmap = callback.player.bitmapLoader.decodeBuffer((ExpandableByteBuffer) callback.player.cache.get(callback.player.imageUri.getPath()));
        } else {
            currentBitmap = BitmapFactory.decodeFile(path);
        }

        if (currentBitmap != null) {
            boolean set = true;
            try {
                // A failed setWallpaper shows the error, as a failed save does.
                callback.player.setWallpaper(currentBitmap);
            } catch (IOException e1) {
                e1.printStackTrace();
                set = false;
            }

            if (set && callback.player.saveBitmap(callback.player, currentBitmap, "theme.jpg", 95)) {
                callback.player.handler.sendEmptyMessage(6);
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_HOME);
                try {
                    callback.player.startActivity(intent);
                } catch (Exception e) {
                }
            } else {
                showError();
            }
        } else {
            showError();
        }

        // Cleared on every path, including a failed decode.
        callback.player.settingWallpaper = false;
    }

    // This runs on a pool thread without a Looper, so the toast is shown from the screen's handler.
    private void showError() {
        callback.player.handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(callback.player, R.string.photo_error,
                        Toast.LENGTH_LONG).show();
            }
        });
    }
}
