/*
 * Receives callbacks from the WeChat SDK. onCreate and onNewIntent pass the launching intent to
 * the IWXAPI, which calls back onReq or onResp on this activity. A successful SendAuth response
 * hands its code to wxLogin, which posts it asynchronously to toAppWxLogin. A status 200 reply
 * refreshes and saves the stored UserInfo, then starts MainActivity in a cleared task. Any other
 * reply, an empty result or a parse failure shows a toast.
 */
package red.yyzkj.lsb.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import red.yyzkj.lsb.activity.MainActivity;
import red.yyzkj.lsb.entidy.UserInfo;
import red.yyzkj.lsb.log.Logger;
import red.yyzkj.lsb.net.Http2Util;
import red.yyzkj.lsb.user.UserUtil;
import red.yyzkj.lsb.util.NetWorkUtil;
import red.yyzkj.lsb.util.ToastUtil;

/**
 * WeChat answers here: the code of a SendAuth login goes to the server, which logs the account in.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Created in onCreate and reused by onNewIntent, so onCreate must have run before any new
     * intent arrives.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        // handleIntent returns false for an intent it cannot treat as a WeChat message; no
        // callback will follow, so the activity closes at once.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest WeChat message.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Any other response type, or an auth response carrying an error code, just closes.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            wxLogin(((SendAuth.Resp) resp).code);
        } else {
            finish();
        }
    }

    private void wxLogin(String code) {
        Map<String, String> map = new HashMap<>();
        map.put("code", code);
        Http2Util.doPostAsyn(NetWorkUtil.getBaseReqUrl() + "toAppWxLogin", map, new Http2Util.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                Logger.i("返回结果：" + result);
                if (TextUtils.isEmpty(result)) {
                    ToastUtil.showToast("网络异常");
                } else {
                    try {
                        JSONObject jr = new JSONObject(result);
                        if (jr.getInt("status") == 200) {
                            UserInfo user = UserInfo.getInstance(getApplicationContext());
                            UserUtil.refreshUser(user, jr.getJSONObject("data"));
                            UserInfo.saveUserInfo(getApplicationContext(), user);
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            ToastUtil.showToast(jr.getString("msg"));
                        }
                    } catch (Exception e) {
                        ToastUtil.showToast("登录失败,请重试");
                    }
                }
                // Runs after the success, toast and exception paths alike, so the activity closes
                // once the reply is handled.
                finish();
            }
        });
    }
}
