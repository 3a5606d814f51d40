/*
 * Keeps the saved accounts in preferences through SPUtils. saveUser writes the account both as the
 * current one and under its uid, and appends the uid to a comma-separated list only once. The
 * readers work from that list. removeUser drops the uid and its per-uid entry but leaves the
 * current-account entry as it is.
 */
package red.yyzkj.lsb.user;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

import red.yyzkj.lsb.entidy.UserInfo;
import red.yyzkj.lsb.util.SPUtils;

/**
 * The accounts saved on this device: each under "userInfo_" + uid, their uids in the order they
 * were added under "uids", and the current one under "userInfo".
 */
public class UserUtil {
    private static final String UIDS = "uids";

    /**
     * Splits the stored string on commas, so "12,34" gives [12, 34], and an empty value gives an
     * empty list rather than [""]. Uids must not contain commas, since they are joined and split
     * on them.
     */
    private static ArrayList<String> getUids(Context context) {
        String uids = (String) SPUtils.get(context, UIDS, "");
        ArrayList<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(uids)) {
            list.addAll(Arrays.asList(uids.split(",")));
        }
        return list;
    }

    public static void saveUser(Context context, UserInfo user) {
        SPUtils.putSerializableEntity(context, "userInfo", user);
        SPUtils.putSerializableEntity(context, "userInfo_" + user.getUid(), user);
        ArrayList<String> uids = getUids(context);
        // The list is rewritten only for a new uid, so saving an account again keeps its place in
        // the order.
        if (!uids.contains(user.getUid())) {
            uids.add(user.getUid());
            SPUtils.put(context, UIDS, TextUtils.join(",", uids));
        }
    }

    /**
     * Each field is overwritten only when data has that key; a missing key keeps the old value.
     * optString turns non-string values into text, so a numeric uid 12 becomes "12".
     */
    public static void refreshUser(UserInfo user, JSONObject data) {
        user.setUid(data.optString("uid", user.getUid()));
        user.setSuid(data.optString("suid", user.getSuid()));
        user.setSid(data.optString("sid", user.getSid()));
        user.setName(data.optString("name", user.getName()));
        user.setHeadimgurl(data.optString("headimgurl", user.getHeadimgurl()));
        user.setAppLoginKey(data.optString("appLoginKey", user.getAppLoginKey()));
        user.setIsAuthor(data.optString("isAuthor", user.getIsAuthor()));
    }

    /** One row "name(uid:UID)" for each saved account. */
    public static ArrayList<String> getUsers(Context context) {
        // A uid whose entry is missing or fails to deserialize is skipped, so there can be fewer
        // rows than getUserCount reports.
        ArrayList<String> rows = new ArrayList<>();
        for (String uid : getUids(context)) {
            UserInfo user = getUser(context, uid);
            if (user != null) {
                rows.add(user.getName() + "(uid:" + uid + ")");
            }
        }
        return rows;
    }

    public static int getUserCount(Context context) {
        return getUids(context).size();
    }

    public static UserInfo getFirstUser(Context context) {
        ArrayList<String> uids = getUids(context);
        // First means the earliest saved uid still in the list. The result is null when the list
        // is empty or that entry cannot be read.
        return uids.isEmpty() ? null : getUser(context, uids.get(0));
    }

    public static UserInfo getUser(Context context, String uid) {
        return (UserInfo) SPUtils.getSerializableEntity(context, "userInfo_" + uid);
    }

    public static boolean checkUser(Context context, String uid) {
        return getUids(context).contains(uid);
    }

    public static void removeUser(Context context, UserInfo user) {
        ArrayList<String> uids = getUids(context);
        // Removing an absent uid still rewrites the unchanged list and clears its per-uid key.
        uids.remove(user.getUid());
        SPUtils.put(context, UIDS, TextUtils.join(",", uids));
        SPUtils.putSerializableEntity(context, "userInfo_" + user.getUid(), null);
    }
}
