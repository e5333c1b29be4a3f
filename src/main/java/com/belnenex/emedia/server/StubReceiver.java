/*
 * Broadcast receiver that keeps the CifsServer passed to its constructor and its own
 * RegistrationFlags instance, created when the receiver is built.
 */
package com.belnenex.emedia.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belnenex.registration.RegistrationFlags;

class StubReceiver extends BroadcastReceiver {

    private RegistrationFlags registration = new RegistrationFlags();

    final CifsServer server;

    StubReceiver(CifsServer server) {
        this.server = server;
    }

    @Override
    public void onReceive(Context context, Intent intentIn) {
    }

}
