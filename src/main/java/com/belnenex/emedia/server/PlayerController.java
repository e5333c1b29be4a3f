package com.belnenex.emedia.server;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Remote control of the open player screen, registered with CifsServer. Codes 1-10 in this order.
 */
public interface PlayerController extends IInterface {
    int getPosition() throws RemoteException;

    int getDuration() throws RemoteException;

    void seekTo(int msec) throws RemoteException;

    void start() throws RemoteException;

    void pause() throws RemoteException;

    void stop() throws RemoteException;

    void release() throws RemoteException;

    void setVolume(int volume) throws RemoteException;

    void setDataSource(String path, boolean play) throws RemoteException;

    String getDataSource() throws RemoteException;
}
