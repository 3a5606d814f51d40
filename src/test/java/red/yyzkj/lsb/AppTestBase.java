package red.yyzkj.lsb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import lsbserver.LsbServer;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import red.yyzkj.lsb.activity.MainActivity;
import red.yyzkj.lsb.entidy.UserInfo;
import red.yyzkj.lsb.util.SPUtils;

/** Runs the app in Robolectric against the stand-in server, on the port that server_url names. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static HttpServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = LsbServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort());
        }
        LsbServer.wxloginSwitch = "1";
        LsbServer.versionCode = 2;
    }

    /** FileProvider keeps its roots in a static cache, but each test has its own storage dirs. */
    @Before
    public void clearFileProviderCache() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Stops the stand-in server; the next startServer starts it again. */
    protected static void stopServer() {
        server.stop(0);
        server = null;
    }

    /** Runs the main looper until cond holds (replies arrive on other threads). */
    protected static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The next activity that activity started, waiting for it. */
    protected static Intent waitForStarted(Activity activity, Class<?> cls) {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(activity).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                started[0] = i;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** An account on the server, saved in the app as after a login, with the agreement accepted. */
    protected static UserInfo loggedIn(String mobile) {
        Map<String, String> account = LsbServer.createAccount(mobile, "secret1");
        UserInfo user = new UserInfo();
        user.setUid(account.get("uid"));
        user.setSid(account.get("sid"));
        user.setName(account.get("name"));
        user.setAppLoginKey(account.get("appLoginKey"));
        UserInfo.saveUserInfo(RuntimeEnvironment.getApplication(), user);
        SPUtils.put(RuntimeEnvironment.getApplication(), "pd_xy_ver", "1");
        SPUtils.put(RuntimeEnvironment.getApplication(), "agreeXYShow1", true);
        return user;
    }

    /** MainActivity set up after loggedIn(mobile), the server offering no update. */
    protected static ActivityController<MainActivity> main(String mobile) {
        loggedIn(mobile);
        LsbServer.versionCode = 1;
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The URL the main WebView last loaded, after running the main looper. */
    protected static String url() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(MainActivity.webView).getLastLoadedUrl();
    }
}
