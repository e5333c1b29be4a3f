/*
 * Background job for CopyRateActivity. It resolves the source path and runs the copy or download
 * through fileDownloader, using the sharePath, httpPath and newPath extras of the launching
 * intent. When finishFlag is F it posts message 5, the save-location toast, and then closes the
 * activity.
 */
package com.belnenex.emedia.server;

import android.os.Message;

import java.io.File;

class CopyTask implements Runnable{

    final CopyRateActivity activity;

    CopyTask(CopyRateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.file = new File(activity.path);
        // A status reply reports this bare file name until the handler's start event replaces it.
        activity.lastPath = activity.file.getName();
        // Directories use the sharePath extra and path; single files use httpPath. Nothing
        // is copied when isVisible fails.
        if (CopyRateActivity.isVisible(activity.file)) {
            if (activity.file.isDirectory()) {
                activity.fileDownloader.copyDirectory(activity
                                .getIntent().getStringExtra(
                                        "sharePath"),
                        activity.path,
                        activity.getIntent().getStringExtra(
                                "newPath"));
            } else {
                activity.fileDownloader.downloadFile(activity
                                .getIntent().getStringExtra(
                                        "httpPath"),
                        activity.getIntent().getStringExtra(
                                "newPath"));
            }
        }
        if (activity.file.exists() && activity.file != null) {
            if (activity.finishFlag == "F") {
                Message msg = new Message();
                msg.what = 5;
                activity.handler.sendMessage(msg);
            }
        }
        // finish is reached on every path through run, including when nothing was copied.
        activity.finish();
    }

}
