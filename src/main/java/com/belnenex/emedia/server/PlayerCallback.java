/*
 * Maps remote commands from the service onto HTTPImagePlayer fields, handler messages and
 * background tasks. openUrl and showMedia start an ImageDecodeTask for imageUri on
 * player.executor. showMedia also starts ImageCacheLoader tasks for the neighbouring images and
 * trims player.cache to those three paths. seekTo and setPosition rotate and zoom the shown image,
 * and getState reports savedState with the mark set by ImageHandler.
 */
package com.belnenex.emedia.server;

import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;

import com.zalletia.belnenex.server.utils.RegistrationHelper;

import java.io.File;
import java.util.Map;
import java.util.Set;

class PlayerCallback extends ImagePlayerCallbackStub{

    final HTTPImagePlayer player;

    PlayerCallback(HTTPImagePlayer player) {
        this.player = player;
    }

    @Override
    public void stop() {
        player.finish();
    }

    @Override
    public void setPosition(float s, float tx, float ty) {
        if (player.imageView != null)
            player.imageView.zoomTo(s, tx, ty);
        if (player.nextImageView != null)
            player.nextImageView
                    .zoomTo(s, tx, ty);
        player.scale = s;
        player.offsetX = tx;
        player.offsetY = ty;
    }

    @Override
    public void seekTo(int rotate) {
        Message msg = player.handler.obtainMessage(3);
        msg.arg1 = rotate;
        player.handler.sendMessage(msg);
        // The rotation is also summed into pendingRotation, which ImageHandler sends again as one
        // message when the first image is displayed.
        player.pendingRotation += rotate;
    }

    @Override
    public void openUrl(String path, String httpFromSmb) {

        // The cache is emptied on every call, including a repeated path that returns right after.
        player.cache.clear();
        // Returns early only when path equals openedPath.
        if (TextUtils.equals(player.openedPath, path)) return;

        player.openedPath = path;
        player.imageLoaded = !player.imageLoaded;
        player.savedState = path;
        // The image is loaded only when RegistrationHelper.checkStatus returns 0. Otherwise
        // openedPath and savedState are still updated, but no loading message is sent and no task
        // starts.
        if (RegistrationHelper.checkStatus(player) == 0) {
            player.imageUri = Uri.parse("file://" + path);
            player.handler.sendEmptyMessage(2);
            if (player.imageLoadTask != null) {
                player.imageLoadTask.cancel();
            }
            player.imageLoadTask = new ImageDecodeTask(player, player.imageUri, httpFromSmb);
            player.executor.execute(player.imageLoadTask);
        }
    }

    @Override
    public void showMedia(String url, String prevUrl, String nextUrl, String urlFromSmb, String prevUrlFromSmb, String nextUrlFromSmb) {
        try {
            player.imageUri = Uri.fromFile(new File(url));
        } catch (Exception e) {
            // No current image (url is null): the viewer keeps the one it shows.
            return;
        }

        // Example: if url equals the nextUrl of the previous call, slideDirection becomes 1 and
        // ImageHandler slides the old image out to the left. Matching the old prevUrl gives 0 and
        // the opposite slide, and anything else gives -1 and a random transition.
        if (player.imageUri.equals(player.nextUri)
                || player.imageUri.equals(player.prevUri)) { // 预加载模式
            player.slideDirection = player.imageUri.equals(player.prevUri) ? 0 : 1; // 方向
        } else player.slideDirection = -1; // 跳转模式

        // A directory as nextUrl forces direction 0 regardless of the match above.
        if (nextUrl != null && new File(nextUrl).isDirectory()) player.slideDirection = 0;

        player.savedState = url;
        // new File(null) throws, so a null prevUrl or nextUrl leaves the matching uri null for the
        // next call's comparison.
        try {
            player.prevUri = Uri.fromFile(new File(prevUrl));
        } catch (Exception e) {
            player.prevUri = null;
        }

        try {
            player.nextUri = Uri.fromFile(new File(nextUrl));
        } catch (Exception e) {
            player.nextUri = null;
        }

        player.imageLoaded = !player.imageLoaded;
        if (player.nextLoadTask != null) {
            player.nextLoadTask.cancel();
            player.nextLoadTask = null;
        }

        if (player.imageLoadTask != null) {
            player.imageLoadTask.cancel();
            player.imageLoadTask = null;
        }

        player.imageLoadTask = new ImageDecodeTask(player, player.imageUri, urlFromSmb);
        player.executor.execute(player.imageLoadTask);

        // Neighbour loaders start only for non-null urls; each earlier loader is cancelled before
        // its replacement.
        if (nextUrl != null) {
            player.nextLoadTask = new ImageCacheLoader(player, player.nextUri, nextUrlFromSmb);
            player.executor.execute(player.nextLoadTask);
        }

        if (player.prevLoadTask != null) {
            player.prevLoadTask.cancel();
            player.prevLoadTask = null;
        }

        if (prevUrl != null) {
            player.prevLoadTask = new ImageCacheLoader(player,
                    player.prevUri, prevUrlFromSmb);
            player.executor.execute(player.prevLoadTask);
        }

        // Removes every entry whose key is not url, prevUrl or nextUrl, so only the current image
        // and its neighbours stay cached.
        for (Map.Entry entry : (Set<Map.Entry>) player.cache.entrySet()) {
            String key = (String) entry.getKey();
            if (!key.equals(url) && !key.equals(prevUrl) && !key.equals(nextUrl)) {
                player.cache.remove(key);
            }
        }
    }

    @Override
    public String getState() {
        // Example: savedState /sdcard/a.jpg gives /sdcard/a.jpg@$ once ImageHandler has shown the
        // image, and /sdcard/a.jpg@ after message 2.
        return player.savedState + "@" + player.shownMark;
    }

    @Override
    public void setRotation(float x, float y, float z) {
        if (player.imageView != null)
            player.imageView.zoomTo(x, y, z);
        if (player.nextImageView != null)
            player.nextImageView.zoomTo(x, y, z);
    }

    @Override
    public void pause() {
        player.pauseRequested = true;
    }

    @Override
    public void resume() {
        // A resume while the wallpaper task runs starts no second one; the task clears the flag.
        if (!player.settingWallpaper) {
            player.executor.execute(new WallpaperSetTask(this));
        }
        player.settingWallpaper = true;
    }

}
