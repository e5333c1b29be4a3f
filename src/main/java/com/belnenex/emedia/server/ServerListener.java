package com.belnenex.emedia.server;

/**
 * DocumentActivity's side of ICopyCallback: the status the server asks for while a document
 * downloads.
 */
abstract class ServerListener extends CopyCallbackStub {
}
