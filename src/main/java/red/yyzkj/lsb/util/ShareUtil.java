/*
 * Four public entry points choose image or web-page content and the WeChat scene, and all of them
 * end in send, which builds a request for the WeChat SDK. Image shares first download the picture
 * on a new thread and add a small thumbnail. Web-page shares are built on the calling thread, with
 * the app name as the title.
 */
package red.yyzkj.lsb.util;

import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

import red.yyzkj.lsb.R;
import red.yyzkj.lsb.application.BaseApplication;

/** Shares to a WeChat friend (session) or moments (timeline). */
public class ShareUtil {

    public static void toShareFriend(String picUrl) {
        shareImage(picUrl, SendMessageToWX.Req.WXSceneSession);
    }

    public static void toShareZone(String picUrl) {
        shareImage(picUrl, SendMessageToWX.Req.WXSceneTimeline);
    }

    public static void toShareAppToFriend(String url) {
        shareWebpage(url, SendMessageToWX.Req.WXSceneSession);
    }

    public static void toShareAppToZone(String url) {
        shareWebpage(url, SendMessageToWX.Req.WXSceneTimeline);
    }

    private static void shareImage(final String picUrl, final int scene) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = BitmapUtil.returnBitMap(picUrl);
                if (bitmap == null) {
                    ToastUtil.showToast("图片下载失败");
                    return;
                }
                WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bitmap));
                // The thumbnail is scaled to 120 by 120 pixels, ignoring the aspect ratio, and
                // compressed by toBytes as JPEG at quality 80.
                msg.thumbData = toBytes(Bitmap.createScaledBitmap(bitmap, 120, 120, true));
                send(msg, "img", scene);
            }
        }).start();
    }

    private static void shareWebpage(String url, int scene) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = BaseApplication.baseApplication.getString(R.string.app_name);
        // The description is the invitation text followed by the app name taken from the title.
        msg.description = "邀请您使用" + msg.title;
        send(msg, "webpage", scene);
    }

    private static void send(WXMediaMessage msg, String type, int scene) {
        // Creates an API handle from the application context for each share, using the app id
        // string given here.
        IWXAPI api = WXAPIFactory.createWXAPI(BaseApplication.baseApplication, "YOUR_WX_APP_ID");
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is the type followed by the current milliseconds, for example img
        // then the time, so each request has its own id.
        req.transaction = type + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    private static byte[] toBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }
}
