/*
 * Adapts DownloadListener callbacks into Messages for the activity's handler, so the UI work runs
 * on the handler's thread. onStart posts 1, onProgress posts 2 with the percentage in arg1,
 * onSuccess posts 3, onError posts 4 and onCancel posts 6, each with the output path in obj.
 */
package com.belnenex.emedia.server;

import android.os.Message;

class CopyProgressListener implements DownloadListener{

    final CopyRateActivity activity;

    CopyProgressListener(CopyRateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart(String outputPath) {
        Message msg = new Message();
        msg.what = 1;
        msg.obj = outputPath;
        activity.handler.sendMessage(msg);
    }

    @Override
    public void onProgress(String outputPath, int progress) {
        Message msg = new Message();
        msg.what = 2;
        msg.arg1 = progress;
        msg.obj = outputPath;
        activity.handler.sendMessage(msg);
    }

    @Override
    public void onError(String outputPath, Exception e) {
        Message msg = new Message();
        msg.what = 4;
        msg.obj = outputPath;
        activity.handler.sendMessage(msg);
    }

    @Override
    public void onSuccess(String outputPath) {
        Message msg = new Message();
        msg.what = 3;
        msg.obj = outputPath;
        activity.handler.sendMessage(msg);
    }

    @Override
    public void onCancel(String outputPath) {
        // finishFlag is set here, before posting, because the handler's case 6 only shows a toast
        // and leaves the flag unchanged.
        activity.finishFlag = "SD";
        Message msg = new Message();
        msg.what = 6;
        msg.obj = outputPath;
        activity.handler.sendMessage(msg);
    }

}
