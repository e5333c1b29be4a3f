/*
 * Button listener that dismisses its dialog by cancelling it, which also fires any cancel listener
 * set on that dialog.
 */
package com.belnenex.emedia.server;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
    final CifsClientActivity activity;

    CancelDialogListener(CifsClientActivity clientActivity) {
        this.activity = clientActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
    }
}
