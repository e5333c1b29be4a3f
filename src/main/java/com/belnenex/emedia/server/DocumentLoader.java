package com.belnenex.emedia.server;

import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Prepares DocumentActivity's download: the document's file in external storage Upload/, named
 * after the last segment of the intent's data URL, and a FileDownloader reporting to the callback.
 */
class DocumentLoader {

    File file;

    void load(LoadCallback callback) {
        Uri uri = callback.activity.getIntent().getData();
        File dir = new File(Environment.getExternalStorageDirectory(), "Upload");
        dir.mkdirs();
        file = new File(dir, uri == null || uri.getLastPathSegment() == null ? "document" : uri.getLastPathSegment());
        callback.activity.downloader = new FileDownloader();
        callback.activity.downloader.setListener(callback);
    }
}
