/*
 * Sends form posts and hands the reply to a callback on the main thread. doPostAsyn starts a new
 * thread for each call and runs doPost there. doPost URL-encodes the map into a body, posts it,
 * and reads the whole reply. Any exception or non-200 status becomes null, so callers must handle
 * a null result.
 */
package red.yyzkj.lsb.net;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import red.yyzkj.lsb.log.Logger;

/**
 * Posts a form (UTF-8) on a background thread; the callback runs on the main thread with the
 * reply body, or null on any failure.
 */
public class Http2Util {

    public interface CallBack {
        void onRequestComplete(String result);
    }

    /**
     * Bound to the main looper, so callbacks run on the main thread and may touch views.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void doPostAsyn(final String url, final Map<String, String> params, final CallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = doPost(url, params);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onRequestComplete(result);
                    }
                });
            }
        }).start();
    }

    private static String doPost(String url, Map<String, String> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            // Each key and value is encoded in UTF-8 and joined with = and &. A null value is sent
            // as an empty string, so {a=1, b=null} becomes "a=1&b=". Pairs follow the map's
            // iteration order.
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds to connect and fifteen between reads; a timeout throws, ends in the
            // catch and returns null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Any status other than 200, such as 201 or 404, yields null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Copies the reply in 4096-byte chunks until read returns -1. All bytes are then
            // decoded as UTF-8 at once, so a multi-byte character split across chunks stays
            // intact.
            while ((n = in.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            Logger.e("请求失败：" + url + " " + e);
            return null;
        } finally {
            // Runs on every path, including the early null return and the catch.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
