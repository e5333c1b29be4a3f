/*
 * Handles the positive button of the update offer: it dismisses the offer and opens the progress
 * dialog, which also starts the download thread. Any failure there is printed and swallowed.
 */
package com.belnenex.update;

import android.content.DialogInterface;

class UpdateConfirmListener implements DialogInterface.OnClickListener {
     final UpdateManager manager;
     
     UpdateConfirmListener(final UpdateManager manager) {
        this.manager = manager;
    }
    
    @Override
	public void onClick(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
        try {
            this.manager.showProgressDialog();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
