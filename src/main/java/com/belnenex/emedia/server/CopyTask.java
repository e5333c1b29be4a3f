package com.belnenex.emedia.server;

import android.os.Message;

import java.io.File;

/**
 * Copies the source to newPath off the UI thread, then always finishes the activity.
 */
class CopyTask implements Runnable{

    final CopyRateActivity activity;

    CopyTask(CopyRateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.sourceFile = new File(activity.sourcePath);
        activity.fileName = activity.sourceFile.getName();
        // Directories use the sharePath and sourcePath extras; single files use httpPath. Nothing
        // is copied when checkFile fails.
        if (CopyRateActivity.checkFile(activity.sourceFile)) {
            if (activity.sourceFile.isDirectory()) {
                activity.copier.copyDirectory(activity
                                .getIntent().getStringExtra(
                                        "sharePath"),
                        activity.sourcePath,
                        activity.getIntent().getStringExtra(
                                "newPath"));
            } else {
                activity.copier.copyFile(activity
                                .getIntent().getStringExtra(
                                        "httpPath"),
                        activity.getIntent().getStringExtra(
                                "newPath"));
            }
        }
        // The save-location toast, message 5, is sent only when the source still exists and status
        // is the "F" literal.
        if (activity.sourceFile.exists() && activity.sourceFile != null) {
            if (activity.status == "F") {
                Message msg = new Message();
                msg.what = 5;
                activity.handler.sendMessage(msg);
            }
        }
        activity.finish();
    }

}
