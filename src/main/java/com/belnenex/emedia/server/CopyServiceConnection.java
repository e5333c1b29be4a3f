/*
 * Links CopyRateActivity to the remote register service. On connect it wraps the binder with
 * ServerRegisterStub.asInterface, stores the proxy in serverRegister and registers the activity's
 * copyCallback. A RemoteException during registration is printed, and the proxy stays stored.
 */
package com.belnenex.emedia.server;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

class CopyServiceConnection implements ServiceConnection{

    final CopyRateActivity activity;

    CopyServiceConnection(CopyRateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.serverRegister = ServerRegisterStub.asInterface(service);
        // Registration happens only when a proxy was obtained.
        if (activity.serverRegister != null) {
            try {
                activity.serverRegister.registerCallback(activity.copyCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // On disconnect, unregisterCallback is still called through the old proxy. A RemoteException is
        // only printed.
        if (activity.serverRegister != null) {
            try {
                activity.serverRegister.unregisterCallback();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

}
