/*
 * Builds every server address by appending a path to one base URL, and for account pages also the
 * uid and sid as query parameters. It also stores the server's public-data fields through SPUtils
 * and reads the agreement version back from them.
 */
package red.yyzkj.lsb.util;

import android.content.Context;

import org.json.JSONObject;

import java.util.Iterator;

import red.yyzkj.lsb.R;
import red.yyzkj.lsb.application.BaseApplication;
import red.yyzkj.lsb.entidy.UserInfo;

/**
 * The shop server's addresses. The base URL is the string resource server_url.
 */
public class NetWorkUtil {

    /**
     * Read from resources on each call. Paths are appended without a separator, so the resource
     * value must supply the trailing slash.
     */
    public static String getBaseReqUrl() {
        return BaseApplication.baseApplication.getString(R.string.server_url);
    }

    public static String getLoginUrl() {
        return getBaseReqUrl() + "toAppLogin";
    }

    public static String getAutoLoginUrl() {
        return getBaseReqUrl() + "toAppAutoLogin";
    }

    public static String getPublicDataUrl() {
        return getBaseReqUrl() + "toAppGetPublicData";
    }

    public static String getPayUrl() {
        return getBaseReqUrl() + "toAppPay";
    }

    public static String getClearUserUrl() {
        return getBaseReqUrl() + "toAppClearUser";
    }

    public static String getCheckUpdateUrl() {
        return getBaseReqUrl() + "toAppCheckUpdate";
    }

    /** A page of the site for this account; "lmscindex" is the home page. */
    static String getPageUrl(String page, UserInfo user) {
        // Values are appended without URL encoding, so uid 12 and sid ab give page?uid=12&sid=ab;
        // a null field appears as the text null.
        return getBaseReqUrl() + page + "?uid=" + user.getUid() + "&sid=" + user.getSid();
    }

    public static String getIndexUrl(UserInfo user) {
        return getPageUrl("lmscindex", user);
    }

    public static String getShareUrl(UserInfo user) {
        return getPageUrl("share", user);
    }

    public static String getShowProUrl(UserInfo user, String pid) {
        // Further parameters start with & because getPageUrl has already opened the query.
        return getPageUrl("showPro", user) + "&pid=" + pid;
    }

    public static String getShowGroupUrl(UserInfo user, String sgid) {
        return getPageUrl("showGroup", user) + "&sgid=" + sgid;
    }

    public static String getShowGZMUrl(UserInfo user, String ugid) {
        return getPageUrl("showGzm", user) + "&ugid=" + ugid;
    }

    /** Stores each public-data field as "pd_" + its key. */
    public static void saveData(Context context, JSONObject data) {
        // Each key is stored as "pd_" + key, with its value as text from optString, so numbers and
        // nested objects are saved as strings. For example, xy_ver becomes pd_xy_ver, which
        // getXYVer reads.
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            SPUtils.put(context, "pd_" + key, data.optString(key));
        }
    }

    /** The saved version of the user agreement. */
    public static String getXYVer() {
        // Returns the given default until saveData has stored xy_ver.
        return (String) SPUtils.get(BaseApplication.baseApplication, "pd_xy_ver", "");
    }
}
