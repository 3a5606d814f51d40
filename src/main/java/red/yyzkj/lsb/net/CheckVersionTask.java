/*
 * Checks a server for a newer build and installs it. checkVersinon posts to the update URL and
 * compares the returned version_code with the installed one; when the server's is higher it hands
 * the details to a dialog helper. startDownload fetches the package into the app's external
 * Downloads folder behind a progress dialog, then launches the package installer. openAPK launches
 * the installer for an existing path, and downloadApk queues the download with the system
 * DownloadManager instead. The static progressDialog is replaced on each download and read by the
 * listener callbacks, and isInit makes the HTTP client config apply once.
 */
package red.yyzkj.lsb.net;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.ansen.http.entity.HttpConfig;
import com.ansen.http.net.HTTPCaller;

import io.github.lizhangqu.coreprogress.ProgressUIListener;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

import red.yyzkj.lsb.util.Constants;
import red.yyzkj.lsb.util.DialogUtil;
import red.yyzkj.lsb.util.FileUtil;
import red.yyzkj.lsb.util.NetWorkUtil;
import red.yyzkj.lsb.util.ToastUtil;
import red.yyzkj.lsb.util.VersionUtils;

public class CheckVersionTask {
    public static ProgressDialog progressDialog;
    private static boolean isInit;

    public static void checkVersinon(Context context, boolean isshow) {
        HashMap<String, String> params = new HashMap<String, String>();
        // Posts with an empty parameter map; a null result is treated as a network error.
        Http2Util.doPostAsyn(NetWorkUtil.getCheckUpdateUrl(), params, new Http2Util.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                System.out.println("返回结果：" + result);
                if (result == null) {
                    ToastUtil.showToast(context, "网络异常");
                } else {
                    try {
                        JSONObject jobj = new JSONObject(result);
                        // A status other than 200 shows the server's msg text; any JSON error,
                        // such as a missing key, is caught and only printed.
                        if (jobj.getInt("status") == 200) {
                            JSONObject data = jobj.getJSONObject("data");
                            if (data == null) {
                                ToastUtil.showToast(context, "返回数据异常");
                            } else {
                                int verInt = data.getInt("version_code");
                                int localInt = VersionUtils.getVersion(context);
                                // An update is offered only when the server code is strictly
                                // greater: server 12 against installed 11 prompts, while 12
                                // against 12 does not.
                                if (verInt > localInt) {
                                    String must_update = null;
                                    // must_update is optional and stays null when absent; the
                                    // other three fields are read with getString, which throws
                                    // into the catch if any is missing.
                                    if (data.has("must_update")) {
                                        must_update = data.getString("must_update");
                                    }
                                    String version_msg = data.getString("version_msg");
                                    String version_name = data.getString("version_name");
                                    String download_url = data.getString("download_url");
                                    DialogUtil.showUploadApkDialog(context, version_msg, version_name, download_url, must_update);
                                } else {
                                    // isshow gates the up-to-date toast, so a silent check shows
                                    // nothing when no update exists.
                                    if (isshow) {
                                        ToastUtil.showToast(context, "当前已是最新版本");
                                    }
                                }
                            }
                        } else {
                            ToastUtil.showToast(context, jobj.getString("msg"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public static void startDownload(final Context context, String downloadUrl) {
        initHttp();
        final String fileSavePath;
        System.out.println("downloadUrl：" + downloadUrl);

        // A fresh dialog is stored in the static field on each call, and the listener below reads
        // it through that field.
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("正在下载新版本。。。");
        progressDialog.setCancelable(false);

        // getSaveFilePath deletes any earlier copy, so each download writes to an empty target
        // file.
        fileSavePath = getSaveFilePath(context);
        System.out.println("fileSavePath1：" + fileSavePath);

        HTTPCaller.getInstance().downloadFile(downloadUrl, fileSavePath, null, new ProgressUIListener() {
            @Override
            public void onUIProgressStart(long totalBytes) {
                // Progress is counted in units of 1024 bytes; for example a 5,242,880-byte file
                // gives a maximum of 5120.
                progressDialog.setMax((int) totalBytes / 1024);
                progressDialog.show();
            }

            @Override
            public void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed) {
                progressDialog.setProgress((int) numBytes / 1024);
            }

            @Override
            public void onUIProgressFinish() {
                progressDialog.dismiss();
                // Installation starts only after the listener reports completion, using the same
                // path the file was written to.
                installApk(context, fileSavePath);
            }

        });
    }

    private static void initHttp() {
        // Guard so the shared HTTPCaller instance is configured only once.
        if (isInit) {
            return;
        }
        // 更改默认的http配置信息
        HttpConfig httpConfig = new HttpConfig();
        httpConfig.setAgent(true);
        // 设置是否支持log打印
        httpConfig.setDebug(true);
        httpConfig.setTagName("lsb");
        HTTPCaller.getInstance().setHttpConfig(httpConfig);
        isInit = true;
    }

    private static void installApk(Context mContext, String fileName) {
        File file = new File(fileName);
        Intent install = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        // From Android N a file URI can't be handed to another app, so a FileProvider content URI
        // with a read grant is used; the authority is the package name plus .FileProvider and must
        // match the provider declared in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".FileProvider", file);
            install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        // NEW_TASK lets this start from a context that is not an activity.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        mContext.startActivity(install);
    }

    public static void openAPK(Context context, String fileSavePath) {
        System.out.println("fileSavePath2：" + fileSavePath);
        File file = new File(fileSavePath);
        //兼容版本处理
        Intent intent = new Intent(Intent.ACTION_VIEW);
        //版本判断
        Uri uri;
        // Same steps as installApk, but with a fixed authority string instead of one built from
        // the package name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //provider authorities
            uri = FileProvider.getUriForFile(context, "red.yyzkj.lsb.FileProvider", file);
            //Granting Temporary Permissions to a URI
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static String getSaveFilePath(Context context) {
        // The same file name in the app-specific Downloads directory is used every time, so only
        // one downloaded package is kept.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "lsb.apk");
        if (file.exists()) {
            file.delete();
        }
        return file.getAbsolutePath();
    }


    public static void downloadApk(final Context context, String url) throws PackageManager.NameNotFoundException {
        // Clears an earlier lsb.apk at the Constants path before queuing the new download.
        FileUtil.deleteLocal(new File(Constants.APK_PATH_ABSOULT + "lsb.apk"));

        Uri uri = Uri.parse(url);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        //允许下载的网路
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        //漫游网络是否可以下载
        request.setAllowedOverRoaming(true);
        //设置文件类型
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // The MIME type comes from the URL's extension; a URL with no recognizable extension gives
        // null.
        String mimetype = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
        request.setMimeType(mimetype);
        //在通知栏中显示，下载完成后通知仍保留
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setTitle("正在下载");
        request.setVisibleInDownloadsUi(true);

        String filepath = Constants.APK_PATH;
        String filename = "lsb.apk";
        // Saves under the public external directory named by Constants.APK_PATH; the ID returned
        // by enqueue is not kept, so this method reports nothing about completion.
        request.setDestinationInExternalPublicDir(filepath, filename);

        downloadManager.enqueue(request);
    }
}
