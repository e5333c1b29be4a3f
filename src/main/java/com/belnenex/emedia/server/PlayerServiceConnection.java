package com.belnenex.emedia.server;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Binds HTTPImagePlayer to the remote service and registers remoteCallback to receive its
 * commands.
 */
class PlayerServiceConnection implements ServiceConnection {

    final HTTPImagePlayer player;

    PlayerServiceConnection(HTTPImagePlayer player) {
        this.player = player;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {

        player.remoteService = ServerRegisterStub.asInterface(binder);
        // The proxy is checked for null before registering.
        if (player.remoteService != null) {
            try {
                player.remoteService.registerImagePlayerCallback(player.remoteCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // This is called when the connection with the service has been
        // unexpectedly disconnected.
        if (player.remoteService != null) {
            try {
                // unregisterImagePlayerCallback is called through the proxy held from before the disconnect. A
                // RemoteException is only printed.
                player.remoteService.unregisterImagePlayerCallback();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // The proxy is dead: drop it, so pause and resume wait for the next connection.
            player.remoteService = null;
        }
    }

}
