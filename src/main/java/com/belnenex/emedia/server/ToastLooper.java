package com.belnenex.emedia.server;

import android.os.Handler;
import android.os.Looper;

/**
 * Ends a toast thread's looper once its toast has had its time. The toast shows and hides through that looper; the
 * wait also covers a toast queued behind one other long toast.
 */
class ToastLooper {
    static void quitAfterToast() {
        final Looper looper = Looper.myLooper();
        new Handler(looper).postDelayed(new Runnable() {
            @Override
            public void run() {
                looper.quit();
            }
        }, 7000);
    }
}
