package red.yyzkj.lsb.util;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class StringUtil {

    /** The query parameters of a link, or null when it has none. */
    public static Map<String, String> getParamMap(String url) {
        Uri uri = Uri.parse(url.trim());
        if (uri.isOpaque() || uri.getQueryParameterNames().isEmpty()) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            map.put(name, uri.getQueryParameter(name));
        }
        return map;
    }

    /** The text between start and the next end after it, or null when either is missing. */
    public static String getMiddleText(String text, String start, String end) {
        int from = text.indexOf(start);
        if (from < 0) {
            return null;
        }
        from += start.length();
        int to = text.indexOf(end, from);
        return to < 0 ? null : text.substring(from, to);
    }
}
