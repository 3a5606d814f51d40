/*
 * Keeps a static reference to the application for helpers that have no Context and sets up crash
 * reporting at start. Push setup and the device id lookup wait until initData is called.
 */
package red.yyzkj.lsb.application;

import android.app.Application;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.tencent.bugly.crashreport.CrashReport;

import red.yyzkj.lsb.util.DeviceIdUtil;

public class BaseApplication extends Application {
    private static final String TAG = "LSB-APP";

    public static BaseApplication baseApplication;

    public static String imei;

    public static boolean hasData;

    @Override
    public void onCreate() {
        Log.i(TAG, "[BaseApplication] onCreate");
        super.onCreate();

        baseApplication = this;

        CrashReport.initCrashReport(getApplicationContext(), "BUGLY_APP_ID", false);

    }

    public static String getJPushId(){
        return JPushInterface.getRegistrationID(baseApplication);
    }

    public static String getImei(){
        return imei;
    }

    /**
     * Because of hasData, the body runs once per process. It relies on onCreate having already set
     * baseApplication, and getImei returns null until it has run.
     */
    public static void initData(){
        if (hasData){return;}

        JPushInterface.setDebugMode(false); 	// 关闭调试日志
        JPushInterface.init(baseApplication);     		// 初始化 JPush

        imei = DeviceIdUtil.getDeviceId(baseApplication);

        Log.i(TAG, "imei="+imei);

        hasData = true;
    }
}
