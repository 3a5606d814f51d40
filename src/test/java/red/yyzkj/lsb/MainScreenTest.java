/*
 * Robolectric tests of MainActivity's WebView shell. Each test saves an account with loggedIn and
 * opens the main screen until the home page with that uid and sid has loaded. The fields hold the
 * current activity, its WebView and that view's shadow, plus the home URL; open() sets them and
 * the helpers share them. Helpers tap bottom-bar buttons, feed links straight to the
 * WebViewClient, send the back key and fake a long press on an image. The tests cover navigation,
 * account switching, payment links, relogin, saving pictures and the file chooser.
 */
package red.yyzkj.lsb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.*;
import android.widget.ListView;

import java.util.stream.Collectors;

import lsbserver.LsbServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import red.yyzkj.lsb.activity.*;
import red.yyzkj.lsb.entidy.UserInfo;
import red.yyzkj.lsb.user.UserUtil;
import red.yyzkj.lsb.util.SPUtils;

/** Main screen, page links, long-press picture, file upload. */
public class MainScreenTest extends AppTestBase {
    MainActivity main;
    WebView wv;
    ShadowWebView sw;
    String home;

    static String url(String page) {
        return RuntimeEnvironment.getApplication().getString(R.string.server_url) + page;
    }

    /**
     * versionCode 1 keeps the update check from offering anything. The home page may load after a
     * network round trip, hence the wait on the last loaded URL.
     */
    void open(UserInfo u) {
        LsbServer.versionCode = 1;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        wv = main.findViewById(R.id.wv);
        sw = shadowOf(wv);
        home = url("lmscindex?uid=" + u.getUid() + "&sid=" + u.getSid());
        waitFor(() -> home.equals(sw.getLastLoadedUrl()));
    }

    void tap(int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls shouldOverrideUrlLoading directly; true means the app handled the link itself instead
     * of letting the WebView load it.
     */
    boolean link(String u) {
        return sw.getWebViewClient().shouldOverrideUrlLoading(wv, u);
    }

    /**
     * Joins every captured log message so tests can search for text the app or the SDK logged.
     */
    static String logs() {
        return ShadowLog.getLogs().stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    /**
     * Calls onKeyDown directly instead of dispatching the event through the view tree.
     */
    void backKey() {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Sets the hit test result the long-click listener reads, then fires the listener as a long
     * press on that image would.
     */
    void press(String pic) {
        sw.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, pic));
        sw.getOnLongClickListener().onLongClick(wv);
    }

    @Test
    public void homePageBottomBarAndBackKey() {
        open(loggedIn("13600000001"));
        assertTrue(wv.getSettings().getUserAgentString().contains("lsbapp"));
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, wv.getSettings().getMixedContentMode());
        // The account item at index 3 is hidden with one saved account; the next test shows it
        // with two.
        assertFalse(main.getBottomNavigationView().getMenu().getItem(3).isVisible());
        tap(R.id.navigation_back);
        waitForToast("不能再后退了");
        tap(R.id.navigation_go);
        waitForToast("不能再前进了");
        String p2 = url("p2"), p3 = url("p3");
        // History is built by hand as p2, home, p3 with p3 current, so back goes to home and
        // forward returns to p3.
        sw.pushEntryToHistory(p2);
        sw.pushEntryToHistory(home);
        sw.pushEntryToHistory(p3);
        tap(R.id.navigation_back);
        assertEquals(home, wv.getUrl());
        tap(R.id.navigation_go);
        assertEquals(p3, wv.getUrl());
        backKey();
        assertEquals(home, wv.getUrl());
        assertFalse(shadowOf(main).isTaskMovedToBack());
        // With home current this back key leaves the URL unchanged and moves the task to the
        // background, although p2 is still behind it in history.
        backKey();
        assertEquals(home, wv.getUrl());
        assertTrue(shadowOf(main).isTaskMovedToBack());
        tap(R.id.navigation_refresh);
        assertEquals(1, sw.getReloadInvocations());
        // A plain page link is loaded by the app into the WebView and reported as handled.
        assertTrue(link(p2));
        assertEquals(p2, sw.getLastLoadedUrl());
        // Home reloads the uid/sid home page asynchronously, hence the wait.
        tap(R.id.navigation_home);
        waitFor(() -> home.equals(sw.getLastLoadedUrl()));
    }

