/*
 * Stand-in for com.ansen.http's HTTPCaller (no registry here serves it): downloads a file on a
 * background thread and reports the progress to the listener on the main thread.
 */
package com.ansen.http.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ansen.http.entity.HttpConfig;

import io.github.lizhangqu.coreprogress.ProgressUIListener;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HTTPCaller {
    private static final HTTPCaller instance = new HTTPCaller();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private HttpConfig config = new HttpConfig();

    public static HTTPCaller getInstance() {
        return instance;
    }

    public void setHttpConfig(HttpConfig config) {
        this.config = config;
    }

    public void downloadFile(final String url, final String saveFilePath, final Map<String, String> headers,
                             final ProgressUIListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    if (config.isAgent()) {
                        conn.setRequestProperty("User-Agent", System.getProperty("http.agent", "Android"));
                    }
                    if (headers != null) {
                        for (Map.Entry<String, String> h : headers.entrySet()) {
                            conn.setRequestProperty(h.getKey(), h.getValue());
                        }
                    }
                    final long total = conn.getContentLengthLong();
                    handler.post(() -> listener.onUIProgressStart(total));
                    long start = System.currentTimeMillis();
                    long done = 0;
                    byte[] buf = new byte[8192];
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(saveFilePath)) {
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            done += n;
                            final long numBytes = done;
                            final float speed = numBytes * 1000f / Math.max(1, System.currentTimeMillis() - start);
                            handler.post(() -> listener.onUIProgressChanged(numBytes, total,
                                    total > 0 ? (float) numBytes / total : 0, speed));
                        }
                    }
                    conn.disconnect();
                    handler.post(listener::onUIProgressFinish);
                } catch (Exception e) {
                    if (config.isDebug()) {
                        Log.e(config.getTagName(), "download failed: " + url, e);
                    }
                }
            }
        }).start();
    }
}
