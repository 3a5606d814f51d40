/*
 * Drives a side menu that manages several saved accounts: switching between them, adding one from
 * a pasted link, removing or logging out, closing an account on the server, checking for updates
 * and opening notification settings. Every account change goes through changeUser, which posts
 * message 1 to the fragment's handler. The handler then passes the account's index URL to the host
 * activity through the setWebsite callback captured in onAttach, updates the name label, starts a
 * head-image download and closes the sliding pane. The static userInfo is the current account that
 * the dialogs act on and that the login callbacks refresh. The handler also takes account-list
 * strings as messages 2 and 3, to switch to or remove an account, and downloaded bitmaps as
 * message 0.
 */
package red.yyzkj.lsb.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import red.yyzkj.lsb.R;
import red.yyzkj.lsb.activity.LoginActivity;
import red.yyzkj.lsb.activity.MainActivity;
import red.yyzkj.lsb.adapter.UidListAdapter;
import red.yyzkj.lsb.entidy.UserInfo;
import red.yyzkj.lsb.log.Logger;
import red.yyzkj.lsb.net.CheckVersionTask;
import red.yyzkj.lsb.net.Http2Util;
import red.yyzkj.lsb.receiver.PushMessageReceiver;
import red.yyzkj.lsb.user.UserUtil;
import red.yyzkj.lsb.util.BitmapUtil;
import red.yyzkj.lsb.util.NetWorkUtil;
import red.yyzkj.lsb.util.OpenAutoStartUtil;
import red.yyzkj.lsb.util.SPUtils;
import red.yyzkj.lsb.util.StringUtil;
import red.yyzkj.lsb.util.ToastUtil;

public class LeftFragment extends Fragment {

