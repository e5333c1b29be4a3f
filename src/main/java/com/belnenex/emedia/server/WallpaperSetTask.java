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

    final PlayerCallback task;

    WallpaperSetTask(PlayerCallback task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.player.handler.sendEmptyMessage(5);

        String path = task.player.imageUri.getPath();
        Bitmap currentBitmap = null;
        // Cached encoded bytes for the path take priority. The file is decoded only when nothing
        // is cached.
        if (task.player.cache.get(task.player.imageUri.getPath()) != null) {
            currentBitmap = task.player.bitmapLoader.decodeBuffer((ExpandableByteBuffer) task.player.cache.get(task.player.imageUri.getPath()));
        } else {
            currentBitmap = BitmapFactory.decodeFile(path);
        }

        if (currentBitmap != null) {
            boolean set = true;
            try {
                // A failed setWallpaper shows the error, as a failed save does.
                task.player.setWallpaper(currentBitmap);
            } catch (IOException e1) {
                e1.printStackTrace();
                set = false;
            }

            if (set && task.player.saveBitmap(task.player, currentBitmap, "theme.jpg", 95)) {
                task.player.handler.sendEmptyMessage(6);
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_HOME);
                try {
                    task.player.startActivity(intent);
                } catch (Exception e) {
                }
            } else {
                showError();
            }
        } else {
            showError();
        }

        // Cleared on every path, including a failed decode.
        task.player.settingWallpaper = false;
    }

    // This runs on a pool thread without a Looper, so the toast is shown from the screen's handler.
    private void showError() {
        task.player.handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(task.player, R.string.photo_error,
                        Toast.LENGTH_LONG).show();
            }
        });
    }
}
