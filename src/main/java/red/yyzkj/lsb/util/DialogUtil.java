/*
 * Builds two alert dialogs. The agreement dialog records consent under a key tied to the saved
 * agreement version, so consent to one version is stored apart from another. The update dialog
 * starts the download through CheckVersionTask and, when the update is mandatory, can be neither
 * cancelled nor postponed.
 */
package red.yyzkj.lsb.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import red.yyzkj.lsb.activity.CopyRightActivity;
import red.yyzkj.lsb.net.CheckVersionTask;

public class DialogUtil {

    /** Agreeing stores "agreeXYShow" + the agreement version and ticks the agreement box. */
    public static void showAgreeDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("用户协议和隐私政策")
                .setMessage("请您务必仔细阅读《用户协议》和《隐私政策》,点击\"同意\"即表示您已阅读并同意全部条款。")
                .setCancelable(false)
                .setNegativeButton("不同意", null)
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For a saved agreement version 3, the key is agreeXYShow3. Declining only
                        // closes the dialog and stores nothing.
                        SPUtils.put(activity, "agreeXYShow" + NetWorkUtil.getXYVer(), true);
                        if (activity instanceof CopyRightActivity) {
                            ((CopyRightActivity) activity).setCheckAgree(true);
                        }
                    }
                })
                .show();
    }

    /** must_update "1" leaves no way but to update. */
    public static void showUploadApkDialog(final Context context, String msg, String name, final String url, String must_update) {
        // Only the exact string "1" makes the update mandatory; null, "0" or any other value
        // leaves it cancelable with a later button.
        boolean must = "1".equals(must_update);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("发现新版本 " + name)
                .setMessage(msg)
                .setCancelable(!must)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button still closes the dialog after starting the download, even for
                        // a mandatory update.
                        CheckVersionTask.startDownload(context, url);
                    }
                });
        if (!must) {
            builder.setNegativeButton("以后再说", null);
        }
        builder.show();
    }
}
