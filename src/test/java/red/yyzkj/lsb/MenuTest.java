/*
 * Robolectric tests of MainActivity's side list menu, its popup more-menu, the update download and
 * the notification listener service. Helpers click a row of list lv and return the latest dialog,
 * press dialog buttons, paste a link into the add-account dialog, click a view inside a row of the
 * accounts dialog, and read a server path over plain HTTP. After each click a helper idles the
 * main looper once with waitFor(() -> true), so posted dialog and toast work has run before the
 * test checks it.
 */
package red.yyzkj.lsb;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import lsbserver.LsbServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import red.yyzkj.lsb.activity.AboutUsActivity;
import red.yyzkj.lsb.activity.LoginActivity;
import red.yyzkj.lsb.activity.MainActivity;
import red.yyzkj.lsb.entidy.UserInfo;
import red.yyzkj.lsb.net.CheckVersionTask;
import red.yyzkj.lsb.service.NoticeListener;
import red.yyzkj.lsb.user.UserUtil;
import red.yyzkj.lsb.util.SPUtils;

/** Accounts menu, update, resident notification, more menu. */
public class MenuTest extends AppTestBase {

    /**
     * As the tests use the rows: 0 lists accounts, 1 asks for an account link, 2 confirms
     * switching to the other account (or going to login when none are left), 3 checks for an
     * update, 4 opens notice settings, 5 returns to login, 6 exits and 7 deletes the account.
     */
    private static AlertDialog row(MainActivity m, int i) {
        ((ListView) m.findViewById(R.id.lv)).performItemClick(null, i, i);
        waitFor(() -> true);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        waitFor(() -> true);
    }

    /**
     * Fills the add dialog with a copied home link, from whose query the app takes uid and sid.
     */
    private static void add(MainActivity m, String link) {
        AlertDialog d = row(m, 1);
        ((EditText) shadowOf(d).getView()).setText(link);
        click(d, BUTTON_POSITIVE);
    }

    /**
     * Builds row i through the accounts dialog's adapter and clicks the child view with the given
     * id inside it.
     */
    private static void uidRow(MainActivity m, int i, int id) {
        ListView lv = (ListView) shadowOf(row(m, 0)).getView();
        lv.getAdapter().getView(i, null, lv).findViewById(id).performClick();
        waitFor(() -> true);
    }

