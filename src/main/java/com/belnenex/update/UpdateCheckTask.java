/*
 * Worker-thread version check that posts message 3, which shows the update dialog, only when a
 * newer version exists.
 */
package com.belnenex.update;

class UpdateCheckTask implements Runnable {
     final UpdateManager manager;
     
     UpdateCheckTask(final UpdateManager manager) {
        this.manager = manager;
    }
    
    @Override
	public void run() {
        if (this.manager.hasNewVersion()) {
            this.manager.handler.sendEmptyMessage(3);
        }
    }
}
