/*
 * Registers a new account from a mobile number, an SMS code and a password. Tapping the code label
 * checks the number, starts a 60-second countdown that locks the label, and posts toAppGetSms; the
 * returned data string is kept as codeKey. Registration checks the fields in a fixed order,
 * requires that codeKey, and posts toAppMobileReg. On success it saves the returned user, stores
 * the uid and login key, and opens MainActivity with the index URL. The agreement dialog appears
 * on create, and the checkbox starts unticked.
 */
package red.yyzkj.lsb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import red.yyzkj.lsb.R;
import red.yyzkj.lsb.entidy.UserInfo;
import red.yyzkj.lsb.log.Logger;
import red.yyzkj.lsb.net.Http2Util;
import red.yyzkj.lsb.user.UserUtil;
import red.yyzkj.lsb.util.DialogUtil;
import red.yyzkj.lsb.util.NetWorkUtil;
import red.yyzkj.lsb.util.SPUtils;
import red.yyzkj.lsb.util.ToastUtil;

public class RegActivity extends CopyRightActivity {


    private EditText et_mobile;
    private EditText et_code;
    private EditText et_password;
    private EditText et_password_cfm;
    private TextView tv_code;
    private Button btnToLogin;
    private Button btnToReg;

    /**
     * These hold the values from the last tap and are read later inside async callbacks. mobile is
     * also overwritten by a code request.
     */
    private String mobile;
    private String code;
    private String pwd;

    /**
     * Null until a toAppGetSms response with status 200 arrives. toReg refuses to submit while it
     * is null, and it is sent along with the typed code.
     */
    private String codeKey;

