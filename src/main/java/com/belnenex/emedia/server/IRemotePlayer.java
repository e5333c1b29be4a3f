package com.belnenex.emedia.server;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Remote control of a player. Every call may throw RemoteException, for example when the other
 * process has died.
 */
public interface IRemotePlayer extends IInterface {
  void stop() throws RemoteException;

  void setPosition(float x, float y, float z) throws RemoteException;

  void seekTo(int position) throws RemoteException;

  void openUrl(String url, String title) throws RemoteException;

  void showMedia(String path, String directory, String id, String type, String format, String size) throws RemoteException;

  String getState() throws RemoteException;

  void setRotation(float rotationX, float rotationY, float rotationZ) throws RemoteException;

  void pause() throws RemoteException;

  void resume() throws RemoteException;
}
