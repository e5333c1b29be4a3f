/*
 * Hosts a document-loading progress screen. onCreate finds the views, starts a DocumentLoader with
 * a LoadCallback, then reads the "needLoad" extra (default true): it either runs LoadTask on a new
 * thread or sends message 8 to the handler and finishes. onResume binds to CifsServer and posts
 * updateTask; onPause unbinds it and removes that task. The helper objects all receive this
 * activity, so they can reach its package-visible fields such as handler, progressValue and the
 * byte counters.
 */
package com.belnenex.emedia.server;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DocumentActivity extends Activity {

    TextView textView;

    ProgressBar progressBar;

    TextView progressText;

    TextView loadingText;

    int progressValue = 0;

    String statusText;

    public Handler handler;

    FileDownloader downloader;

    long downloadedBytes = 0;

    long totalBytes = 0;

    DocumentLoader loader;

    String finishState;

    /**
     * Kept in a field so the same connection object can be unbound in onPause.
     */
    private ServiceConnection serviceConnection = new DocumentServiceConnection(this);
    ServerListener serverListener = new DocumentServerListener(this);

    private void loadDocument() {
        loader.load(new LoadCallback(this));
    }

    /**
     * Picks the unit from the 1024 thresholds and adds more decimals for larger units; for
     * example, 1536 gives "1.5KB/S". String.format uses the default locale, so the decimal mark
     * can vary.
     */
    static String formatSpeed(long speed) {
        StringBuilder sb = new StringBuilder();
        if (speed < 1024) {
            sb.append(String.valueOf(speed));
            sb.append("B/S");
        } else if (speed < 1024 * 1024) {
            sb.append(String.format("%.1f", speed / 1024.));
            sb.append("KB/S");
        } else if (speed < 1024 * 1024 * 1024) {
            sb.append(String.format("%.2f", speed / (1024. * 1024)));
            sb.append("MB/S");
        } else if (speed < 1024l * 1024l * 1024l * 1024) {
            sb.append(String.format("%.3f", speed / (1024. * 1024 * 1024)));
            sb.append("GB/S");
        } else {
            sb.append(String.format("%.4f", speed / (1024. * 1024 * 1024 * 1024)));
            sb.append("TB/S");
        }
        return sb.toString();
    }

    @Override
    public void finish() {
        // Moves finishState from "F" (set in onCreate) to "T" the first time finish runs.
        if (finishState == "F") {
            finishState = "T";
        }

        progressValue = 0;
        statusText = "";
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.finishState = "F";
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.doc);

        textView = (TextView) findViewById(R.id.textview);
        progressText = (TextView) findViewById(R.id.textpro);
        loadingText = (TextView) findViewById(R.id.loadingText);
        progressBar = (ProgressBar) findViewById(R.id.progress);

        loader = new DocumentLoader();
        loadDocument();

        if (getIntent() != null) {
            if (getIntent().getBooleanExtra("needLoad", true)) {
                new Thread(new LoadTask(this)).start();
            } else {
                handler.sendEmptyMessage(8);
                finish();
            }
        }

    }

    @Override
    protected void onPause() {
        try {
            // unbindService throws if the service is not bound, and that exception is ignored
            // here.
            unbindService(serviceConnection);
        } catch (Exception ex) {

        }

        handler.removeCallbacks(updateTask);
        super.onPause();
    }

    @Override
    protected void onResume() {
        Intent serviceIntent = new Intent(this, CifsServer.class);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Removing the task first leaves at most one pending copy after the post.
        handler.removeCallbacks(updateTask);
        handler.post(updateTask);
        super.onResume();
    }

    Runnable updateTask = new ProgressUpdateTask(this);

    {
        // The instance initializer runs during construction, so handler is set before onCreate and
        // onResume use it.
        handler = new DocumentHandler(this);
    }
}
