/*
 * Links the audio player to the remote registration service. On connect, the binder is wrapped as
 * a ServerRegisterStub interface and the player's listener is registered, so the service can drive
 * playback through it. On disconnect, the callback is unregistered. Remote failures in either
 * direction are printed and otherwise ignored.
 */
package com.belnenex.emedia.server;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

class AudioServiceConnection implements ServiceConnection {
    final AudioPlayer player;

    AudioServiceConnection(AudioPlayer audioPlayer) {
        this.player = audioPlayer;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.player.remoteService = ServerRegisterStub.asInterface(iBinder);
        if (this.player.remoteService != null) {
            try {
                this.player.remoteService.registerPlayerCallback(this.player.playerListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        if (this.player.remoteService != null) {
            try {
                this.player.remoteService.unregisterPlayerCallback();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
