/*
 * Downloads the update package named in the manager's parsed info on a background thread, streams
 * the body into a download folder on external storage, and reports through the manager's handler.
 * Message 1 follows every read so the progress bar can refresh. Message 2 marks the end of the
 * stream and triggers installation. A set cancelled flag ends the loop without sending message 2.
 * The manager's downloadDir is set here, so installApk needs this thread to have run first.
 */
package com.belnenex.update;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class DownloadThread extends Thread {
     final UpdateManager manager;
     
     DownloadThread(final UpdateManager manager) {
        this.manager = manager;
    }
    
    @Override
	public void run() {
        InputStream input = null;
        FileOutputStream fileOutputStream = null;
        try {
            final String externalStorageState = Environment.getExternalStorageState();
            // Only runs when external storage reports the mounted state; otherwise nothing is
            // downloaded and only the dialog is dismissed.
            if (externalStorageState.equals("mounted")) {
                final String downloadDir = Environment.getExternalStorageDirectory() + "/";
                this.manager.downloadDir = downloadDir + "download";
                int total = 0;
                final HttpURLConnection connection = (HttpURLConnection)new URL((String)this.manager.info.get("url")).openConnection();
                connection.connect();
                int contentLength = connection.getContentLength();
                input = connection.getInputStream();
                final File file = new File(this.manager.downloadDir);
                if (!file.exists()) {
                    file.mkdir();
                }
                final File apkFile = new File(this.manager.downloadDir, (String)this.manager.info.get("name"));
                // Rejects a server-supplied name such as ../x.apk that would resolve outside the
                // download folder.
                if (!isInside(file, apkFile)) {
                    throw new IOException("Invalid file name: " + this.manager.info.get("name"));
                }
                fileOutputStream = new FileOutputStream(apkFile);
                final byte[] buffer = new byte[1024];
                int read;
                do {
                    read = input.read(buffer);
                    total += read;
                    // Percentage of bytes received, e.g. 512000 of 1024000 gives 50.
                    this.manager.progress = (int)(total / (float)contentLength * 100.0f);
                    this.manager.handler.sendEmptyMessage(1);
                    if (read <= 0) {
                        this.manager.handler.sendEmptyMessage(2);
                        break;
                    }
                    fileOutputStream.write(buffer, 0, read);
                } while (!this.manager.cancelled);
            }
        }
        catch (MalformedURLException ex) {
            ex.printStackTrace();
        }
        catch (IOException ex2) {
            ex2.printStackTrace();
        }
        finally {
            try {
                fileOutputStream.close();
            }
            catch (Exception ex3) {}
            try {
                input.close();
            }
            catch (Exception ex4) {}
        }
        this.manager.progressDialog.dismiss();
    }

    private static boolean isInside(final File dir, final File child) throws IOException {
        // The trailing separator keeps a sibling folder like download2 from passing the prefix
        // test.
        final String base = dir.getCanonicalPath() + File.separator;
        return child.getCanonicalPath().startsWith(base);
    }
}
