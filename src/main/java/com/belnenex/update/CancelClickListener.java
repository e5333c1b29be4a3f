/*
 * Handles the negative button of the download progress dialog: it dismisses the dialog and sets
 * the manager's cancelled flag, which DownloadThread checks after each written chunk so the
 * download stops.
 */
package com.belnenex.update;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
     final UpdateManager manager;
     
     CancelClickListener(final UpdateManager manager) {
        this.manager = manager;
    }
    
    @Override
	public void onClick(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
        this.manager.cancelled = true;
    }
}
