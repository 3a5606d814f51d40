/*
 * Sends the REFRESH_URL action with the url as a "url" extra; only receivers registered with
 * LocalBroadcastManager in this process get it.
 */
package red.yyzkj.lsb.broadcast;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BroadcastUtil {
    public static void sendBroadcastToRefreshUrl(Context context,String url){
		Intent intent =new Intent("red.yyzkj.lsb.REFRESH_URL");//广播类型
        intent.putExtra("url", url);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);//发送自定义广播
    }
}
