package red.yyzkj.lsb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import red.yyzkj.lsb.R;
import red.yyzkj.lsb.application.BaseApplication;
import red.yyzkj.lsb.entidy.UserInfo;
import red.yyzkj.lsb.log.Logger;
import red.yyzkj.lsb.net.Http2Util;
import red.yyzkj.lsb.user.UserUtil;
import red.yyzkj.lsb.util.DesUtil;
import red.yyzkj.lsb.util.DialogUtil;
import red.yyzkj.lsb.util.NetWorkUtil;
import red.yyzkj.lsb.util.SPUtils;
import red.yyzkj.lsb.util.ToastUtil;
import red.yyzkj.lsb.util.WxUtil;

public class LoginActivity extends CopyRightActivity {

    private EditText et_usename;
    private EditText et_password;
    private TextView tv_forget_pwd;
    private Button btnLogin;
    private Button btnReg;
    private Button btnWXLogin;

    /**
     * checkLogin fills these, and gotoLogin and its async callback read them later, so the request
     * and the saved login name use the values from the moment of the click.
     */
    String usename;//用户名
    String password;//密码
    boolean isClick;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
        showCheckBox();
    }
    /**
     * The preference key joins a fixed prefix with NetWorkUtil.getXYVer(), so an acceptance stored
     * for one agreement version does not count for a different one. When the flag is missing it
     * defaults to false, the checkbox is cleared and the agreement dialog is shown.
     */
    private void showAgreeDialog(){
        String agreeSk="agreeXYShow"+ NetWorkUtil.getXYVer();
        boolean agreeXYShow= (boolean) SPUtils.get(this,agreeSk,false);
        if(agreeXYShow){
            setCheckAgree(true);
        }else{
            setCheckAgree(false);
            DialogUtil.showAgreeDialog(this);
        }
    }

    /**
     * Running the check here rather than in onCreate repeats it whenever the screen comes back to
     * the foreground, for example after returning from registration.
     */
    @Override
    protected void onStart() {
        super.onStart();
        showAgreeDialog();
    }

    public void onClick(View view){
        switch (view.getId()) {
            case R.id.btn_login://登录
                checkLogin();
                break;
            case R.id.btn_reg://注册
                gotoRegAct();
                break;
            case R.id.tv_forget_pwd://忘记密码
                gotoForgetPwdAct();
                break;
            case R.id.btn_wxlogin://微信登录
                // WeChat login checks the agreement here, while password login checks it inside
                // checkLogin, after the empty-field check.
                if (isCheckAgree()){//已经同意协议
                    checkWXLogin();//微信登录
                } else {
                    ToastUtil.showToast("请先阅读并同意用户协议和隐私政策");
                }
                break;
            default:
                break;
        }
    }

    private void gotoRegAct() {
        Intent intent=new Intent(getApplicationContext(),RegActivity.class);
        startActivity(intent);
    }

    private void gotoForgetPwdAct() {
        Intent intent=new Intent(getApplicationContext(),ForgerPwdActivity.class);
        startActivity(intent);
    }

    private void checkWXLogin() {
        // A new API instance is created and registered on every tap. If WxUtil reports that the
        // client is missing, the method shows a toast and sends nothing.
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        api.registerApp("YOUR_WX_APP_ID");

        if (!WxUtil.isWeChatAppInstalled(this,api)) {
            ToastUtil.showToast("请先安装微信客户端");
            return;
        }

        // The request asks for the snsapi_userinfo scope and carries a fixed state string, so
        // whatever receives the reply can tell it came from this login.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "lsbappwxlogin";
        api.sendReq(req);
    }

    /**
     * Trimming means "  bob  " is sent as "bob", and a password of only spaces becomes empty and
     * gets the empty-field toast. The agreement is checked only after both fields are non-empty,
     * and BaseApplication.initData() runs before the request starts.
     */
    private void checkLogin() {
        isClick=false;
        usename=et_usename.getText().toString().trim();
        password=et_password.getText().toString().trim();
        if(!TextUtils.isEmpty(usename)&&!TextUtils.isEmpty(password)){
            if(isCheckAgree()){//已经同意协议登陆
                BaseApplication.initData();
                gotoLogin();
            }else {
                ToastUtil.showToast("请先阅读并同意用户协议和隐私政策");
            }

        }else{
            ToastUtil.showToast("用户名或密码不能为空");
        }
    }

    private void gotoLogin() {
        String serverUrl= NetWorkUtil.getLoginUrl();
        Map<String,String> map=new HashMap<>();
        map.put("loginname",usename);
        map.put("password",DesUtil.getEncStr(password));
        Http2Util.doPostAsyn(serverUrl, map, new Http2Util.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                Logger.i("返回结果："+result);
                // An empty result or any exception, including a missing status or data field, ends
                // in the same network error toast. A non-200 status shows the server's own msg
                // text instead.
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
                                // The saved login name pre-fills the username field in initView
                                // next time. The password key is written as an empty string, so
                                // the password field starts empty.
                                SPUtils.put(getApplicationContext(),"loginname", usename);
                                SPUtils.put(getApplicationContext(),"loginpwd", "");
                                gotoMainAct();
                            }
                        }else {
                            ToastUtil.showToast(getApplicationContext(), jr.getString("msg"));
                        }

                    } catch (Exception e) {
                        ToastUtil.showToast("网络异常");
                    }
                }else {
                    ToastUtil.showToast("网络异常");
                }

            }
        });
    }

    private void gotoMainAct() {
        Intent intent=new Intent(getApplicationContext(),MainActivity.class);
        startActivity(intent);
        // Finishing here means pressing back in MainActivity does not return to the login form.
        finish();
    }


    @Override
    public void initView() {
        super.initView();
        et_usename= findViewById(R.id.et_usename);
        et_password= findViewById(R.id.et_password);
        tv_forget_pwd= findViewById(R.id.tv_forget_pwd);
        btnLogin= findViewById(R.id.btn_login);
        btnReg= findViewById(R.id.btn_reg);
        btnWXLogin= findViewById(R.id.btn_wxlogin);

        // The WeChat button is shown only when the stored value is exactly "1". The default empty
        // string, or any other value, hides it with GONE.
        String pd_wxlogin_switch= (String) SPUtils.get(this,"pd_wxlogin_switch","");
        if("1".equals(pd_wxlogin_switch)){
            btnWXLogin.setVisibility(View.VISIBLE);
        }else {
            btnWXLogin.setVisibility(View.GONE);
        }

        //自动读取保存密码
        et_usename.setText(""+ SPUtils.get(getApplicationContext(),"loginname",""));
        et_password.setText(""+ SPUtils.get(getApplicationContext(),"loginpwd",""));

    }


}
