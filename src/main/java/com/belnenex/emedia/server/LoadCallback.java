/*
 * Passes FileDownloader callbacks, which arrive on LoadTask's thread, to DocumentHandler by
 * posting messages. It also keeps the byte counters and the finish state that ProgressUpdateTask
 * and DocumentServerListener read.
 */
package com.belnenex.emedia.server;

import android.os.Message;

/**
 * Forwards FileDownloader's callbacks to DocumentActivity's handler with the name in obj, using
 * the codes DocumentHandler reads. Bytes come from the document's file as it grows.
 */
class LoadCallback implements DownloadListener {

    final DocumentActivity activity;

    LoadCallback(DocumentActivity activity) {
        this.activity = activity;
    }

    private void send(int what, int arg1, String name) {
        // what is the code, arg1 the percent and obj the file name or path.
        Message msg = activity.handler.obtainMessage(what, arg1, 0, name);
        activity.handler.sendMessage(msg);
    }

    @Override
    public void onStart(String fileName) {
        activity.downloadedBytes = 0;
        activity.totalBytes = 0;
        send(1, 0, fileName);
    }

    @Override
    public void onProgress(String fileName, int currentPercent) {
        // The byte count comes from the file's length on disk, not from the percent.
        activity.downloadedBytes = activity.loader.file.length();
        send(2, currentPercent, fileName);
    }

    @Override
    public void onError(String path, Exception e) {
        // "E" becomes the last field of the status lines; onCancel uses "SD" instead.
        activity.finishState = "E";
        send(4, 0, path);
    }

    @Override
    public void onSuccess(String fileName) {
        activity.downloadedBytes = activity.loader.file.length();
        // Total equals downloaded only on success, so a 4096-byte file gives 4096 for both.
        activity.totalBytes = activity.downloadedBytes;
        send(3, 100, fileName);
    }

    @Override
    public void onCancel(String fileName) {
        activity.finishState = "SD";
        send(6, 0, fileName);
    }
}
