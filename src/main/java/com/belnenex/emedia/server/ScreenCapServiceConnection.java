/*
 * Connects the screen-cap player to the remote service. On connect the binder is wrapped by
 * ServerRegisterStub.asInterface, kept in remoteService and given the player's remoteCallback; on
 * disconnect the stored proxy is asked to unregister that callback.
 */
package com.belnenex.emedia.server;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

class ScreenCapServiceConnection implements ServiceConnection {
    final ScreenCapPlayer screenCapPlayer;

    ScreenCapServiceConnection(ScreenCapPlayer screenCapPlayer) {
        this.screenCapPlayer = screenCapPlayer;
    }

    @Override
    public void onServiceConnected(ComponentName name,
                                   IBinder service) {
        this.screenCapPlayer.remoteService = ServerRegisterStub.asInterface(service);
        if (this.screenCapPlayer.remoteService != null) {
            try {
                // A failed registration is only printed, and the player keeps the proxy.
                this.screenCapPlayer.remoteService
                        .registerScreenCapCallback(
                                this.screenCapPlayer.remoteCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (this.screenCapPlayer.remoteService != null) {
            try {
                // This call goes through the proxy from the lost connection, so it may throw; the
                // exception is then only printed.
                this.screenCapPlayer.remoteService.unregisterScreenCapCallback();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
