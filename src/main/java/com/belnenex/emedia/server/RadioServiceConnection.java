/*
 * Connects the radio player to the remote service. On connect it wraps the binder with
 * ServerRegisterStub.asInterface, stores the result in remoteService and registers the player's
 * listener; on disconnect it asks the same proxy to unregister.
 */
package com.belnenex.emedia.server;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

class RadioServiceConnection implements ServiceConnection {
    final RadioPlayer radioPlayer;

    RadioServiceConnection(RadioPlayer paramRadioPlayer) {
        this.radioPlayer = paramRadioPlayer;
    }

    @Override
    public void onServiceConnected(ComponentName paramComponentName,
                                   IBinder paramIBinder) {
        this.radioPlayer.remoteService = ServerRegisterStub.asInterface(paramIBinder);
        // Registration is skipped when asInterface yields null.
        if (this.radioPlayer.remoteService != null) {
            try {
                // A RemoteException while registering is only printed; remoteService stays set,
                // but the listener may not be registered.
                this.radioPlayer.remoteService.registerPlayerCallback(
                        this.radioPlayer.listener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName paramComponentName) {
        // remoteService still holds the proxy from the lost connection, so unregisterPlayerCallback may throw. That
        // RemoteException is only logged.
        if (this.radioPlayer.remoteService != null) {
            try {
                this.radioPlayer.remoteService.unregisterPlayerCallback();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
