/*
 * Shows short toasts from any thread by posting them to a main-looper handler.
 */
package red.yyzkj.lsb.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import red.yyzkj.lsb.application.BaseApplication;

/** Toasts from any thread. */
public class ToastUtil {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void showToast(String msg) {
        // Uses the application instance as the context, so callers need no activity.
        showToast(BaseApplication.baseApplication, msg);
    }

    public static void showToast(final Context context, final String msg) {
        // The application context is used, so a pending toast holds no activity and still shows
        // after that activity closes.
        final Context appContext = context.getApplicationContext();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
