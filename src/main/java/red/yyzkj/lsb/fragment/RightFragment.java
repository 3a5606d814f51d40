/*
 * Hosts the right-hand pane: it binds a web view and two header icons, builds an overflow popup
 * menu, and routes menu choices to support, about, share or QR scanning. Scanning first checks the
 * camera permission. It explains the need in a dialog, then asks through an activity-result
 * launcher, and on grant starts the capture activity for a result. The returned text is matched on
 * marker substrings, its query parameters are parsed, and the matching page URL is handed to the
 * host MainActivity. A second permission path through EasyPermissions reports grants and permanent
 * denials with toasts and a settings dialog.
 */
package red.yyzkj.lsb.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import red.yyzkj.lsb.R;
import red.yyzkj.lsb.activity.AboutUsActivity;
import red.yyzkj.lsb.activity.MainActivity;
import red.yyzkj.lsb.activity.MyCaptureNewActivity;
import red.yyzkj.lsb.util.ActUtil;
import red.yyzkj.lsb.util.CheckPermissionUtils;
import red.yyzkj.lsb.util.NetWorkUtil;
import red.yyzkj.lsb.util.SPUtils;
import red.yyzkj.lsb.util.ShareUtil;
import red.yyzkj.lsb.util.StringUtil;
import red.yyzkj.lsb.util.ToastUtil;

public class RightFragment extends Fragment implements EasyPermissions.PermissionCallbacks {
    /**
     * Request code passed to startActivityForResult in gotoScan; onActivityResult only handles
     * results carrying this same value.
     */
    int REQUEST_CODE = 10086;
    /**
     * Looked up by fragment ID at the end of init; it is null if the activity holds no fragment
     * under that ID.
     */
    LeftFragment lf;
    private ImageView ivMore;
    private ImageView ivShow;
    private WebView wv;
    /**
     * Assigned in onCreateView right after init, so it is only safe to read from handlers that run
     * after the view is created, such as click listeners.
     */
    private MainActivity  mAct;

    /**
     * Shared by the request in cameraTask, the AfterPermissionGranted annotation and the settings
     * dialog, so EasyPermissions can tie its callbacks back to this flow.
     */
    public static final int REQUEST_CAMERA_PERM = 0x65;

