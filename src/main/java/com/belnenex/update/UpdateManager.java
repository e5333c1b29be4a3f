/*
 * Drives the in-app update flow for one package. checkInBackground runs hasNewVersion on a worker
 * thread, which fetches the update XML and parses it into info. If the server version is newer,
 * the handler shows an offer dialog; its confirm button opens a progress dialog and starts
 * DownloadThread, and the end-of-download message triggers installApk. The fields without access
 * modifiers are shared state that these helper classes read and write across threads.
 */
package com.belnenex.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.belnenex.emedia.server.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class UpdateManager {
    private Context context;
    Dialog progressDialog;
    ProgressBar progressBar;
    /**
     * Set by the progress dialog's cancel button and polled by the download loop.
     */
    boolean cancelled;
    int progress;
    /**
     * Set by DownloadThread before writing; installApk resolves the package file against it.
     */
    String downloadDir;
    private String url;
    private String appPackage;
    /**
     * Parsed update description from the server; its name and url keys feed the download and
     * install steps.
     */
    HashMap info;
    Handler handler;
    
    public UpdateManager(final Context context, final String url, final String appPackage) {
        this.cancelled = false;
        // A Handler built this way binds to the looper of the constructing thread, so the dialogs
        // it shows run on that thread.
        this.handler = new UpdateHandler(this);
        this.context = context;
        this.url = url;
        this.appPackage = appPackage;
    }
    
    private int getInstalledVersion(final Context context) {
        // Stays 0 when the package is not installed, so any positive server version counts as
        // newer.
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(this.appPackage, 0).versionCode;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return versionCode;
    }
    
     final void showUpdateDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(this.context.getString(R.string.soft_update_title) + " " + this.info.get("versionName"));
        builder.setMessage((CharSequence)this.info.get("detail"));
        builder.setPositiveButton(R.string.soft_update_updatebtn, new UpdateConfirmListener(this));
        builder.setNegativeButton(R.string.soft_update_later, new LaterClickListener(this));
        final Dialog dialog = builder.create();
        // Touching outside the dialog does not dismiss it, so the user must pick update or later.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    
     final void showProgressDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(R.string.soft_updating);
        final View view = LayoutInflater.from(this.context).inflate(R.layout.softupdate_progress, null);
        this.progressBar = (ProgressBar)view.findViewById(R.id.update_progress);
        builder.setView(view);
        builder.setNegativeButton(R.string.soft_update_cancel, new CancelClickListener(this));
        (this.progressDialog = builder.create()).setCanceledOnTouchOutside(false);
        this.progressDialog.show();
        // The download starts only after the dialog and bar exist, since its progress messages
        // update that bar.
        this.startDownload();
    }
    
    private void startDownload() {
        new DownloadThread(this).start();
    }
    
     final void installApk() {
        final File file = new File(this.downloadDir, (String)this.info.get("name"));
        // Only opens a file that resolves inside the download folder and exists; otherwise nothing
        // happens.
        if (isInsideDownloadDir(file) && file.exists()) {
            final Intent intent = new Intent("android.intent.action.VIEW");
            // A file URI with the package-archive MIME type lets the system installer handle the
            // VIEW intent.
            intent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
            this.context.startActivity(intent);
        }
    }
    
    private boolean isInsideDownloadDir(final File file) {
        try {
            final String base = new File(this.downloadDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        }
        catch (IOException ex) {
            return false;
        }
    }
    
    public void checkInBackground() {
        new Thread(new UpdateCheckTask(this)).start();
    }
    
    public boolean hasNewVersion() {
        final int installedVersion = this.getInstalledVersion(this.context);
        InputStream openStream;
        try {
            final HttpURLConnection httpURLConnection = (HttpURLConnection)new URL(this.url).openConnection();
            httpURLConnection.connect();
            openStream = httpURLConnection.getInputStream();
        }
        catch (IOException ex) {
            openStream = null;
            try {
                openStream.close();
            }
            catch (Exception ex2) {}
            return false;
        }
        final UpdateInfoParser updateInfoParser = new UpdateInfoParser();
        try {
            this.info = updateInfoParser.parse(openStream);
            openStream.close();
        }
        catch (Exception ex3) {
            try {
                openStream.close();
            }
            catch (Exception ex4) {}
            return false;
        }
        if (this.info != null) {
            try {
                // For example, server version 12 against installed version 11 returns true; a
                // missing or non-numeric version returns false.
                if (Integer.valueOf((String)this.info.get("version")) > installedVersion) {
                    return true;
                }
            }
            catch (Exception ex5) {
                return false;
            }
        }
        return false;
    }
}
