package red.yyzkj.lsb.util;

import android.os.Environment;

public class Constants {
    /** Public folder the DownloadManager saves the update to, and its absolute path. */
    public static final String APK_PATH = Environment.DIRECTORY_DOWNLOADS;
    public static final String APK_PATH_ABSOULT = Environment.getExternalStoragePublicDirectory(APK_PATH).getAbsolutePath() + "/";
}
