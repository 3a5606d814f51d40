/*
 * Drives LoginActivity and related pages through Robolectric, with LsbServer answering the HTTP
 * calls. Small helpers build a fresh LoginActivity, read or fill its text fields, accept the
 * agreement dialog, and build whatever activity another one started. The tests check the agreement
 * dialog and its links, a successful password login and each refusal toast, and the WeChat
 * button's visibility and refusals. They also cover a WeChat auth answer reaching WXEntryActivity,
 * the forgotten-password page, and a web page opened without a URL.
 */
package red.yyzkj.lsb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import lsbserver.LsbServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import red.yyzkj.lsb.activity.*;
import red.yyzkj.lsb.user.UserUtil;
import red.yyzkj.lsb.util.SPUtils;
import red.yyzkj.lsb.wxapi.WXEntryActivity;

/** Agreement, password login, WeChat login, forgotten password, in-app page. */
public class LoginTest extends AppTestBase {
    /**
     * Page URLs asserted below are this string with the page path appended directly.
     */
    static final String URL = RuntimeEnvironment.getApplication().getString(R.string.server_url);

    /**
     * setup() drives the activity to resumed, so anything it shows on start, such as the dialog
     * agree() clicks, exists when this returns.
     */
    static LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, String name, String pwd) {
        ((TextView) a.findViewById(R.id.et_usename)).setText(name);
        ((TextView) a.findViewById(R.id.et_password)).setText(pwd);
    }

    /**
     * Clicks the positive button of the most recent dialog. waitFor(() -> true) never loops and
     * just idles the main looper once, so work the click posted has run.
     */
    static void agree() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    /**
     * waitForStarted waits for and consumes the start intent; building with it gives the new
     * activity the same extras the real launch carried.
     */
    static <T extends Activity> T open(Activity from, Class<T> cls) {
        return Robolectric.buildActivity(cls, waitForStarted(from, cls)).setup().get();
    }

    @Test
    public void agreementTicksBoxAndLinksOpenPages() {
        // Stores agreement version "2" before the screen opens; the second screen below then shows
        // no new dialog and starts already ticked.
        SPUtils.put(RuntimeEnvironment.getApplication(), "pd_xy_ver", "2");
        LoginActivity a = login();
        assertFalse(a.isCheckAgree());
        agree();
        assertTrue(a.isCheckAgree());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LoginActivity b = login();
        // The same latest dialog means the second screen did not show the agreement again.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(b.isCheckAgree());
        b.findViewById(R.id.tv_agreement).performClick();
        MyWebviewActivity page = open(b, MyWebviewActivity.class);
        assertEquals("用户协议", page.getSupportActionBar().getTitle().toString());
        assertEquals(URL + "agreement", shadowOf((WebView) page.findViewById(R.id.wv)).getLastLoadedUrl());
        b.findViewById(R.id.tv_privacy).performClick();
        // The privacy link is checked only through the url extra of its start intent, without
        // building the page.
        assertEquals(URL + "privacy", waitForStarted(b, MyWebviewActivity.class).getStringExtra("url"));
    }

    @Test
    public void passwordLoginSavesAccountAndOpensMain() {
        // The account is created directly on the server; its uid is later compared with the first
        // saved user.
        String uid = LsbServer.createAccount("13700000001", "secret1").get("uid");
        LoginActivity a = login();
        agree();
        type(a, "13700000001", "secret1");
        a.findViewById(R.id.btn_login).performClick();
        waitForStarted(a, MainActivity.class);
        assertEquals(uid, UserUtil.getFirstUser(a).getUid());
        // A new login screen refills the last user name but leaves the password empty.
        LoginActivity b = login();
        assertEquals("13700000001", text(b, R.id.et_usename));
        assertEquals("", text(b, R.id.et_password));
    }

    @Test
    public void passwordLoginRefusals() {
        LsbServer.createAccount("13700000002", "secret1");
        LoginActivity a = login();
        View btn = a.findViewById(R.id.btn_login);
        // Refusals come in order: empty fields before the agreement, and the agreement before the
        // server, since the wrong password is reported only after agreeing.
        btn.performClick();
        waitForToast("用户名或密码不能为空");
        type(a, "13700000002", "wrong1");
        btn.performClick();
        waitForToast("请先阅读并同意用户协议和隐私政策");
        agree();
        btn.performClick();
        waitForToast("用户名或密码错误");
    }

    @Test
    public void wechatButtonAndRefusals() {
        // With no stored pd_wxlogin_switch the WeChat button is hidden; storing "1" shows it.
        assertEquals(View.GONE, login().findViewById(R.id.btn_wxlogin).getVisibility());
        SPUtils.put(RuntimeEnvironment.getApplication(), "pd_wxlogin_switch", "1");
        LoginActivity a = login();
        View btn = a.findViewById(R.id.btn_wxlogin);
        assertEquals(View.VISIBLE, btn.getVisibility());
        btn.performClick();
        waitForToast("请先阅读并同意用户协议和隐私政策");
        agree();
        btn.performClick();
        // Robolectric has no WeChat app, so after agreeing the click ends in the not-installed
        // toast.
        waitForToast("请先安装微信客户端");
    }

    @Test
    public void wechatAnswerLogsIn() {
        // Builds the message WeChat would send: a SendAuth.Resp with a code, packed into a bundle
        // aimed at this package and sent through the SDK channel, whose started intent then
        // launches WXEntryActivity.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx13700000003";
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        assertTrue(MMessageActV2.send(RuntimeEnvironment.getApplication(), args));
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity wx = Robolectric.buildActivity(WXEntryActivity.class, i).setup().get();
        waitForStarted(wx, MainActivity.class);
        // The saved name ends with the code that was sent, showing the code went through the
        // server login into UserInfo.
        assertEquals("微信用户wx13700000003", UserUtil.getFirstUser(wx).getName());
    }

    @Test
    public void forgetPwdOpensPasswordPage() {
        // The forgotten-password link opens ForgerPwdActivity, whose WebView loads the forgetPwd
        // page.
        LoginActivity a = login();
        a.findViewById(R.id.tv_forget_pwd).performClick();
        Activity page = open(a, ForgerPwdActivity.class);
        assertEquals(URL + "forgetPwd", shadowOf((WebView) page.findViewById(R.id.wv)).getLastLoadedUrl());
    }

    @Test
    public void emptyUrlToastsAndCloses() {
        // The intent carries a title but no url extra; the page must toast and finish itself.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MyWebviewActivity.class).putExtra("title", "t");
        Activity page = Robolectric.buildActivity(MyWebviewActivity.class, i).setup().get();
        waitForToast("无效链接");
        assertTrue(page.isFinishing());
    }
}