    /**
     * Reads a server path with a plain URL stream, outside the app, to see what the server now
     * answers.
     */
    private static String get(String path) {
        try {
            return new String(new URL(RuntimeEnvironment.getApplication().getString(R.string.server_url) + path).openStream().readAllBytes());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void addSwitchRemoveAndLogOutAccounts() {
        MainActivity m = main("13500000001").get();
        String a = "lmscindex?uid=" + MainActivity.userInfo.getUid() + "&";
        Map<String, String> acc = LsbServer.createAccount("13500000002", "secret1");
        String b = "lmscindex?uid=" + acc.get("uid") + "&";
        // Adding by link switches to the new account and stores it. The same link again is refused
        // as a duplicate, and a link without sid is refused as unsupported.
        add(m, "http://h/" + b + "sid=" + acc.get("sid"));
        waitForToast("添加成功");
        assertTrue(url().contains(b));
        assertEquals(2, UserUtil.getUserCount(m));
        add(m, "http://h/" + b + "sid=" + acc.get("sid"));
        waitForToast("此账号已添加，请勿重复添加");
        add(m, "http://h/" + b);
        waitForToast("不支持的链接,请复制主页链接");
        // Tapping the first account's name loads that account's home page.
        uidRow(m, 0, R.id.tv_uid_name);
        waitFor(() -> url().contains(a));
        // Confirming row 2 switches to the other account; home keeps it, and the saved userInfo
        // entry holds its uid.
        click(row(m, 2), BUTTON_POSITIVE);
        assertTrue(url().contains(b));
        m.findViewById(R.id.navigation_home).performClick();
        assertTrue(url().contains(b));
        assertEquals(acc.get("uid"), ((UserInfo) SPUtils.getSerializableEntity(m, "userInfo")).getUid());
        uidRow(m, 0, R.id.iv_uid_delete);
        click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
        waitForToast("移除成功");
        assertEquals(0, UserUtil.getUserCount(m));
        // With no accounts left, confirming row 2 leads to the login screen.
        click(row(m, 2), BUTTON_POSITIVE);
        waitForStarted(m, LoginActivity.class);
    }

    @Test
    public void backToLoginExitAndDeleteAccount() {
        MainActivity m = main("13500000003").get();
        // Row 5 starts LoginActivity and finishes main; row 6 only finishes it.
        row(m, 5);
        waitForStarted(m, LoginActivity.class);
        assertTrue(m.isFinishing());
        m = Robolectric.buildActivity(MainActivity.class).setup().get();
        row(m, 6);
        assertTrue(m.isFinishing());
        m = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserInfo u = MainActivity.userInfo;
        String q = "uid=" + u.getUid() + "&sid=" + u.getSid();
        // Confirming row 7 finishes main and clears saved accounts. The server then answers 403 to
        // payment and auto-login with the old keys; the first check waits because the deletion
        // reaches the server in the background.
        click(row(m, 7), BUTTON_POSITIVE);
        assertTrue(m.isFinishing());
        assertEquals(0, UserUtil.getUserCount(m));
        waitFor(() -> get("toAppPay?" + q).contains("403"));
        assertTrue(get("toAppAutoLogin?loginType=1&appLoginKey=" + u.getAppLoginKey() + "&" + q).contains("403"));
    }

    @Test
    public void updateDownloadsAndInstallsOnlyWhenNewer() throws Exception {
        MainActivity m = main("13500000004").get();
        row(m, 3);
        waitForToast("当前已是最新版本");
        // Waits until no thread is running Http2Util code, so a late second toast cannot slip past
        // the count of one.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> Arrays.toString(t.getStackTrace()).contains("Http2Util")));
        assertEquals(1, ShadowToast.shownToastCount());
        // versionCode 2 is newer, so an update dialog appears; accepting it downloads the file and
        // offers it through the FileProvider as a package archive.
        LsbServer.versionCode = 2;
        row(m, 3);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
        Intent[] i = {null};
        waitFor(() -> (i[0] = shadowOf(m).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive content://red.yyzkj.lsb.FileProvider",
                i[0].getAction() + " " + i[0].getType() + " " + i[0].getScheme() + "://" + i[0].getData().getAuthority());
        byte[] apk = new byte[65536];
        // (byte) k wraps every 256, so index 255 holds -1 and index 256 holds 0 again; the file
        // read through the install Uri must match this exactly.
        for (int k = 0; k < apk.length; k++) apk[k] = (byte) k;
        assertArrayEquals(apk, m.getContentResolver().openInputStream(i[0].getData()).readAllBytes());
        assertEquals(64, CheckVersionTask.progressDialog.getProgress());
    }

    @Test
    public void noticeSettingsAndResidentNotification() {
        MainActivity m = main("13500000005").get();
        Application app = m.getApplication();
        // No listener service starts while notification access is missing; row 4's positive button
        // opens listener settings and its neutral button opens the app details page.
        assertNull(shadowOf(app).getNextStartedService());
        click(row(m, 4), BUTTON_POSITIVE);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(m).getNextStartedActivity().getAction());
        click(row(m, 4), BUTTON_NEUTRAL);
        Intent s = shadowOf(m).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + "package:red.yyzkj.lsb", s.getAction() + s.getData());
        // Granting access through the secure setting makes a new main screen start NoticeListener,
        // whose start command posts an ongoing notification.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "red.yyzkj.lsb/red.yyzkj.lsb.service.NoticeListener");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(NoticeListener.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Robolectric.buildService(NoticeListener.class).create().startCommand(0, 1);
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    private static PopupMenu more(MainActivity m) {
        m.findViewById(R.id.image_more).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void pick(PopupMenu p, int id) {
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(id));
    }

    @Test
    public void moreMenuServiceAndAbout() {
        MainActivity m = main("13500000006").get();
        // Share items appear only once pd_wxlogin_switch is "1"; the service item loads kfIndex
        // for the current uid, and About shows name and version.
        assertNull(more(m).getMenu().findItem(R.id.more_share_friend));
        SPUtils.put(m, "pd_wxlogin_switch", "1");
        PopupMenu p = more(m);
        assertNotNull(p.getMenu().findItem(R.id.more_share_zone));
        pick(p, R.id.more_kefu);
        assertTrue(url().contains("kfIndex?uid=" + MainActivity.userInfo.getUid() + "&"));
        pick(p, R.id.more_about);
        Intent about = waitForStarted(m, AboutUsActivity.class);
        TextView t = (TextView) shadowOf(Robolectric.buildActivity(AboutUsActivity.class, about).setup().get()).getContentView();
        assertEquals("料商宝\n版本 1.0", t.getText().toString());
    }
}
