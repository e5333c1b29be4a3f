/*
 * Connects the video player to the remote service. onServiceConnected wraps the binder with
 * ServerRegisterStub.asInterface, stores it in remoteService and registers the player's
 * playbackCallback; onServiceDisconnected asks that stored proxy to unregister.
 */
package com.belnenex.emedia.server;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

class VideoServiceConnection implements ServiceConnection {
    final VideoPlayer videoPlayer;

    VideoServiceConnection(VideoPlayer paramVideoPlayer) {
        this.videoPlayer = paramVideoPlayer;
    }

    @Override
    public void onServiceConnected(ComponentName paramComponentName,
                                   IBinder paramIBinder) {
        this.videoPlayer.remoteService = ServerRegisterStub.asInterface(paramIBinder);
        // Registration is skipped when asInterface yields null.
        if (this.videoPlayer.remoteService != null) {
            try {
                // If registration throws, the exception is only printed and remoteService stays
                // set.
                this.videoPlayer.remoteService.registerPlayerCallback(
                        this.videoPlayer.playbackCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName paramComponentName) {
        // remoteService still holds the proxy from the lost connection, so unregisterPlayerCallback may throw. That
        // RemoteException is only logged.
        if (this.videoPlayer.remoteService != null) {
            try {
                this.videoPlayer.remoteService.unregisterPlayerCallback();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
