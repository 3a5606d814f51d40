/*
 * Navigation helpers: one loads the account's customer-service page in the main screen, the other
 * starts any activity from the application context.
 */
package red.yyzkj.lsb.util;

import android.content.Intent;

import red.yyzkj.lsb.activity.MainActivity;
import red.yyzkj.lsb.application.BaseApplication;

public class ActUtil {

    /** Loads the customer service page in the main screen. */
    public static void gotoKFIndex(MainActivity activity) {
        activity.changeUrl(NetWorkUtil.getPageUrl("kfIndex", activity.getUserInfo()));
    }

    public static void startAct(Class<?> cls) {
        Intent intent = new Intent(BaseApplication.baseApplication, cls);
        // NEW_TASK is required because the application context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseApplication.baseApplication.startActivity(intent);
    }
}
