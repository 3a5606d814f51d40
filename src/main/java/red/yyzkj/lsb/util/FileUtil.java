/*
 * Deletes the file if it exists; the result of delete is ignored.
 */
package red.yyzkj.lsb.util;

import java.io.File;

public class FileUtil {
    public static void deleteLocal(File file) {
        if (file.exists()) {
            file.delete();
        }
    }
}
