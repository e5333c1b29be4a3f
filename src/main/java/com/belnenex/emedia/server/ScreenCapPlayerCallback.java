/*
 * Binder callback interface for a start event, frames that each carry an int delta, and a stop
 * event.
 */
package com.belnenex.emedia.server;

import android.os.IInterface;
import android.os.RemoteException;

public interface ScreenCapPlayerCallback extends IInterface {
    void onStart() throws RemoteException;

    void onFrame(int frameDelta, BitmapData frame) throws RemoteException;

    void onStop() throws RemoteException;
}