    @Test
    public void switchAccountWithTwoAccounts() {
        loggedIn("13600000002");
        open(loggedIn("13600000003"));
        // With two saved accounts the account item shows, and its dialog lists both.
        assertTrue(main.getBottomNavigationView().getMenu().getItem(3).isVisible());
        tap(R.id.navigation_account);
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("请点击切换账号", d.getTitle());
        assertEquals(2, ((ListView) d.getView()).getCount());
    }

    @Test
    public void alipayAndPayLinks() {
        UserInfo u = loggedIn("13600000004");
        open(u);
        // An alipays link goes out in a browsable intent that carries the same data.
        assertTrue(link("alipays://platformapi/startApp?appId=1"));
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals("alipays://platformapi/startApp?appId=1", i.getDataString());
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
        // With the account's own sid the app logs a pay request containing sendReq; with a wrong
        // sid it toasts that the login expired.
        String order = url("gotoAppOrder?uid=" + u.getUid() + "&orderNo=7&sid=");
        assertTrue(link(order + u.getSid()));
        waitFor(() -> logs().contains("gh_lsbpay0001") && logs().contains("sendReq"));
        link(order + "x");
        waitForToast("登录已失效,请重新登录");
    }

    @Test
    public void loginIndexRelogsInElseOpensLogin() {
        UserInfo u = loggedIn("13600000005");
        String old = u.getSid();
        open(u);
        // While logged in, loginIndex fetches a new sid and reloads home with it in place of the
        // old one; the stored user holds the same new sid.
        assertTrue(link(url("loginIndex")));
        waitFor(() -> !sw.getLastLoadedUrl().contains(old));
        String sid = UserUtil.getUser(main, u.getUid()).getSid();
        assertEquals(home.replace(old, sid), sw.getLastLoadedUrl());
        // Once the WebView shows a home URL with other uid and sid values, loginIndex opens the
        // login screen instead of relogging.
        wv.loadUrl(url("lmscindex?uid=1&sid=2"));
        link(url("loginIndex"));
        waitForStarted(main, LoginActivity.class);
    }

    @Test
    public void longPressImageSavesToAlbum() {
        open(loggedIn("13600000006"));
        // A long press on a userimg head picture opens no dialog.
        press(url("userimg/uidhead_1.png"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        press(url("a.png"));
        // Other pictures get two items with the WeChat switch off and four once pd_wxlogin_switch
        // is "1".
        assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        SPUtils.put(main, "pd_wxlogin_switch", "1");
        press(url("a.png"));
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new String[] {"保存到相册", "分享给朋友", "分享到朋友圈", "取消"}, d.getItems());
        // Saving downloads the picture and inserts it into the external images MediaStore table.
        d.clickOnItem(0);
        waitForToast("已保存到相册");
        ShadowContentResolver r = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, r.getInsertStatements().get(0).getUri());
        // With the server stopped the download fails and the failure toast shows; startServer in
        // the next test starts the server again.
        stopServer();
        press(url("b.png"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitForToast("图片下载失败");
    }

    @Test
    public void fileChooserHandsBackPickedCameraOrNull() {
        open(loggedIn("13600000007"));
        // A one-element array lets the lambda callback record the last value handed back.
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> cb = v -> got[0] = v;
        WebChromeClient c = sw.getWebChromeClient();
        ShadowActivity a = shadowOf(main);
        Uri pic = Uri.parse("content://media/external/images/media/5");
        assertTrue(c.onShowFileChooser(wv, cb, null));
        Intent chooser = a.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A result with data hands back exactly the picked Uri.
        a.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(pic));
        assertArrayEquals(new Uri[] {pic}, got[0]);
        c.onShowFileChooser(wv, cb, null);
        chooser = a.getNextStartedActivityForResult().intent;
        // The chooser's first initial intent is the camera one, writing to a content Uri; an OK
        // result without data hands back that output Uri.
        Intent cam = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("content", cam.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getScheme());
        a.receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT)}, got[0]);
        c.onShowFileChooser(wv, cb, null);
        // A cancelled chooser hands back null, overwriting the earlier value.
        a.receiveResult(a.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }
}
