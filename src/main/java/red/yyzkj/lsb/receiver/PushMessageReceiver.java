/*
 * Handles two push SDK broadcasts. A received custom message is relayed as a local broadcast with
 * its text and extras, but only while MainActivity reports it is in front. An opened notification
 * whose extras JSON holds a url goes to MainActivity through BroadcastUtil when
 * MainActivity.hasReceiver is set. Otherwise the url is kept in jpushUrl and the app's launch
 * screen is started.
 */
package red.yyzkj.lsb.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;

import red.yyzkj.lsb.activity.MainActivity;
import red.yyzkj.lsb.broadcast.BroadcastUtil;
import red.yyzkj.lsb.log.Logger;
import red.yyzkj.lsb.util.ExampleUtil;

/**
 * The push SDK's broadcasts: a custom message goes to the main screen while it is in front; an
 * opened notification's "url" extra goes to the running main screen, or waits in jpushUrl for the
 * main screen that the app's start opens.
 */
public class PushMessageReceiver extends BroadcastReceiver {

    /**
     * Static, so it lasts only as long as the process; it is set here and by setJpushUrl, and
     * nothing in this class clears it.
     */
    private static String jpushUrl;

    public static String getJpushUrl() {
        return jpushUrl;
    }

    public static void setJpushUrl(String url) {
        jpushUrl = url;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }
        String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
        Logger.i("[PushMessageReceiver] " + intent.getAction() + " extras=" + extras);
        if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            // While the main screen is not in front, the message is neither relayed nor kept.
            if (MainActivity.isForeground) {
                Intent msgIntent = new Intent(MainActivity.MESSAGE_RECEIVED_ACTION);
                msgIntent.putExtra(MainActivity.KEY_MESSAGE, bundle.getString(JPushInterface.EXTRA_MESSAGE));
                if (!ExampleUtil.isEmpty(extras)) {
                    msgIntent.putExtra(MainActivity.KEY_EXTRAS, extras);
                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);
            }
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            String url = null;
            try {
                // Extras that are not valid JSON throw and are caught, leaving url null. optString
                // gives "" for an absent key, so both cases stop at the empty check below.
                url = new JSONObject(extras).optString(MainActivity.KEY_URL);
            } catch (Exception e) {
            }
            if (TextUtils.isEmpty(url)) {
                return;
            }
            // When hasReceiver is true, the url goes out at once. Otherwise it waits in jpushUrl,
            // and the launch intent needs FLAG_ACTIVITY_NEW_TASK because a receiver's context is
            // not an activity.
            if (MainActivity.hasReceiver) {
                BroadcastUtil.sendBroadcastToRefreshUrl(context, url);
            } else {
                jpushUrl = url;
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launch);
            }
        }
    }
}
