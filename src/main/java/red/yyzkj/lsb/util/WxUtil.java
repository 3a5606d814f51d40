/*
 * Reports whether WeChat is installed by delegating to the given IWXAPI instance.
 */
package red.yyzkj.lsb.util;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;

public class WxUtil {
    public static boolean isWeChatAppInstalled(Context context, IWXAPI api) {
        return api.isWXAppInstalled();
    }
}
