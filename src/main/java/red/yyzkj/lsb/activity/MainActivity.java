/*
 * Hosts the app's web content and native glue around it: a SlidingPaneLayout holds a LeftFragment
 * and a RightFragment whose view is the WebView, and a bottom navigation bar drives that WebView.
 * onCreate styles the status bar, wires the navigation, loads any launch "url" extra through
 * changeWebsite, loads the user, and registers a local broadcast receiver. changeWebsite
 * configures the WebView and intercepts URLs: payment-app links, gotoAppOrder orders (a server
 * call followed by a WeChat mini-program launch), and loginIndex pages (an auto-login attempt,
 * else the login screen). Page file uploads go through takePhoto, onActivityResult and the
 * chooseBelow/chooseAbove callbacks. The handler, the receiver and the left fragment all reach
 * changeWebsite.
 */
package red.yyzkj.lsb.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import cn.jpush.android.api.JPushInterface;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import red.yyzkj.lsb.R;
import red.yyzkj.lsb.application.BaseApplication;
import red.yyzkj.lsb.entidy.UserInfo;
import red.yyzkj.lsb.fragment.LeftFragment;
import red.yyzkj.lsb.fragment.RightFragment;
import red.yyzkj.lsb.log.Logger;
import red.yyzkj.lsb.net.CheckVersionTask;
import red.yyzkj.lsb.net.Http2Util;
import red.yyzkj.lsb.service.NoticeListener;
import red.yyzkj.lsb.user.UserUtil;
import red.yyzkj.lsb.util.ExampleUtil;
import red.yyzkj.lsb.util.ImageUtil;
import red.yyzkj.lsb.util.NetWorkUtil;
import red.yyzkj.lsb.util.SPUtils;
import red.yyzkj.lsb.util.ShareUtil;
import red.yyzkj.lsb.util.StringUtil;
import red.yyzkj.lsb.util.ToastUtil;
import red.yyzkj.lsb.util.VersionUtils;

/**
 * Implements LeftFragment.setWebsite, whose changeWebsite method lets the left fragment load a URL
 * into the right-hand web pane.
 */
public class MainActivity extends AppCompatActivity implements LeftFragment.setWebsite {

    Context context = this;

    /**
     * True between onResume and onPause; public static so it can be read without an activity
     * instance.
     */
    public static boolean isForeground = false;



    /**
     * Pending upload callback for onShowFileChooser; set just before takePhoto and cleared by
     * chooseAbove after it delivers a result.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * Pending single-Uri callback for the openFileChooser overloads; checked before the array
     * callback in onActivityResult and cleared by chooseBelow.
     */
    private ValueCallback<Uri> mUploadCallbackBelow;
    /**
     * Camera output target built by takePhoto; it is reported when the result intent is null and
     * it is what updatePhotos scans.
     */
    private Uri imageUri;
    /**
     * Request code for the image chooser; the storage permission request uses 0 separately.
     */
    private int REQUEST_CODE = 1234;
    /**
     * Created during activity construction on the main thread, so handleMessage runs there;
     * changeUrl uses it to hand URLs from network callbacks to changeWebsite.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what == 0, carrying the URL String in obj, is handled; other messages are
            // ignored.
            if (msg.what == 0) {
                String url = (String) msg.obj;
                changeWebsite(url);
            }
        }
    };

    public Handler getHandler() {
        return handler;
    }


    /**
     * Static sliding layout, closed in init before any URL is loaded.
     */
    public static SlidingPaneLayout spl;
    public LeftFragment lf;
    public RightFragment rf;
    BottomNavigationView navigation;
    /**
     * Set by registerMessageReceiver and cleared in onDestroy, so it tracks whether
     * mMessageReceiver is registered.
     */
    public static boolean hasReceiver = false;
    private IWXAPI api;//使用它调起微信支付接口


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //透明状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // On Lollipop and later, the translucent flag is swapped for a colored status bar, and the
        // layout flags let content extend under it; older versions keep the translucent flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // draw behind statusBar
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // status bar color
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