    private TextView nameTv;
	private ImageView imgIv;
	private ListView lv;
	private Context mContext;
	/**
	 * Current account, static so it outlives a single fragment instance; onCreateView reloads it,
	 * showFirstUser replaces it and the login callbacks refresh it in place.
	 */
	public static UserInfo userInfo;
    /**
     * Host activity, cast in onAttach; it is given the index URL each time an account is shown.
     */
    private setWebsite website;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		mContext=getActivity();
		// Must be loaded before init, because init ends by showing this account through
		// changeUser.
		userInfo=UserInfo.getInstance(mContext);
		View view=inflater.inflate(R.layout.leftlayout, null);
		init(view);
		return view;
	}
	
	private void init(View view){
		nameTv=view.findViewById(R.id.name);
		imgIv=view.findViewById(R.id.image);
		lv=view.findViewById(R.id.lv);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Menu rows map to actions by position, so reordering the rows must be matched
                // here: 0 switch account, 1 add by link, 2 log out, 3 update check with the flag
                // true, 4 notification settings, 5 login screen, 6 close the activity, 7 close the
                // account on the server; any other position does nothing.
                switch (position) {
                    case 0:
                        showUserDialog();
                        break;
                    case 1:
                        showAddDialog();
                        break;
                    case 2:
                        showExitDialog();
                        break;
                    case 3:
                        CheckVersionTask.checkVersinon(mContext,true);
                        break;
                    case 4:
                        openNoticeSet();
                        break;
                    case 5:
                        backToLogin();
                        break;
                    case 6:
                        getActivity().finish();
                        break;
                    case 7:
                        showClearUserDialog();
                        break;
                }
            }
        });

		initJpushUrl();
	}
	
	
	/**
	 * A pending push URL takes priority over the normal start page: it is handed to MainActivity
	 * and then cleared so it opens only once. Otherwise the current account is shown, which loads
	 * its index page. The cast assumes the host is MainActivity.
	 */
	private void initJpushUrl(){
	    String jpushUrl=PushMessageReceiver.getJpushUrl();
        Log.i("读取jpushUrl", "jpushUrl="+jpushUrl);
        if(!TextUtils.isEmpty(jpushUrl)){
            MainActivity myactivity=(MainActivity)getActivity();
            myactivity.changeUrl(jpushUrl);
            PushMessageReceiver.setJpushUrl(null);
        }
        else{
            changeUser(userInfo);
        }
	}
	
	private void openNoticeSet(){
        AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
	    builder.setTitle("温馨提示");
	    builder.setMessage("请允许料商宝的通知使用权,允许后将会存在一个常驻通知栏,"
                +"保证推送消息可以及时收到,如不需要了可在此关闭。"
                +"(允许后请在设置→应用→应用启动管理中找到料码商城，设置为手动管理"
                +"(允许自启动,允许关联启动,允许后台活动))");
        builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {}});
        builder.setPositiveButton("设置通知",new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system notification-listener access screen through its settings action
                // string.
                startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
            }});
        builder.setNeutralButton("前往设置",new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sends the user to the auto-start settings screen so the app is allowed to run in
                // the background.
                OpenAutoStartUtil.jumpStartInterface(getContext());
            }});
        builder.show();
    }

    /**
     * Only after confirmation, this removes the account locally, refreshes the account list if it
     * has been built, asks the server to close the account, and then finishes the host activity
     * without waiting for the server's reply.
     */
    private void showClearUserDialog(){
	    if(userInfo==null){
            ToastUtil.showToast("此帐号已注销");
            return;
        }
        String curName=userInfo.getName();
        String curUid=userInfo.getUid();
        AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
        builder.setTitle("确认注销此账号["+curName+"("+curUid+")]?"
                +"注销此账号后平台将会删除相关用户信息，你就无法继续登录和使用");
        builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }});
        builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UserUtil.removeUser(mContext,userInfo);
                ArrayList<String> lists=UserUtil.getUsers(mContext);
                // the adapter only exists once the account list dialog has been opened
                if(adapter!=null){
                    adapter.setLists(lists);
                    adapter.notifyDataSetChanged();
                }
                toClearUser(userInfo);
                ToastUtil.showToast("注销成功");
                getActivity().finish();
            }});
        builder.show();
    }

    /**
     * Sends a request with the account's uid and sid and does not wait for it; the reply is only
     * logged, so a server-side failure is never shown to the user.
     */
    private static void toClearUser(UserInfo userinfo){
        Map<String, String> params = new HashMap<>();
        params.put("uid",userinfo.getUid());
        params.put("sid",userinfo.getSid());
        Http2Util.doPostAsyn(NetWorkUtil.getClearUserUrl(),params, new Http2Util.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                Logger.i("返回结果："+result);
            }
        });
    }

	
	/**
	 * Reached from handler message 3, with the account-list string passed as str; user is null
	 * when no stored account matches the uid cut from that string.
	 */
	private void showDeleteDialog(final UserInfo user,String str){
	    if(user==null){
            ToastUtil.showToast("此帐号已移除");
            return;
        }
        AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
        builder.setTitle("确认移除此号["+str+"]?移除将无法从切换账号登录");
        builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UserUtil.removeUser(mContext,user);
                ArrayList<String> lists=UserUtil.getUsers(mContext);
                // Relies on adapter having been created by showUserDialog.
                adapter.setLists(lists);
                adapter.notifyDataSetChanged();
                ToastUtil.showToast("移除成功");
            }
        });
        builder.show();
    }
	
    /**
     * Logging out removes only the local copy of the current account. showFirstUser then switches
     * to the first stored account, or opens the login screen when none is left.
     */
    private void showExitDialog(){
        if(userInfo==null){
            ToastUtil.showToast("此帐号已退出");
            return;
        }
        AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
        builder.setTitle("确认退出此号?退出将无法从切换账号登录");
        builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UserUtil.removeUser(mContext,userInfo);
                showFirstUser();
                ToastUtil.showToast("退出成功");
            }
        });
        builder.show();
    }

    private void showAddDialog(){
	    int userCount=UserUtil.getUserCount(mContext);
	    // Caps stored accounts at 100; once 100 are saved, the dialog is not shown.
	    if(userCount>=100){
            ToastUtil.showToast("添加账号数量超过限制，无法继续添加");
            return;
        }
        AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
        final EditText et=new EditText(mContext);
        et.setHint("网页登录后复制主页链接");
        builder.setTitle("此方式仅支持链接添加,其他方式添加请返回登录");
        builder.setView(et);
        builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String strinfo=et.getText().toString();
                if(strinfo!=null){
                    // The pasted link must yield both a non-empty uid and a non-empty sid
                    // parameter. Any input that does not ends at the unsupported-link toast.
                    Map<String,String> map=StringUtil.getParamMap(strinfo);
                    if(map!=null){
                        String uid = map.get("uid");
                        String sid= map.get("sid");
                        if(!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(sid)){
                            autoLoginBySid(uid,sid);
                            return;
                        }
                    }
                    ToastUtil.showToast("不支持的链接,请复制主页链接");
                }

            }
        });
        builder.show();
    }
	
	/**
	 * Fallback once the current account is gone. The first stored account becomes current, is
	 * saved as the active user and copied to MainActivity.userInfo, then shown. With no accounts
	 * left, the login screen opens. Because user is non-null whenever changeUser is called here,
	 * changeUser(null) cannot loop back into this method.
	 */
	private void showFirstUser(){
        UserInfo user=UserUtil.getFirstUser(mContext);
        userInfo=user;
        if(user!=null){
            UserInfo.saveUserInfo(mContext,user);
            MainActivity.userInfo=user;
            changeUser(user);
        }
        else{
            backToLogin();
	    }
    }
    /**
     * Built by showUserDialog and null until then; kept so the remove and close-account paths can
     * refresh the list and message 2 can dismiss uidDialog.
     */
    UidListAdapter adapter=null;
    AlertDialog uidDialog=null;
    public void showUserDialog(){
	    ArrayList<String> lists=UserUtil.getUsers(mContext);
        LayoutInflater inflater=LayoutInflater.from(mContext);
        ListView lv=(ListView)inflater.inflate(R.layout.uid_list_layout,null);
        // The adapter receives this fragment's handler, whose messages 2 and 3 carry an
        // account-list string.
        adapter=new UidListAdapter(getContext(),handler,lists);
        lv.setAdapter(adapter);
        AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
        builder.setTitle("请点击切换账号");
        builder.setView(lv);
        uidDialog=builder.show();
    }

	
	/**
	 * Plain-list alternative to showUserDialog. Tapping an entry passes the "(uid:" and ")"
	 * markers to getMiddleText and switches to the uid it returns. A null or empty list shows a
	 * no-data toast instead.
	 */
	public void showUserItemsDialog() {
	    final ArrayList<String> list=UserUtil.getUsers(mContext);
		if(list!=null && !list.isEmpty()){
            String[] array = new String[list.size()];
            list.toArray(array);

            AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
            builder.setTitle("请点击切换账号");
            builder.setItems(array, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String namestr=list.get(which);
                    if(namestr!=null){
                        String uidStr=StringUtil.getMiddleText(namestr, "(uid:", ")");
                        gotoUid(uidStr);
                    }
                }});
            builder.show();

        }else{
	        ToastUtil.showToast("暂无数据");
        }
	}
	
	public void gotoUid(String uid){
	    // Stored accounts are kept as serialized UserInfo under "userInfo_" plus the uid, for
	    // example "userInfo_1001". An unknown uid leaves the current account unchanged.
	    UserInfo user=(UserInfo)SPUtils.getSerializableEntity(mContext,"userInfo_"+uid);
	    if(user!=null) autoLogin(user.getUid(),user.getAppLoginKey());
    }
	

    /**
     * loginType 1 re-authenticates with the stored appLoginKey. Status 200 with data refreshes the
     * static userInfo, saves it, records loginuid and loginkey, and shows it. Status 403 only
     * shows the server's msg. Any other status, or a parse failure, ends at the expired-login
     * toast. An empty reply shows the network toast and then that toast too.
     */
    private void autoLogin(final String uid, final String appLoginKey) {
            Map<String, String> params = new HashMap<>();
            params.put("loginType","1");
            params.put("uid", uid);
            params.put("appLoginKey",appLoginKey);
            Http2Util.doPostAsyn(NetWorkUtil.getAutoLoginUrl(), params, new Http2Util.CallBack() {

                @Override
                public void onRequestComplete(String result) {
                    Logger.i("返回结果："+result);
                    if(!TextUtils.isEmpty(result)){
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.getInt("status")== 200) {
                                JSONObject jsonObj = jsonObject.getJSONObject("data");
                                if(jsonObj!=null){
                                    UserUtil.refreshUser(userInfo,jsonObj);
                                    UserInfo.saveUserInfo(mContext,userInfo);
                                    SPUtils.put(mContext,"loginuid",userInfo.getUid());
                                    SPUtils.put(mContext,"loginkey",userInfo.getAppLoginKey());
                                    changeUser(userInfo);
                                    return;
                                }
                            }
                            else if(jsonObject.getInt("status")== 403){
                                try {
                                    ToastUtil.showToast(mContext,jsonObject.getString("msg"));
                                } catch (Exception e) { }
                                return;
                            }
                        } catch (Exception e) { }
                    }
                    else{
                        ToastUtil.showToast("网络异常");
                    }
                    ToastUtil.showToast("登录失效,请重试");
                }
            });
        }

    /**
     * loginType 2 logs in with the uid and sid taken from a pasted link, after refusing a uid that
     * is already stored. A non-200 status shows the server's msg and still falls through to the
     * expired-login toast. Success saves the account the same way autoLogin does and confirms the
     * add.
     */
    private void autoLoginBySid(final String uid, final String sid) {
        if(UserUtil.checkUser(mContext,uid)){
            ToastUtil.showToast("此账号已添加，请勿重复添加");
            return;
        }
        //登录逻辑
        Map<String, String> params = new HashMap<>();
        params.put("loginType","2");
        params.put("uid", uid);
        params.put("sid",sid);
        Http2Util.doPostAsyn(NetWorkUtil.getAutoLoginUrl(), params, new Http2Util.CallBack() {
            @Override
            public void onRequestComplete(String result) { Logger.i("返回结果："+result);
                if(!TextUtils.isEmpty(result)){
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getInt("status")!= 200) {
                            ToastUtil.showToast(mContext,jsonObject.getString("msg"));
                        }
                        else{
                            JSONObject jsonObj = jsonObject.getJSONObject("data");
                            if(jsonObj!=null){
                                UserUtil.refreshUser(userInfo,jsonObj);
                                UserInfo.saveUserInfo(mContext,userInfo);
                                SPUtils.put(mContext,"loginuid",userInfo.getUid());
                                SPUtils.put(mContext,"loginkey",userInfo.getAppLoginKey());
                                changeUser(userInfo);
                                ToastUtil.showToast("添加成功");
                                return;
                            }
                        }
                    } catch (Exception e) { }
                }
                else{
                    ToastUtil.showToast("网络异常");
                }
                ToastUtil.showToast("登录状态失效,请重新登录");
            }
        });
    }
	
	/**
	 * Created with the no-argument constructor, so it runs messages on the looper of the thread
	 * that built the fragment. changeUser and setHeadImg post to it so that view updates happen on
	 * that thread.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Message 0 carries a downloaded head image.
			if(msg.what==0){
				Bitmap pic=(Bitmap)msg.obj;
				imgIv.setImageBitmap(pic);
			}
			else if (msg.what==1) {
				// The steps run in order inside one try, so an exception in any step skips the
				// ones after it, including saving newuid, and is only printed.
				try {
					UserInfo info=(UserInfo)msg.obj;
					String websitestr= NetWorkUtil.getIndexUrl(info);
					website.changeWebsite(websitestr);
					
					// The "(uid:" and ")" markers written here are the ones codes 2 and 3 and
					// showUserItemsDialog cut the uid back out with.
					String name=info.getName()+"(uid:"+info.getUid()+")";
					nameTv.setText(name);
					setHeadImg(info);
					
					MainActivity.spl.closePane();

                    SPUtils.put(mContext,"newuid",info.getUid());
				} catch (Exception e) { e.printStackTrace(); }				
			}
			else if(msg.what==2){
			    // Message 2 switches to the account named in the entry and then dismisses the list
			    // dialog opened by showUserDialog.
			    String uidStr=(String)msg.obj;
                if(uidStr!=null){
                    String uid=StringUtil.getMiddleText(uidStr, "(uid:", ")");
                    gotoUid(uid);
                    uidDialog.dismiss();
                }
            }
            else if(msg.what==3){
                // Message 3 looks up the account named in the entry and asks for confirmation
                // before removing it.
                String uidStr=(String)msg.obj;
                if(uidStr!=null){
                    String uid=StringUtil.getMiddleText(uidStr, "(uid:", ")");
                    UserInfo user=UserUtil.getUser(getContext(),uid);
                    showDeleteDialog(user,uidStr);
                }
            }

		}
	};
	
	/**
	 * Single entry point for showing an account; null falls back to showFirstUser. It posts to the
	 * handler instead of touching views, so callers on other threads can use it.
	 */
	public void changeUser(UserInfo user){
        if(user==null){
            showFirstUser();
            return;
        }
        Message msg=new Message();
        msg.what=1;
        msg.obj=user;
        handler.sendMessage(msg);
    }
	
	/**
	 * Downloads the head image on a new thread. Only a non-null bitmap is posted as message 0, so
	 * a failed download keeps the previous image.
	 */
	public void setHeadImg(final UserInfo userInfo){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap pic=BitmapUtil.returnBitMap(userInfo.getHeadimgurl());
				if(pic!=null){
					Message msg=new Message();
					msg.what=0;
					msg.obj=pic;
					handler.sendMessage(msg);
				}				
			}
		}).start();
	}
	
	/**
	 * Opens LoginActivity and finishes the host, so Back does not return to this menu.
	 */
	public void backToLogin(){
		Intent intent=new Intent(mContext, LoginActivity.class);
		startActivity(intent);
		getActivity().finish();
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must implement setWebsite, or this cast throws ClassCastException during
		// attach.
		website=(setWebsite) context;
	}

	public interface setWebsite{
		void changeWebsite(String website);   //接口回调，用于改变主页内网站
	}

}
