/*
 * Saves a picture from a URL into the shared gallery. A background thread downloads it through
 * BitmapUtil, inserts a JPEG entry into MediaStore, writes the image into it, and reports the
 * outcome with a toast.
 */
package red.yyzkj.lsb.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.OutputStream;

import red.yyzkj.lsb.application.BaseApplication;

public class ImageUtil {

    /** Downloads the picture and puts it into the gallery. */
    public static void saveImage(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread because the download blocks; ToastUtil posts to the
                // main thread, so toasting from here works.
                Bitmap bitmap = BitmapUtil.returnBitMap(url);
                if (bitmap == null) {
                    ToastUtil.showToast("图片下载失败");
                    return;
                }
                ContentValues values = new ContentValues();
                // The name is lsb_ followed by the current milliseconds, so saves made at
                // different moments get distinct names.
                values.put(MediaStore.Images.Media.DISPLAY_NAME, "lsb_" + System.currentTimeMillis() + ".jpg");
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                ContentResolver resolver = BaseApplication.baseApplication.getContentResolver();
                try {
                    Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    OutputStream out = resolver.openOutputStream(uri);
                    // Every picture is stored as JPEG at quality 90 of 100, whatever its original
                    // format.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                    ToastUtil.showToast("已保存到相册");
                } catch (Exception e) {
                    ToastUtil.showToast("保存失败");
                }
            }
        }).start();
    }
}
