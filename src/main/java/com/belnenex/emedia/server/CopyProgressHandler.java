/*
 * Turns the numbered copy events posted by CopyProgressListener and CopyTask into UI updates on
 * CopyRateActivity. 1 starts a file, 2 moves the progress bar, 3 marks completion, 4 reports a
 * failure, and 5 and 6 show storage toasts. Cases 1, 2 and 4 also write progress, lastPath or
 * finishFlag, which CopyProgressCommand reads back for status replies.
 */
package com.belnenex.emedia.server;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;

class CopyProgressHandler extends Handler{

    final CopyRateActivity activity;

    CopyProgressHandler(CopyRateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                activity.progress = 0;
                // msg.obj is the output path given to onStart, so lastPath now holds that path
                // rather than the bare file name CopyTask stored.
                activity.lastPath = (String) msg.obj;
                activity.progressBar.setMax(100);
                activity.textView.setText(
                        activity.getString(R.string.copying) + " "
                                + msg.obj);
                break;
            case 2:
                // arg1 is treated as a percentage, since case 1 set the maximum to 100 and the
                // same number is shown with a % sign.
                activity.progressBar.setProgress(msg.arg1);
                activity.progress = msg.arg1;
                activity.progressText.setText(msg.arg1 + "%");
                break;
            case 3:
                activity.textView.setText(
                        activity.getString(R.string.copying)
                                + msg.obj);
                activity.progressText.setText("100%");
                activity.progressBar.setProgress(100);
                break;
            case 4:
                activity.textView.setText(
                        activity.getString(R.string.copying)
                                + msg.obj
                                + activity.getString(R.string.error));
                // The partial output file is deleted, and finishFlag set to E, only when that file
                // exists; the error toast below is shown either way.
                if (new File((String) msg.obj).exists()) {
                    new File((String) msg.obj).delete();
                    activity.finishFlag = "E";
                }
                Toast.makeText(
                        activity,
                        msg.obj + activity
                                .getString(R.string.error),
                        Toast.LENGTH_LONG).show();
                break;
            case 5:
                Toast.makeText(
                        activity,
                        activity.getString(R.string.save_in)
                                + Environment.getExternalStorageDirectory()
                                .getAbsolutePath() + "/Upload",
                        Toast.LENGTH_LONG).show();
                break;
            case 6:
                Toast.makeText(
                        activity,
                        Environment.getExternalStorageDirectory()
                                .getAbsolutePath()
                                + activity
                                .getString(R.string.sd_tip),
                        Toast.LENGTH_LONG).show();
                break;
        }
        super.handleMessage(msg);
    }
}
