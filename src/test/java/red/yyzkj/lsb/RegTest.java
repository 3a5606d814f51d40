package red.yyzkj.lsb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import red.yyzkj.lsb.activity.MainActivity;
import red.yyzkj.lsb.activity.RegActivity;
import red.yyzkj.lsb.entidy.UserInfo;
import red.yyzkj.lsb.user.UserUtil;

/** Register. */
public class RegTest extends AppTestBase {
    RegActivity a = Robolectric.buildActivity(RegActivity.class).setup().get();

    void set(int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    void click(int id, String toast) {
        ShadowToast.reset();
        a.findViewById(id).performClick();
        waitForToast(toast);
    }

    void agree() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    @Test
    public void codeCountdownAndRegistration() throws Exception {
        agree();
        set(R.id.et_mobile, "13700000010");
        TextView label = a.findViewById(R.id.tv_code);
        stopServer();
        click(R.id.tv_code, "请求失败,请重试");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("获取验证码", label.getText().toString());
        startServer();
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            click(R.id.tv_code, "验证码已发送");
        } finally {
            System.setOut(out);
        }
        assertEquals("60秒后可再获取", label.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59秒后可再获取", label.getText().toString());
        Matcher m = Pattern.compile("SMS to 13700000010: (\\d+)").matcher(buf.toString());
        assertTrue(m.find());
        set(R.id.et_code, m.group(1));
        set(R.id.et_password, "secret1");
        set(R.id.et_password_cfm, "secret1");
        a.findViewById(R.id.btn_toReg).performClick();
        String url = waitForStarted(a, MainActivity.class).getStringExtra("url");
        UserInfo user = UserUtil.getFirstUser(a);
        assertEquals("13700000010", user.getName());
        assertTrue(url.contains("lmscindex?uid=" + user.getUid()));
    }

    @Test
    public void regChecks() {
        int reg = R.id.btn_toReg;
        click(reg, "请输入手机号");
        set(R.id.et_mobile, "1370000001");
        click(reg, "手机号输入有误");
        set(R.id.et_mobile, "1370000001a");
        click(R.id.tv_code, "手机号输入有误");
        set(R.id.et_mobile, "13700000011");
        click(reg, "请先获取验证码");
        click(R.id.tv_code, "验证码已发送");
        click(reg, "请输入验证码");
        set(R.id.et_code, "1");
        click(reg, "请输入密码");
        set(R.id.et_password, "12345");
        click(reg, "请控制密码在6~18位");
        set(R.id.et_password, "1234567890123456789");
        click(reg, "请控制密码在6~18位");
        set(R.id.et_password, "secret1");
        click(reg, "两次密码输入不一致");
        set(R.id.et_password_cfm, "secret1");
        click(reg, "请先阅读并同意用户协议和隐私政策");
        agree();
        click(reg, "验证码错误");
    }
}
