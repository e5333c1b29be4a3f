/*
 * Handles the negative button of the update offer dialog: it only dismisses the dialog, so no
 * download starts and the manager is left unchanged.
 */
package com.belnenex.update;

import android.content.DialogInterface;

class LaterClickListener implements DialogInterface.OnClickListener {
     final UpdateManager manager;
     
     LaterClickListener(final UpdateManager manager) {
        this.manager = manager;
    }
    
    @Override
	public void onClick(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
    }
}
