/*
 * Shows the current network type, then probes the API, live and pay servers one after another on a
 * worker thread, adding one line per server to the result text. diagnose() runs on start and from
 * the start button. It returns early while an earlier probe thread is still alive. The button
 * stays disabled until the thread posts its final step.
 */
package qsbk.app.live.ui;

import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.NetworkMonitor;
import qsbk.app.live.R;

/**
 * Network check (feedback "@@ping"): the kind of network, then for the API, live and pay servers
 * whether they answer and how fast. Runs on opening and again on request.
 */
public class NetworkDiagnosisActivity extends BaseActivity {
    /**
     * Used for both connect and read, so a single probe can wait up to twice this before it fails.
     */
    private static final int TIMEOUT = 10000;

    private TextView tvResult;
    private TextView tvStart;
    private Thread mThread;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_network_diagnosis;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle(getString(R.string.network_diagnosis));
        tvResult = $(R.id.tv_result);
        tvStart = $(R.id.tv_start);
        tvStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                diagnose();
            }
        });
    }

    @Override
    protected void initData() {
        diagnose();
    }

    private void diagnose() {
        // Only one probe run at a time; a tap while the thread is alive does nothing.
        if (mThread != null && mThread.isAlive()) {
            return;
        }
        String type = NetworkMonitor.getInstance().getNetworkDetailType();
        tvResult.setText(getString(R.string.network_type, type != null ? type : getString(R.string.network_none)));
        // With no network there is nothing to probe, so only the type line shows and the button
        // stays enabled.
        if (type == null) {
            return;
        }
        tvStart.setEnabled(false);
        final String[] names = {"API", "Live", "Pay"};
        // The addresses are read once here, so changes made while the thread runs are not seen.
        final String[] domains = {ApiUrls.getApiDomain(), ApiUrls.getLiveDomain(), ApiUrls.getPayDomain()};
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < domains.length; i++) {
                    // Probes run in sequence; each result line goes to mHandler instead of being
                    // set on the view from this thread.
                    final String line = names[i] + " " + domains[i] + "\n    " + probe(domains[i]);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            tvResult.append("\n" + line);
                        }
                    });
                }
                // Posted after the last result line, so the button is enabled again only once
                // every line is queued.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        tvStart.setEnabled(true);
                    }
                });
            }
        }, "network-diagnosis");
        mThread.start();
    }

    /**
     * "HTTP <status>, <n> ms" when the server answers at all, else the error.
     */
    private String probe(String domain) {
        long start = SystemClock.elapsedRealtime();
        HttpURLConnection conn = null;
        try {
            // The request goes to the root path, and getResponseCode performs it, so any HTTP
            // status, 404 included, counts as an answer.
            conn = (HttpURLConnection) new URL(domain + "/").openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            int status = conn.getResponseCode();
            // The elapsed time covers connecting and reading the status line.
            return getString(R.string.network_probe_ok, status, SystemClock.elapsedRealtime() - start);
        } catch (IOException | RuntimeException e) {
            // Timeouts and connection errors arrive as IOException; runtime exceptions are caught
            // too, so one failing server does not stop the loop.
            return getString(R.string.network_probe_fail, e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
