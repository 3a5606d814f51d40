/*
 * Reads this app's version code and version name from the package manager.
 */
package red.yyzkj.lsb.util;

import android.content.Context;
import android.content.pm.PackageInfo;

public class VersionUtils {

    /**
     * A lookup failure is rethrown as IllegalStateException, so callers need not catch a checked
     * exception.
     */
    private static PackageInfo info(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static int getVersion(Context context) {
        return info(context).versionCode;
    }

    public static String getVersionName(Context context) {
        return info(context).versionName;
    }
}
