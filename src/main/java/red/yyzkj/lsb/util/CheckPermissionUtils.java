/*
 * Reports whether storage-read and camera permissions are already granted; neither method asks the
 * user.
 */
package red.yyzkj.lsb.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class CheckPermissionUtils {

    public static boolean checkPermissionRead(Activity activity) {
        // Only checks the permission; on false, the caller has to request it.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkPermissionScan(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
}