        // The window flags are applied before super.onCreate and setContentView, so they are in
        // place before the content view is attached.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // initView runs first so lf and the navigation listener exist; init may call changeWebsite
        // at once, and initUser afterwards fills the static userInfo that the home button passes
        // to lf.
        initView();
        Intent intent = getIntent();
        String webUrl = intent.getStringExtra("url");
        init(webUrl);
        initUser();
        //注册激光
        registerMessageReceiver();

        BaseApplication.initData();
        Logger.i("jpushId=" + JPushInterface.getRegistrationID(this));
        CheckVersionTask.checkVersinon(this, false);
        // This instance is used only by gotoWXPayOld; gotoWXPay builds its own.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
    }

    private void initView() {
        navigation = findViewById(R.id.navigation);

        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // The item at index 3 of the bottom menu is hidden when UserUtil.getUserCount reports at
        // most one stored account.
        MenuItem logoutItem = navigation.getMenu().getItem(3);
        if (UserUtil.getUserCount(this) <= 1) {
            logoutItem.setVisible(false);
        }
        // Group 0 is made non-checkable so the items act as plain buttons; the listener also
        // clears each item's checked state.
        navigation.getMenu().setGroupCheckable(0, false, false);

        lf = (LeftFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_left);
    }


    /**
     * startMyService and stopMyService are chosen in onResume according to isEnabled.
     */
    private void startMyService() {
        Intent service = new Intent();
        service.setClass(this, NoticeListener.class);
        startService(service);
    }

    private void stopMyService() {
        Intent service = new Intent();
        service.setClass(this, NoticeListener.class);
        stopService(service);
    }

    public BottomNavigationView getBottomNavigationView() {
        return navigation;
    }

    /**
     * Posts uid, sid and orderNo to the pay URL. On status 200 with a data object, it launches a
     * WeChat mini program, using data.g_id as the user name and data.path as the page. Any other
     * status shows the server's msg, an empty response shows a network error, and JSON errors are
     * only printed. It is reached from shouldOverrideUrlLoading for gotoAppOrder URLs.
     */
    public  void gotoWXPay(String uid,String sid,String orderNo) {
        final Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("sid", sid);
        params.put("orderNo", orderNo);
        String url = NetWorkUtil.getPayUrl();
        Http2Util.doPostAsyn(url, params, new Http2Util.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                Logger.i("返回结果：" + result);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        int statusCode = json.getInt("status");
                        if (statusCode == 200) {
                            JSONObject dataJson = json.getJSONObject("data");
                            Logger.i("data：" + dataJson);
                            if (dataJson != null) {
                                // A fresh IWXAPI is built from the activity context here, rather
                                // than using the api field.
                                IWXAPI api =  WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");
                                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                                req.userName = dataJson.getString("g_id");// 填小程序原始id
                                req.path = dataJson.getString("path");//拉起小程序页面的可带参路径
                                req.miniprogramType = 0;// 可选打开 开发版，体验版和正式版
                                api.sendReq(req);
                            }
                        } else {
                            ToastUtil.showToast(getApplicationContext(), json.getString("msg"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastUtil.showToast("网络异常");
                }
            }
        });
    }


    /**
     * Sends the same order request, but it expects prepay fields in data and sends a PayReq
     * through the api field, so onCreate must already have created api.
     */
    public  void gotoWXPayOld(String uid,String sid,String orderNo) {
        final Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("sid", sid);
        params.put("orderNo", orderNo);
        String url = NetWorkUtil.getPayUrl();
        Http2Util.doPostAsyn(url, params, new Http2Util.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                Logger.i("返回结果：" + result);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        int statusCode = json.getInt("status");
                        if (statusCode == 200) {
                            JSONObject dataJson = json.getJSONObject("data");
                            Logger.i("data：" + dataJson);
                            if (dataJson != null) {
                                PayReq request = new PayReq();
                                request.appId = dataJson.getString("appid");
                                request.partnerId = dataJson.getString("partnerid");
                                request.prepayId = dataJson.getString("prepayid");
                                request.nonceStr = dataJson.getString("noncestr");
                                request.timeStamp = dataJson.getString("timestamp");
                                request.packageValue = dataJson.getString("package");
                                request.sign = dataJson.getString("sign");
                                request.extData = "app data"; // optional
                                api.sendReq(request);
                            }
                        } else {
                            ToastUtil.showToast(getApplicationContext(), json.getString("msg"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastUtil.showToast("网络异常");
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.i("onStart了");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Logger.i("onPostResume了");
    }

    private void initUser() {
        // Loads the stored user through UserInfo.getInstance into the static userInfo that
        // getUserInfo returns.
        userInfo = UserInfo.getInstance(getApplicationContext());
        Logger.i("用户信息" +userInfo);
    }


    public static UserInfo userInfo;

    public UserInfo getUserInfo() {
        return userInfo;
    }


    /**
     * Static WebView, reassigned from RightFragment's view on each changeWebsite call; the
     * navigation buttons, back key handling and checkLoginFail all rely on changeWebsite having
     * run first.
     */
    public static WebView webView;

    /**
     * With an empty or null launch URL, nothing is loaded here; the page stays blank until
     * changeWebsite is called through setWebsite, a handler message or a REFRESH_URL broadcast.
     */
    private void init(String webUrl) {
        spl = findViewById(R.id.spl);
        spl.closePane();
        if (!TextUtils.isEmpty(webUrl)) {
            changeWebsite(webUrl);
        }
    }

    /**
     * Parses an intent: URI and adds CATEGORY_BROWSABLE. It clears the component and the selector,
     * so the system resolves the intent by action and data instead of a class named in the link.
     * Parse errors and missing handlers are caught and printed.
     */
    private void startAlipayActivity(String url) {
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void changeWebsite(String url) {
        // The right fragment's view is cast to WebView and reconfigured on every call; each call
        // replaces both clients and the long-press listener.
        webView = ((RightFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_right)).getView();
        WebSettings webSettings = webView.getSettings();
        String userAgent = webSettings.getUserAgentString();
        // The suffix is appended once: a user agent ending "Safari/537.36" with version name 1.2.3
        // becomes "Safari/537.36/lsbapp1.2.3", and the contains check stops repeated calls from
        // stacking it.
        if (!userAgent.contains("lsbapp")) {
            userAgent = userAgent + "/lsbapp" + VersionUtils.getVersionName(this);
            webSettings.setUserAgentString(userAgent);
        }
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed-content mode exists only from Lollipop onward, so it is guarded.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(true);

        WebViewClient client = new WebViewClient() {

            // Checks run in order: exact platformapi/startApp links go to an external app;
            // gotoAppOrder URLs with uid, sid and orderNo start payment; on API 24+ a looser
            // platformapi-plus-startApp match also goes external; loginIndex triggers
            // checkLoginFail. Everything else is loaded in this WebView and consumed. The
            // framework's default request-based overload forwards to this String overload.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.i("url=" + url);
                if (url.contains("platformapi/startApp") || url.contains("platformapi/startapp")) { //判断是否支付宝支付环节
                    startAlipayActivity(url);
                    return true;
                } else {
                    if (url.contains("gotoAppOrder")) {
                        // A gotoAppOrder URL missing any of the three parameters, such as
                        // "…gotoAppOrder?uid=1&sid=a", falls through and is loaded as an ordinary
                        // page.
                        Map<String,String>paramMap=StringUtil.getParamMap(url);
                        if(paramMap.containsKey("uid")&&paramMap.containsKey("sid")&&paramMap.containsKey("orderNo")){
                            gotoWXPay(paramMap.get("uid"),paramMap.get("sid"),paramMap.get("orderNo"));
                            return true;
                        }
                    }
                    if (Build.VERSION.SDK_INT > 23) {
                        if (url.contains("platformapi") && (url.contains("startApp") || url.contains("startapp"))) {
                            startAlipayActivity(url);
                            //处理支付宝支付流程
                            return true;
                        }
                    }
                    // The loginIndex page is never loaded; checkLoginFail decides between an
                    // auto-login and the native login screen.
                    if (url.contains("loginIndex")) {
                        checkLoginFail();
                        return true;
                    }
                }
                webView.loadUrl(url);
                return true;
            }
        };
        webView.setWebViewClient(client);
        // The openFileChooser overloads are not overrides; they match names that older WebView
        // versions call, and each funnels into the one-argument form, which stores the single-Uri
        // callback.
        webView.setWebChromeClient(new WebChromeClient() {

            // Progress updates are ignored.
            public void onProgressChanged(WebView view, int newProgress) {
            }

            private void openFileChooser(ValueCallback<Uri> uploadMsg) {

                Logger.e("FileChooser", "运行方法 openFileChooser-1");
                mUploadCallbackBelow = uploadMsg;
                //执行选择照片方法
                takePhoto();
            }


            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {

                Logger.e("FileChooser", "运行方法 openFileChooser-2 (acceptType: " + acceptType + ")");

                openFileChooser(valueCallback);
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {

                Logger.e("FileChooser", "运行方法 openFileChooser-3 (acceptType: " + acceptType + "; capture: " + capture + ")");
                openFileChooser(valueCallback);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                Logger.e("FileChooser", "运行方法 onShowFileChooser");
                mUploadCallbackAboveL = filePathCallback;
                //执行选择照片方法
                takePhoto();
                return true;
            }
        });

        // Long-pressing an image consumes the press. The save/share dialog opens only when the
        // image URL is non-empty and matches none of the listed path fragments. Non-image presses
        // return false so default handling continues.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final WebView.HitTestResult hitTestResult = webView.getHitTestResult();
                if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE || hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    //判断被点击的类型为图片
                    final String picUrl = hitTestResult.getExtra();
                    if (!TextUtils.isEmpty(picUrl) && !(picUrl.contains("thirdwx.qlogo.cn") || picUrl.contains("userimg/uidhead") || picUrl.contains("userimg/uid_") || picUrl.contains("dtkj/images") || picUrl.contains("lsb/images") || picUrl.contains("smallimg/images"))) {
                        showPicDialog(picUrl);
                    }
                    return true;
                }
                return false;
            }
        });

        // The URL is loaded only after both clients are set, so its first navigation already goes
        // through the interception above.
        webView.loadUrl(url);
    }

    /**
     * 检查是登陆状态
     */
    private void checkLoginFail() {
        // Reads the page URL from before the loginIndex navigation. It must contain uid= and sid=
        // and not userCenter. If the uid, e.g. 42 from "…?uid=42&sid=abc", matches a stored
        // account, an auto-login is tried with that account's key. Every other path opens the
        // login screen.
        String url = webView.getUrl();
        if (url != null && !url.contains("userCenter") && url.contains("uid=") && url.contains("sid=")) {//当url不包含用户中心的时候
            Map<String, String> m = StringUtil.getParamMap(url);
            if (m != null) {
                String uid = m.get("uid");
                String sid = m.get("sid");
                if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(sid)) {
                    UserInfo userInfoNew = UserUtil.getUser(context, uid);
                    if (userInfoNew != null) {
                        tryToChangeUrl(url, sid, userInfoNew.getUid(), userInfoNew.getAppLoginKey());
                        return;
                    }
                }
            }
        }
        gotoLoginAct();
    }

    /**
     * Posts loginType 1, the stored uid and appLoginKey to the auto-login URL. On status 200 with
     * data, it refreshes and saves the UserInfo singleton, swaps the old sid text in the URL for
     * the new sid, and reloads through the handler. An empty reply, another status or a JSON error
     * ends in gotoLoginAct.
     */
    private void tryToChangeUrl(final String url, final String sid, String uid, String appLoginKey) {
        Map<String, String> map = new HashMap<>();
        map.put("loginType", "1");
        map.put("uid", uid);
        map.put("appLoginKey", appLoginKey);
        Http2Util.doPostAsyn(NetWorkUtil.getAutoLoginUrl(), map, new Http2Util.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                // the response carries session data, so only its presence is logged
                Logger.i("返回结果：" + (TextUtils.isEmpty(result) ? "" : "received"));
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        int statusCode = json.getInt("status");
                        if (statusCode == 200) {
                            JSONObject dataJson = json.getJSONObject("data");
                            if (dataJson != null) {
                                UserInfo userInfoNew = UserInfo.getInstance(getApplicationContext());
                                UserUtil.refreshUser(userInfoNew, dataJson);
                                UserInfo.saveUserInfo(getApplicationContext(), userInfoNew);
                                // String.replace changes every occurrence of the old sid:
                                // "…uid=42&sid=abc" with new sid "xyz" becomes "…uid=42&sid=xyz".
                                String changeUrl = url.replace(sid, userInfoNew.getSid());
                                changeUrl(changeUrl);

                                // Returning here skips the gotoLoginAct fallback at the end.
                                return;
                            }
                        } else {
                            ToastUtil.showToast(getApplicationContext(), json.getString("msg"));
                        }
                    } catch (Exception e) {
                    }
                } else {
                    ToastUtil.showToast("网络异常");
                }
                gotoLoginAct();
            }
        });

    }

    /**
     * Posts message 0 with the URL so that changeWebsite runs on the handler's main thread.
     */
    public void changeUrl(String url) {
        Message m = new Message();
        m.what = 0;
        m.obj = url;
        handler.sendMessage(m);
    }

    /**
     * Finishing after starting LoginActivity removes this screen from the back stack.
     */
    private void gotoLoginAct() {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
        this.finish();
    }

    /**
     * Static so that onRequestPermissionsResult can still save the image that was chosen before
     * the permission dialog appeared.
     */
    private static String pictureUrl;

    private void showPicDialog(final String picUrl) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        // Share entries appear only when the stored switch is exactly "1". Dialog indexes map to 0
        // save, 1 share to friend, 2 share to moments, and cancel falls to default.
        String pd_wxlogin_switch = (String) SPUtils.get(this, "pd_wxlogin_switch", "");//用来判断是否支持微信登录
        if ("1".equals(pd_wxlogin_switch)) {
            dialog.setItems(new String[]{"保存到相册", "分享给朋友", "分享到朋友圈", "取消"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            checkPer(picUrl);
                            break;
                        case 1:
                            ShareUtil.toShareFriend(picUrl);
                            break;
                        case 2:
                            ShareUtil.toShareZone(picUrl);
                            break;
                        default:
                            break;
                    }
                }
            });
        } else {
            dialog.setItems(new String[]{"保存到相册", "取消"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            checkPer(picUrl);
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        dialog.show();
    }

    //检查权限
    private void checkPer(String picUrl) {


        // Below Android Q, saving needs WRITE_EXTERNAL_STORAGE, and without it an explanation
        // dialog precedes the request; from Q on, the image is saved directly.
        this.pictureUrl = picUrl;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                applyPermission();
            } else {
                ImageUtil.saveImage(pictureUrl);
            }
        }else{
            ImageUtil.saveImage(pictureUrl);
        }
    }

    //申请权限
    private void applyPermission() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
        dialog.setTitle("权限请求");
        dialog.setMessage("为了保存图片，我们需要获得文件写入权限，点击确定后将申请权限。");
        // Cancelling does nothing, so no image is saved and pictureUrl keeps its value.
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface mDialog, int which) {
                // Request code 0 is the value onRequestPermissionsResult matches.
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
        });
        dialog.show();
    }

    //得到权限处理结果
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, as from a cancelled request, is treated as a denial.
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ImageUtil.saveImage(pictureUrl);
            } else {
                Toast.makeText(this, "你拒绝了该权限，无法保存图片！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds a target file in the public Pictures directory named IMG_ plus the time; "hh" is a
     * 12-hour hour, so 14:05:09 renders as 020509 in the name.
     */
    private void takePhoto() {
        //定义计为Pictures目录
        String strPath = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator;
        //定义文件名
        String strFileName = new StringBuilder().append("IMG_").append(DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA))).append(".jpg").toString();
        File fileUri = new File(strPath + strFileName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(this, getPackageName() + ".FileProvider", fileUri);
        } else {
            imageUri = Uri.fromFile(fileUri);
        }
        //定义图片
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        //定义选择照片
        Intent intentPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intentPhoto.setType("image/*");
        // This string is the value of Intent.EXTRA_ALLOW_MULTIPLE and allows several gallery
        // picks, which arrive as ClipData.
        intentPhoto.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
        //定义Intent选择器
        Intent intentChooser = Intent.createChooser(intentPhoto, "Image Chooser");
        // The gallery pick is the chooser's main intent and the camera is added as an extra
        // initial entry, so both appear in one list.
        intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intentCamera});
        startActivityForResult(intentChooser, REQUEST_CODE);
    }

    /**
     * 接受选择图片回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // The single-Uri callback takes precedence; if neither callback is pending, only an error
        // toast is shown.
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_CODE) {
            if (null != mUploadCallbackBelow) {

                //单个Uri的回调方式
                chooseBelow(resultCode, intent);

            } else if (null != mUploadCallbackAboveL) {

                //Uri数组的回调方式
                chooseAbove(resultCode, intent);

            } else {

                Toast.makeText(MainActivity.this, "发生错误", Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * 单个Uri的回调方法返回
     */
    private void chooseBelow(int resultCode, Intent intent) {
        // On RESULT_OK, a data URI is passed on, an intent without data gives null, and a null
        // intent (camera with EXTRA_OUTPUT) gives imageUri. Any other result gives null. The
        // callback is always cleared afterwards.
        Logger.e("FileChooser", "返回调用方法--chooseBelow");

        if (RESULT_OK == resultCode) {
            //更新资源库
            updatePhotos();
            if (null != intent) {
                Uri result = intent.getData();
                if (null != result) {
                    Logger.e("FileChooser", "系统返回URI：" + result.toString());
                    mUploadCallbackBelow.onReceiveValue(result);
                } else {
                    mUploadCallbackBelow.onReceiveValue(null);
                }
            } else {
                Logger.e("FileChooser", "自定义结果：" + imageUri.toString());
                mUploadCallbackBelow.onReceiveValue(imageUri);
            }
        } else {
            mUploadCallbackBelow.onReceiveValue(null);
        }
        mUploadCallbackBelow = null;
    }

    /**
     * Uri数组的回调方法返回
     */
    private void chooseAbove(int resultCode, Intent intent) {
        // A single pick arrives as getData and becomes a one-element array. Several picks arrive
        // in ClipData, e.g. three photos give a three-element array in ClipData order. A null
        // intent means the camera wrote to imageUri. Cancelling delivers null.
        Logger.e("FileChooser", "返回调用方法--chooseAbove");
        if (RESULT_OK == resultCode) {
            //更新资源库
            updatePhotos();
            if (null != intent) {
                Uri result = intent.getData();
                if (null != result) {
                    Uri[] uris = new Uri[]{result};
                    Logger.e("FileChooser", "系统返回URI：" + uris[0].toString());
                    mUploadCallbackAboveL.onReceiveValue(uris);
                } else {
                    //总共选择的图片数量
                    if (null != intent.getClipData()) {
                        ClipData mClipData = intent.getClipData();
                        int count = mClipData.getItemCount();
                        if (count > 0) {
                            Uri[] uris = new Uri[count];
                            for (int i = 0; i < count; i++) {
                                uris[i] = mClipData.getItemAt(i).getUri();
                            }
                            mUploadCallbackAboveL.onReceiveValue(uris);
                        }
                    } else {
                        mUploadCallbackAboveL.onReceiveValue(null);
                    }
                }
            } else {
                Logger.e("FileChooser", "自定义结果：" + imageUri.toString());
                mUploadCallbackAboveL.onReceiveValue(new Uri[]{imageUri});
            }
        } else {
            mUploadCallbackAboveL.onReceiveValue(null);
        }
        // Clearing the field lets the next onShowFileChooser store a fresh callback, and
        // onActivityResult stops seeing this one as pending.
        mUploadCallbackAboveL = null;
    }

    /**
     * 更新照相机照片到资源库
     */
    private void updatePhotos() {
        // Broadcasts a media-scan request for imageUri so that a captured photo shows up in the
        // gallery.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(imageUri);
        sendBroadcast(mediaScanIntent);
    }

    @Override
    protected void onResume() {
        // Listener access can change in system settings while the app is away, so it is checked
        // again on every resume to start or stop NoticeListener.
        isForeground = true;
        if (isEnabled()) {
            startMyService();
        } else {
            stopMyService();
        }
        super.onResume();
    }

    /**
     * 判断是否有通知的监听权限
     *
     * @return boolean
     */
    private boolean isEnabled() {
        // The secure setting holds colon-separated flattened component names. With app package
        // "p.app", "x.y/.S:p.app/.L" splits into two names, the second parses to package p.app,
        // and the method returns true. Unparseable entries are skipped.
        String pkgName = getPackageName();
        final String flat = Settings.Secure.getString(getContentResolver(),
                "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected void onPause() {

        isForeground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Logger.e("软件退出");
        // Pairs with registerMessageReceiver, which is called once per onCreate.
        hasReceiver = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Each tap clears the item's checked state so that no selection is shown. Home passes the
     * current user to lf, go and back move only when history allows and otherwise show a toast,
     * refresh reloads, and account opens lf's user dialog. Unknown ids return false.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {

            // 设置一次性点击
            item.setCheckable(false);
            item.setChecked(false);
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    lf.changeUser(getUserInfo());
                    return true;
                case R.id.navigation_go:
                    if (webView.canGoForward()) {
                        webView.goForward();
                    } else {
                        ToastUtil.showToast("不能再前进了");
                    }
                    return true;
                case R.id.navigation_back:
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        ToastUtil.showToast("不能再后退了");
                    }
                    return true;
                case R.id.navigation_refresh:
                    webView.reload();
                    return true;
                case R.id.navigation_account:
                    lf.showUserDialog();
                    return true;
            }
            return false;
        }

    };

    //for receive customer msg from jpush server
    private MessageReceiver mMessageReceiver;
    /**
     * The actions are registered with LocalBroadcastManager, so only broadcasts sent within this
     * app's process reach the receiver.
     */
    public static final String MESSAGE_RECEIVED_ACTION = "red.yyzkj.lsb.MESSAGE_RECEIVED_ACTION";
    public static final String REFRESH_URL_ACTION = "red.yyzkj.lsb.REFRESH_URL";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";
    public static final String KEY_URL = "url";

    /**
     * Called once from onCreate; onDestroy unregisters it and clears hasReceiver.
     */
    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(1000);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        filter.addAction(REFRESH_URL_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
        hasReceiver = true;
    }

    /**
     * An inner class, so it can call changeWebsite and setCostomMsg on this activity.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.i("收到广播" + intent.getAction());
            try {
                if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                    String messge = intent.getStringExtra(KEY_MESSAGE);
                    String extras = intent.getStringExtra(KEY_EXTRAS);
                    StringBuilder showMsg = new StringBuilder();
                    // A message "hi" with extras "{}" gives the toast text "message : hi\nextras :
                    // {}\n"; the extras line is added only when ExampleUtil.isEmpty reports it
                    // non-empty.
                    showMsg.append(KEY_MESSAGE + " : " + messge + "\n");
                    if (!ExampleUtil.isEmpty(extras)) {
                        showMsg.append(KEY_EXTRAS + " : " + extras + "\n");
                    }

                    setCostomMsg(showMsg.toString());

                }else if (REFRESH_URL_ACTION.equals(intent.getAction())) {
                    // The literal "url" here equals KEY_URL.
                    String url = intent.getStringExtra("url");
                    changeWebsite(url);

                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shows the composed push message as a toast.
     */
    private void setCostomMsg(String msg) {
        ToastUtil.showToast(this, msg);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back navigates the WebView while history exists, unless the current URL contains
        // lmscindex. Otherwise, or if webView or its URL is null and the check throws, the task
        // moves to the background instead of finishing. Other keys go to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            try {

                if (webView.canGoBack() && !(webView.getUrl().contains("lmscindex"))) {
                    webView.goBack();
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            moveTaskToBack(true);
            return true;

        }

        return super.onKeyDown(keyCode, event);

    }
}
