/*
 * Broadcasts JPush intents to the app and checks what PushMessageReceiver and MainActivity do with
 * them. Helpers send a broadcast and idle the main looper, or build an opened-notification
 * broadcast whose extra is JSON carrying a page url. Custom messages toast only while main is
 * resumed. An opened notification loads into a running main; with no receiver registered it
 * launches WelcomeActivity and leaves the url for the next main to load once.
 */
package red.yyzkj.lsb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import red.yyzkj.lsb.activity.MainActivity;
import red.yyzkj.lsb.activity.WelcomeActivity;
import red.yyzkj.lsb.receiver.PushMessageReceiver;

/** Push through receiver.PushMessageReceiver. */
public class PushTest extends AppTestBase {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void push(String action, String key, String value) {
        app().sendBroadcast(new Intent(action).putExtra(key, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String opened(String page) {
        String u = app().getString(R.string.server_url) + page;
        // The JSON is built by concatenation, so page must contain no quotes or backslashes.
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, JPushInterface.EXTRA_EXTRA, "{\"url\":\"" + u + "\"}");
        return u;
    }

    static String loaded(MainActivity m) {
        return shadowOf((WebView) m.findViewById(R.id.wv)).getLastLoadedUrl();
    }

    @Test
    public void customMessageToastsOnlyWhileMainInFront() {
        ActivityController<MainActivity> c = main("13600000010");
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, "hi");
        waitForToast("message : hi\n");
        c.pause();
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, "bye");
        assertEquals("message : hi\n", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openedNotificationLoadsInRunningMain() {
        MainActivity m = main("13600000011").get();
        String u = opened("notice?id=1");
        waitFor(() -> u.equals(loaded(m)));
    }

    @Test
    public void openedNotificationStartsAppThenMainLoadsItOnce() {
        // With hasReceiver false the push launches WelcomeActivity instead of reaching a running
        // main.
        MainActivity.hasReceiver = false;
        String u = opened("notice?id=2");
        Intent launch = shadowOf(app()).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity m = main("13600000012").get();
        waitFor(() -> u.equals(loaded(m)));
        // Once main has loaded the url, the receiver's stored url is null, so it is not loaded a
        // second time.
        assertNull(PushMessageReceiver.getJpushUrl());
    }
}
