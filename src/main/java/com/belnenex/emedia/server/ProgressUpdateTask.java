package com.belnenex.emedia.server;

/**
 * Runs on DocumentActivity's handler once a second while the screen is resumed and shows the
 * bytes downloaded so far and the speed over the last second.
 */
class ProgressUpdateTask implements Runnable {

    final DocumentActivity activity;
    private long lastBytes;

    ProgressUpdateTask(DocumentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        long bytes = activity.downloadedBytes;
        long speed = bytes >= lastBytes ? bytes - lastBytes : bytes;
        lastBytes = bytes;
        activity.loadingText.setText(bytes + "B  " + DocumentActivity.formatSpeed(speed));
        activity.handler.postDelayed(this, 1000);
    }
}
