package com.belnenex.emedia.server;

/**
 * Downloads DocumentActivity's data URL into the loader's file off the UI thread, then finishes
 * the activity; message 8 (saved location) is sent only when nothing failed.
 */
class LoadTask implements Runnable {

    final DocumentActivity activity;

    LoadTask(DocumentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String url = activity.getIntent().getDataString();
        if (url != null) {
            activity.downloader.downloadFile(url, activity.loader.file.getPath());
        }
        if (activity.finishState == "F") {
            activity.handler.sendEmptyMessage(8);
        }
        activity.finish();
    }
}
