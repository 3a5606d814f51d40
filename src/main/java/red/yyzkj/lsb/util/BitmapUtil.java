/*
 * Downloads and decodes one image over HTTP with a blocking call.
 */
package red.yyzkj.lsb.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtil {

    /** The picture at url, or null; call it off the main thread. */
    public static Bitmap returnBitMap(String url) {
        try {
            // Any exception, such as a malformed URL or a timeout, returns null. decodeStream also
            // returns null for data it cannot decode, so callers need only one null check.
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            InputStream in = conn.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            conn.disconnect();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }
}
