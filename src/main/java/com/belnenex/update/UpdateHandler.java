/*
 * Runs on the handler's own thread, where dialogs and views may be touched, and acts on the codes
 * sent by the check and download threads. Code 1 copies the manager's progress into the bar, code
 * 2 installs the downloaded package, and code 3 shows the update offer.
 */
package com.belnenex.update;

import android.os.Handler;
import android.os.Message;

class UpdateHandler extends Handler {
     final UpdateManager manager;
     
     UpdateHandler(final UpdateManager manager) {
        this.manager = manager;
    }
    
    @Override
	public void handleMessage(final Message message) {
        switch (message.what) {
            case 1: {
                try {
                    // The bar exists only after showProgressDialog has run.
                    if (this.manager.progressBar != null) {
                        this.manager.progressBar.setProgress(this.manager.progress);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
           
            case 2: {
                this.manager.installApk();
                break;
            }
			
            case 3: {
                try {
                    this.manager.showUpdateDialog();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
        }
    }
}
