/*
 * Once the service is bound, registers the activity's serverListener with it, so the server can
 * ask for download status through getStatus.
 */
package com.belnenex.emedia.server;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Registers DocumentActivity's serverListener with the bound service, as CopyServiceConnection
 * does for the copy screen.
 */
class DocumentServiceConnection implements ServiceConnection {

    final DocumentActivity activity;

    DocumentServiceConnection(DocumentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // A null result leaves the listener unregistered.
        ServerRegister server = ServerRegisterStub.asInterface(service);
        if (server != null) {
            try {
                server.registerCallback(activity.serverListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A lost connection changes no state here.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