    //获取验证码需要控制
    private boolean getCode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);
        initView();
        DialogUtil.showAgreeDialog(this);//显示协议弹窗
    }

    public void onClick(View view){
        switch (view.getId()) {
            case R.id.btn_toLogin:
                gotoLoginAct();
                break;
            case R.id.btn_toReg:
                toReg();
                break;
            case R.id.tv_code:
                // While getCode is true, the countdown is running and taps on the code label are
                // ignored.
                if(!getCode){
                    toGetCode();
                }
                break;
            default:
                break;
        }
    }
    /**
     * The inputs are not trimmed, and each check stops at its first failure. "1380013800a" has 11
     * characters but fails isDigitsOnly, and it gets the same message as a wrong length. The
     * password bounds are inclusive: 5 characters are rejected and 18 are accepted.
     */
    private void toReg() {
        mobile=et_mobile.getText().toString();
        code=et_code.getText().toString();
        pwd=et_password.getText().toString();
        String pwd_cfm=et_password_cfm.getText().toString();

        if(TextUtils.isEmpty(mobile)){
            ToastUtil.showToast("请输入手机号");
        } else if(mobile.length()!=11){
            ToastUtil.showToast("手机号输入有误");
        }else if(!TextUtils.isDigitsOnly(mobile)) {
            ToastUtil.showToast("手机号输入有误");
        }else if(codeKey==null){
            ToastUtil.showToast("请先获取验证码");
        }else if(TextUtils.isEmpty(code)) {
            ToastUtil.showToast("请输入验证码");
        }else if(TextUtils.isEmpty(pwd)){
            ToastUtil.showToast("请输入密码");
        }else if(pwd.length()<6||pwd.length()>18){
            ToastUtil.showToast("请控制密码在6~18位");
        }else if(!pwd.equals(pwd_cfm)){
            ToastUtil.showToast("两次密码输入不一致");
        }else if(!isCheckAgree()) {//尚未同意协议
            ToastUtil.showToast("请先阅读并同意用户协议和隐私政策");
        }else {
            toMobileReg();
        }
    }



    private void toGetCode() {
        mobile=et_mobile.getText().toString();
        if(TextUtils.isEmpty(mobile)){
            ToastUtil.showToast("请输入手机号");
        } else if(mobile.length()!=11){
            ToastUtil.showToast("手机号输入有误");
        }else if(!TextUtils.isDigitsOnly(mobile)) {
            ToastUtil.showToast("手机号输入有误");
        }else{
            // The flag is set and the timer started before the request goes out, so repeated taps
            // while the request is pending send nothing more.
            getCode=true;
            countDownTimer.start();
            getMobileCode();
        }
    }

    /**
     * The timer runs 60,000 ms in 1,000 ms ticks. Integer division turns a remaining 59,500 ms
     * into "59".
     */
    private CountDownTimer countDownTimer=new CountDownTimer(60*1000,1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            tv_code.setText(millisUntilFinished/1000+"秒后可再获取");
        }

        @Override
        public void onFinish() {
            // When a failure path calls onFinish directly, cancel() stops the remaining ticks
            // first. The label text and getCode are then reset, and the button can be used again
            // at once.
            cancel();
            tv_code.setText(getResources().getString(R.string.tv_code));
            getCode=false;
        }
    };

    private void getMobileCode() {
        Map<String,String> map=new HashMap<>();
        map.put("mobile",mobile);
        // The request always sends type "1" along with the mobile number.
        map.put("type","1");
        Http2Util.doPostAsyn(NetWorkUtil.getBaseReqUrl()+"toAppGetSms", map, new Http2Util.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                Logger.i("返回结果："+result);
                if(!TextUtils.isEmpty(result)){
                    try {
                        JSONObject jr=new JSONObject(result);
                        int status=jr.getInt("status");
                        if(status==200){
                            // The data string from a successful response becomes codeKey. Every
                            // failure path below calls countDownTimer.onFinish() so the user can
                            // retry without waiting out the 60 seconds.
                            codeKey=jr.getString("data");
                            if(codeKey!=null){//更新验证码
                                ToastUtil.showToast(getApplicationContext(), jr.getString("msg"));
                            } else {
                                countDownTimer.onFinish();
                                ToastUtil.showToast("请求失败,请重试");
                            }
                        }else {
                            ToastUtil.showToast(getApplicationContext(), jr.getString("msg"));
                            countDownTimer.onFinish();
                        }

                    } catch (Exception e) {
                        countDownTimer.onFinish();
                        ToastUtil.showToast("请求失败,请重试");
                    }
                }else {
                    countDownTimer.onFinish();
                    ToastUtil.showToast("请求失败,请重试");
                }

            }
        });
    }

    private void toMobileReg() {
        Map<String,String> map=new HashMap<>();
        map.put("mobile",mobile);
        map.put("code",code);
        // codeKey from the SMS request is sent along with the typed code, so the server can match
        // the two.
        map.put("codeKey",codeKey);
        map.put("pwd",pwd);
        Http2Util.doPostAsyn(NetWorkUtil.getBaseReqUrl()+"toAppMobileReg", map, new Http2Util.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                Logger.i("返回结果："+result);
                if(!TextUtils.isEmpty(result)){
                    try {
                        JSONObject jr=new JSONObject(result);
                        int status=jr.getInt("status");
                        if(status==200){
                            JSONObject data=jr.getJSONObject("data");
                            if(data!=null){
                                UserInfo user=UserInfo.getInstance(getApplicationContext());
                                UserUtil.refreshUser(user,data);
                                UserInfo.saveUserInfo(getApplicationContext(),user);
                                // The index URL is built from the user that was just saved, and
                                // MainActivity receives it as the "url" extra.
                                String backurl=NetWorkUtil.getIndexUrl(user);
                                // The uid and app login key are stored under loginuid and
                                // loginkey, apart from the saved user object.
                                SPUtils.put(getApplicationContext(),"loginuid",user.getUid());
                                SPUtils.put(getApplicationContext(),"loginkey",user.getAppLoginKey());
                                gotoMainAct(backurl);
                                // The msg toast has its own try, so a missing msg does not reach
                                // the outer catch and show a failure toast after MainActivity has
                                // already started.
                                try {
                                    ToastUtil.showToast(jr.getString("msg"));
                                } catch (Exception e) {
                                }
                            } else {
                                ToastUtil.showToast("获取失败,请重试");
                            }
                        }else {
                            ToastUtil.showToast(jr.getString("msg"));
                        }

                    } catch (Exception e) {
                        ToastUtil.showToast("获取失败,请重试");
                    }
                }else {
                    ToastUtil.showToast("获取失败,请重试");
                }

            }
        });
    }


    private void gotoLoginAct() {
        Intent intent=new Intent(getApplicationContext(),LoginActivity.class);
        startActivity(intent);
        // Finishing means pressing back from the login screen does not return to this form.
        finish();
    }
    private void gotoMainAct(String backurl) {
        Intent intent=new Intent(getApplicationContext(),MainActivity.class);
        intent.putExtra("url",backurl);
        startActivity(intent);
        finish();
    }


    @Override
    public void initView() {
        super.initView();
        et_mobile= findViewById(R.id.et_mobile);
        et_code= findViewById(R.id.et_code);
        et_password= findViewById(R.id.et_password);
        et_password_cfm= findViewById(R.id.et_password_cfm);
        tv_code= findViewById(R.id.tv_code);
        btnToLogin= findViewById(R.id.btn_toLogin);
        btnToReg= findViewById(R.id.btn_toReg);
        // The checkbox is shown and cleared on every create, so the agreement must be ticked on
        // each visit even if it was accepted before.
        showCheckBox();
        setCheckAgree(false);
    }
}
