/*
 * Binder stub that stores each callback a client registers into the matching CifsServer field and
 * sets that field to null on unregister. Each field holds one callback, so a new registration
 * replaces the previous one instead of adding to it.
 */
package com.belnenex.emedia.server;

class CifsServerListener extends ServerRegisterStub {


    CifsServerListener(CifsServer cifsServer) {
        server = cifsServer;
    }

    @Override
    public void unregisterPlayerCallback() {
        server.playerController = null;
    }

    @Override
    public void registerCallback(ICopyCallback callback) {
        server.copyCallback = callback;
    }


    @Override
    public void registerImagePlayerCallback(IRemotePlayer remoteplayer) {
        server.mediaManager = remoteplayer;
    }


    @Override
    public void registerPlayerCallback(PlayerController playercontroller) {
        server.playerController = playercontroller;
    }


    @Override
    public void registerScreenCapCallback(ScreenCapPlayerCallback screencapplayercallback) {
        server.screenCapCallback = screencapplayercallback;
    }


    @Override
    public void unregisterImagePlayerCallback() {
        server.mediaManager = null;
    }

    @Override
    public void unregisterScreenCapCallback() {
        server.screenCapCallback = null;
    }

    @Override
    public void unregisterCallback() {
        server.copyCallback = null;
    }

	
	/**
	 * Server whose callback fields every method writes.
	 */
	final CifsServer server;
}