    /**
     * 请求使用相机权限
     */

    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
                        @Override
                        public void onActivityResult(Boolean isGranted) {
                            // The launcher is registered in a field initializer, which runs before
                            // the fragment is created as the Activity Result API requires; only a
                            // grant continues to the scanner, and a denial is silently ignored.
                            if (isGranted) {
                                gotoScan();
                            }
                        }
                    }
            );

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i("test==", "RightFragment onCreateView");
        View view = inflater.inflate(R.layout.rightlayout, null);
        init(view);
        // The cast assumes the fragment always lives in MainActivity; the share and scan paths all
        // go through mAct.
        mAct = (MainActivity) getActivity();
        return view;
    }

    /**
     * 已有相机权限时直接扫码，否则先申请权限
     */

    private void initPermission() {
        // When CheckPermissionUtils reports the scan permission present the explanation dialog is
        // skipped; otherwise the user is asked first.
        if(CheckPermissionUtils.checkPermissionScan(getActivity())){
            gotoScan();
        } else {
            applyPermission();
        }

    }
    /**
     * 申请权限的流程
     */
    private void applyPermission() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("权限请求");
        builder.setMessage("为了扫一扫识别二维码内容，我们需要访问您的相机，点击确定后将申请权限。");
        // Cancel only closes the dialog; no permission request is made.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The answer arrives in the launcher callback above, which opens the scanner only
                // on grant.
                requestPermissionLauncher.launch(Manifest.permission.CAMERA);
            }
        });
        builder.show();
    }


    private void init(View view) {
        wv = view.findViewById(R.id.wv);
        ivShow = view.findViewById(R.id.image_show);
        ivShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the sliding pane through a static field on MainActivity, so that field
                // must be set before this icon is tapped.
                MainActivity.spl.openPane();
            }
        });

        ivMore = view.findViewById(R.id.image_more);
        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new popup is built on every tap, so the menu variant always follows the
                // currently stored switch value.
                PopupMenu popup = new PopupMenu(getActivity(), ivMore);

                // Only a stored value equal to "1" selects the alternate menu resource; any other
                // result picks the standard one.
                if ("1".equals(SPUtils.get(getActivity(), "pd_wxlogin_switch", ""))) {
                    popup.getMenuInflater()
                            .inflate(R.menu.more_wx, popup.getMenu());
                } else {
                    popup.getMenuInflater()
                            .inflate(R.menu.more, popup.getMenu());
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        doMenuClick(item.getItemId());
                        // Returning true marks the click as handled.
                        return true;
                    }
                });
                popup.show();
            }
        });
        // The left fragment is found through the activity's fragment manager, so it must already
        // be attached under that ID when init runs.
        lf = ((LeftFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_left));
    }

    /**
     * 处理“更多”菜单项的点击
     */
    public void doMenuClick(int itemId) {
        // IDs not listed here, from either menu resource, fall through to default and do nothing.
        switch (itemId) {
            case R.id.more_kefu:
                ActUtil.gotoKFIndex(mAct);
                break;
            case R.id.more_about:
                ActUtil.startAct(AboutUsActivity.class);
                break;
            case R.id.more_share_zone:
                // Both share options build the link from the current user info held by the
                // activity.
                ShareUtil.toShareAppToZone(NetWorkUtil.getShareUrl(mAct.getUserInfo()));

                break;
            case R.id.more_share_friend:
                ShareUtil.toShareAppToFriend(NetWorkUtil.getShareUrl(mAct.getUserInfo()));
                break;
            case R.id.more_scan:
                // Scanning goes through the permission check rather than straight to gotoScan.
                initPermission();
                break;
            default:
                break;
        }
    }


    public void gotoScan() {
        startActivityForResult(new Intent(getContext(), MyCaptureNewActivity.class), REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        if (requestCode == REQUEST_CODE) {
            // Backing out of the scanner can return no intent or no extras; both cases end
            // quietly.
            if (data == null) {
                return;
            } else {
                Bundle bundle = data.getExtras();
                if (bundle == null) {
                    return;
                }
                // RESULT_TYPE 1 carries decoded text and 0 means decoding failed; getInt returns 0
                // for a missing key, so that also shows the failure toast, while other values are
                // ignored.
                if (bundle.getInt("RESULT_TYPE") == 1) {
                    String result = bundle.getString("RESULT_STRING");
                    toDoScanCode(result);
                } else if (bundle.getInt("RESULT_TYPE") == 0) {
                    ToastUtil.showToast("解析二维码失败");
                }
            }
        }
    }

    /**
     * 扫码处理
     * @param result
     */
    public void toDoScanCode(String result) {
        String pid, sgid;
        // Null or empty text is dropped without any message.
        if (TextUtils.isEmpty(result)) {
            return;
        }

        // Markers are tested in order with contains, so text holding several takes the first
        // matching branch; for example text containing both scanPid and scanGroup opens the
        // product page.
        if (result.contains("scanPid") || result.contains("scanPrd")) {
            Map<String, String> map = StringUtil.getParamMap(result);
            if (map != null) {
                // A missing spid key gives a null pid, which is still passed on to the URL
                // builder.
                pid = map.get("spid");

                String url = NetWorkUtil.getShowProUrl(mAct.getUserInfo(), pid);
                mAct.changeUrl(url);
                // Each matched branch returns early; only unmatched text or a null parameter map
                // reaches the failure toast at the end.
                return;
            }

        } else if (result.contains("scanGroup")) {
            Map<String, String> map = StringUtil.getParamMap(result);
            if (map != null) {
                sgid = map.get("sgid");
                String url = NetWorkUtil.getShowGroupUrl(mAct.getUserInfo(), sgid);
                mAct.changeUrl(url);
                return;
            }
        } else if (result.contains("scanGzm")){
            Map<String, String> map = StringUtil.getParamMap(result);
            if (map != null){
                String  ugid = map.get("ugid");
                String url = NetWorkUtil.getShowGZMUrl(mAct.getUserInfo(), ugid);
                mAct.changeUrl(url);
                return;
            }
        }

        ToastUtil.showToast("处理失败(无法处理此二维码)");
    }

    @Override
    public WebView getView() {
        // Overrides Fragment.getView with a narrower return type, so callers get the web view
        // rather than the inflated root.
        return wv;
    }

    /**
     * 有相机权限时执行菜单操作，否则通过 EasyPermissions 申请
     *
     * @param menuItemId
     */
    @AfterPermissionGranted(REQUEST_CAMERA_PERM)
    public void cameraTask(int menuItemId) {
        // Runs the menu action directly when the camera is granted; otherwise EasyPermissions asks
        // for it under REQUEST_CAMERA_PERM.
        if (EasyPermissions.hasPermissions(getContext(), Manifest.permission.CAMERA)) {
            doMenuClick(menuItemId);
        } else {
            //Request Permission
            EasyPermissions.requestPermissions(this, "需要请求camera权限", REQUEST_CAMERA_PERM, Manifest.permission.CAMERA);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Toast.makeText(getActivity(), "执行onPermissionsGranted()...", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {

        Toast.makeText(getActivity(), "执行onPermissionsDenied()...", Toast.LENGTH_SHORT).show();

        // The settings dialog appears only when the user has chosen not to be asked again, since a
        // fresh request would no longer show a system prompt.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setRationale("当前App需要申请camera权限,需要打开设置页面么?")
                    .setTitle("权限申请")
                    .setPositiveButton("确认")
                    .setNegativeButton("取消")
                    .setRequestCode(REQUEST_CAMERA_PERM)
                    .build()
                    .show();
        }

    }

}
