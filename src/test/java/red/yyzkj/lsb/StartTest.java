package red.yyzkj.lsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import red.yyzkj.lsb.activity.LoginActivity;
import red.yyzkj.lsb.activity.MainActivity;
import red.yyzkj.lsb.activity.WelcomeActivity;
import red.yyzkj.lsb.application.BaseApplication;
import red.yyzkj.lsb.entidy.UserInfo;
import red.yyzkj.lsb.user.UserUtil;
import red.yyzkj.lsb.util.SPUtils;

/** Splash and routing, start-up. */
public class StartTest extends AppTestBase {

    @Test
    public void firstStartSavesPublicDataAndOpensLogin() {
        Application app = RuntimeEnvironment.getApplication();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitForStarted(welcome, LoginActivity.class);
        assertEquals("1", SPUtils.get(app, "pd_xy_ver", ""));
        assertEquals("1", SPUtils.get(app, "pd_wxlogin_switch", ""));
    }

    @Test
    public void savedAccountWithAgreementAutoLogsIn() {
        UserInfo user = loggedIn("13900000001");
        String oldSid = user.getSid();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitForStarted(welcome, MainActivity.class);
        assertNotEquals(oldSid, UserUtil.getFirstUser(welcome).getSid());
    }

    @Test
    public void agreementOfAnotherVersionOpensLogin() {
        loggedIn("13900000002");
        SPUtils.put(RuntimeEnvironment.getApplication(), "agreeXYShow1", false);
        SPUtils.put(RuntimeEnvironment.getApplication(), "agreeXYShow0", true);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitForStarted(welcome, LoginActivity.class);
    }

    @Test
    public void emptyReplyToastsAndTapRetries() throws Exception {
        stopServer();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitForToast("服务器异常,请点击重试");
        assertFalse(welcome.isFinishing());
        startServer();
        welcome.findViewById(R.id.wel).performClick();
        waitForStarted(welcome, LoginActivity.class);
    }

    @Test
    public void startUpReadsDeviceIdAndPushId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        BaseApplication.hasData = false;
        BaseApplication.initData();
        assertNotEquals("", BaseApplication.getJPushId());
        assertEquals("a1b2c3", BaseApplication.getImei());
    }
}
