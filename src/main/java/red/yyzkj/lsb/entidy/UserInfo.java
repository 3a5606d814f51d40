/*
 * Serializable holder of the logged-in user's fields, with one cached instance per process.
 * getInstance loads it on first use from the "userInfo" entry in SPUtils, or starts an empty one.
 * saveUserInfo replaces the cache and persists the object through UserUtil so the two stay in
 * step.
 */
package red.yyzkj.lsb.entidy;

import android.content.Context;

import java.io.Serializable;

import red.yyzkj.lsb.user.UserUtil;
import red.yyzkj.lsb.util.SPUtils;

public class UserInfo implements Serializable {

    /**
     * Java deserialization rejects objects written with a different value, so changing it would
     * make users already saved in serialized form unreadable.
     */
    private static final long serialVersionUID = 4893212886615646582L;
    private static UserInfo userInfo;

    /**
     * 单例获取
     */
    public static UserInfo getInstance(Context context) {

        // Only the first call reads storage; later calls return the cached object, so writes that
        // bypass saveUserInfo are not seen here.
        if (userInfo == null){
            Object object = SPUtils.getSerializableEntity(context,"userInfo");
            if (object != null){
                userInfo = (UserInfo)object;
            }else {
                userInfo = new UserInfo();
            }
        }
        return userInfo;
    }

    String uid;//用户id
    String suid;
    String sid;
    String name;//姓名
    String headimgurl;//头像
    String appLoginKey;//登录key
    String isAuthor;

    public String getUid() {
        return uid;
    }
    public String getSuid() {
        return suid;
    }
    public void setSuid(String suid) {
        this.suid = suid;
    }
    public void setUid(String uid) {
        this.uid = uid;
    }
    public String getSid() {
        return sid;
    }
    public void setSid(String sid) {
        this.sid = sid;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getHeadimgurl() {
        return headimgurl;
    }
    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }
    public String getAppLoginKey() {
        return appLoginKey;
    }

    public void setAppLoginKey(String appLoginKey) {
        this.appLoginKey = appLoginKey;
    }

    public String getIsAuthor() {
        return isAuthor;
    }

    public void setIsAuthor(String isAuthor) {
        this.isAuthor = isAuthor;
    }

    public static void saveUserInfo(Context context, UserInfo entity){
        // Assigning the cache here keeps getInstance returning the same object that is being
        // persisted.
        userInfo = entity;
        UserUtil.saveUser(context,entity);
    }

    @Override
    public String toString() {
        return "UserInfo{" +
                "uid='" + uid + '\'' +
                ", suid='" + suid + '\'' +
                ", sid='" + sid + '\'' +
                ", name='" + name + '\'' +
                ", headimgurl='" + headimgurl + '\'' +
                ", appLoginKey='" + appLoginKey + '\'' +
                ", isAuthor='" + isAuthor + '\'' +
                '}';
    }
}
