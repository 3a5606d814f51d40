/*
 * Splash screen that loads public configuration from the server before choosing the next screen.
 * getPublicData posts to the public-data URL and, on a status 200 reply, stores the "data" object
 * through NetWorkUtil and calls checkActivity. checkActivity either starts autoLogin with the
 * first saved user or opens the login screen. autoLogin refreshes and saves the cached UserInfo on
 * success and opens the main screen; otherwise it falls back to login. The static isClick flag
 * keeps a tap on the layout from sending a second public-data request while one is pending.
 */
package red.yyzkj.lsb.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import red.yyzkj.lsb.R;
import red.yyzkj.lsb.entidy.UserInfo;
import red.yyzkj.lsb.log.Logger;
import red.yyzkj.lsb.net.Http2Util;
import red.yyzkj.lsb.user.UserUtil;
import red.yyzkj.lsb.util.NetWorkUtil;
import red.yyzkj.lsb.util.SPUtils;
import red.yyzkj.lsb.util.ToastUtil;

public class WelcomeActivity extends Activity {

    LinearLayout linearLayout;

    /**
     * Static, so it is shared by every instance of this activity; it is true from the moment
     * getPublicData sends a request until that request's callback runs.
     */
    private static boolean isClick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        //判断activity是否是被带到前台的
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // Finishing here, before any layout is set or request is sent, lets an already running
            // task surface as it was instead of replaying the splash and its server calls.
            finish();
            return;
        }

        setContentView(R.layout.activity_welcome);

        //隐藏状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        initView();
        getPublicData();
    }

    private void initView(){
        linearLayout = findViewById(R.id.wel);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps retry only while no request is pending; a failed reply has already cleared
                // the flag, so the next tap sends a fresh request.
                if (!isClick){
                    getPublicData();
                }else {
                    ToastUtil.showToast("正在获取服务器数据,请稍候");
                }
            }
        });
    }

    private void getPublicData(){
        isClick = true;
        HashMap<String,String> map = new HashMap<String,String>();
        Http2Util.doPostAsyn(NetWorkUtil.getPublicDataUrl(), map,
                new Http2Util.CallBack() {
                    @Override
                    public void onRequestComplete(String result) {
                        // Cleared before parsing, so every outcome, including errors and non-200
                        // replies, leaves the screen ready for another tap.
                        isClick = false;
                        Logger.i("返回结果："+result);
                        if(!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int status = jsonObject.getInt("status");
                                if (status == 200){
                                    // With org.json a missing "data" key throws instead of
                                    // returning null, so that case ends in the catch and shows the
                                    // retry toast.
                                    JSONObject dataObject = jsonObject.getJSONObject("data");
                                    if (dataObject != null){
                                        NetWorkUtil.saveData(getApplicationContext(),dataObject);
                                        checkActivity();
                                    }
                                }else {
                                    ToastUtil.showToast(jsonObject.getString("msg"));
                                }
                            }catch (Exception e){
                                ToastUtil.showToast("服务器异常,请点击重试");
                            }
                        } else {
                            ToastUtil.showToast("服务器异常,请点击重试");
                        }
                    }
                });
    }

    private void checkActivity(){
        // The agreement flag is stored per version, so for version "3" the key is "agreeXYShow3"
        // and a newer version counts as not yet agreed.
        boolean agreeXYShow = (boolean) SPUtils.get(this, "agreeXYShow" + NetWorkUtil.getXYVer(),false);
        UserInfo userInfo = UserUtil.getFirstUser(getApplicationContext());
        // Auto login needs both a saved user and agreement to the current version; if either is
        // missing, the user goes to the login screen.
        if (userInfo != null && agreeXYShow){
            autoLogin(userInfo.getUid(),userInfo.getAppLoginKey());
        }else {
            startLoginActivity();
        }
    }

    private void autoLogin(String uid,String appLoginKey){
        Map<String,String> param = new HashMap<String,String>();
        param.put("loginType", "1");
        param.put("uid", uid);
        param.put("appLoginKey", appLoginKey);

        Http2Util.doPostAsyn(NetWorkUtil.getAutoLoginUrl(), param,
                new Http2Util.CallBack() {
                    @Override
                    public void onRequestComplete(String result) {
                        Logger.i("返回结果："+result);
                        if(!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int status = jsonObject.getInt("status");
                                if (status == 200){
                                    JSONObject dataObject = jsonObject.getJSONObject("data");
                                    if (dataObject != null){
                                        UserInfo userInfo = UserInfo.getInstance(getApplicationContext());
                                        // The cached singleton is updated in place from the reply
                                        // and then persisted, so later getInstance calls see the
                                        // fresh data.
                                        UserUtil.refreshUser(userInfo,dataObject);
                                        UserInfo.saveUserInfo(getApplicationContext(),userInfo);
                                        startMainActivity();
                                        return;
                                    }
                                }else {
                                    ToastUtil.showToast(jsonObject.getString("msg"));
                                }
                            }catch (Exception e){
                            }
                        } else {
                            ToastUtil.showToast("网络异常");
                        }
                        // Reached on every path except success, including a swallowed parse error,
                        // a non-200 reply after its message toast, and an empty result.
                        startLoginActivity();
                    }
                });
    }

    private void startLoginActivity(){
        Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    private void startMainActivity(){
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void startLoginActivityDelayed(){
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        };
        Timer timer = new Timer();
        timer.schedule(timerTask, 2000);
    }
}
