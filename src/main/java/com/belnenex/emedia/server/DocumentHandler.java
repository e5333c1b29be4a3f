/*
 * Turns download events posted by LoadCallback and LoadTask into screen updates: the progress bar,
 * the percent and byte labels, and toasts for failures and the save location. It also stores
 * progressValue and statusText on the activity, and DocumentServerListener reads both back when
 * the server asks for status.
 */
package com.belnenex.emedia.server;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * Shows DocumentActivity's download on the UI thread. 1 is start, 2 progress (percent in arg1),
 * 3 success, 4 error, 6 no space, 8 saved location; codes come from LoadCallback and LoadTask.
 */
class DocumentHandler extends Handler {

    final DocumentActivity activity;

    DocumentHandler(DocumentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // Reset here so that a status poll right after a new start reports 0 percent.
                activity.progressValue = 0;
                activity.statusText = (String) msg.obj;
                // The bar is scaled to 100 because arg1 carries a percent, not a byte count.
                activity.progressBar.setMax(100);
                activity.textView.setText(activity.getString(R.string.loading) + " " + msg.obj);
                break;
            case 2:
            case 3:
                activity.progressValue = msg.arg1;
                activity.progressBar.setProgress(msg.arg1);
                activity.progressText.setText(msg.arg1 + "%");
                // Only success shows a final size. onSuccess sets totalBytes before it sends code
                // 3, so a 4096-byte file shows "4096B".
                if (msg.what == 3) {
                    activity.loadingText.setText(activity.totalBytes + "B");
                }
                break;
            case 4:
                // obj holds the path given to onError, and it is placed before the error text.
                Toast.makeText(activity, msg.obj + activity.getString(R.string.error),
                        Toast.LENGTH_LONG).show();
                break;
            case 6:
                // No file name is shown here, only the external storage root followed by the
                // sd_tip text.
                Toast.makeText(activity, Environment.getExternalStorageDirectory().getAbsolutePath()
                        + activity.getString(R.string.sd_tip), Toast.LENGTH_LONG).show();
                break;
            case 8:
                Toast.makeText(activity, activity.getString(R.string.save_in)
                        + Environment.getExternalStorageDirectory().getAbsolutePath() + "/Upload",
                        Toast.LENGTH_LONG).show();
                break;
        }
        // Codes not handled above, such as 5 or 7, reach only the base handler.
        super.handleMessage(msg);
    }
}
