/*
 * Scans a barcode, either live through a ZXing CaptureManager and DecoratedBarcodeView, or from a
 * gallery image decoded with MultiFormatReader, and returns the decoded text to the caller. Both
 * paths end in returnResult, which sets RESULT_OK with the RESULT_TYPE and RESULT_STRING extras
 * and then finishes. To reach the gallery, the code checks the read permission, shows an
 * explanatory dialog and runs a permission launcher before the picker launcher opens. initScanner
 * creates the capture manager in onCreate, and the lifecycle overrides forward to it, so they
 * depend on onCreate having run first.
 */
package red.yyzkj.lsb.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

import red.yyzkj.lsb.R;
import red.yyzkj.lsb.util.CheckPermissionUtils;
import red.yyzkj.lsb.util.ToastUtil;

public class MyCaptureNewActivity extends AppCompatActivity {

    public static final int REQUEST_IMAGE = 112;
    private DecoratedBarcodeView barcodeScannerView;
    private CaptureManager capture;
    private ImageView ivLeft;
    private ImageView ivPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_new);
        initView();
        initScanner(savedInstanceState);
    }

    // 启动相册的 ActivityResultLauncher
    private final ActivityResultLauncher<Intent> photoScanLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // Both launchers are registered in field initializers, which run while the
                // activity is constructed, before it starts, as registerForActivityResult
                // requires. A cancelled pick or a missing data intent returns silently.
                if (result.getResultCode() == RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        Uri uri = data.getData();
                        try {
                            // The whole picked image is loaded at full size. A null uri or a
                            // failed load throws and lands in the catch below.
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                            if (bitmap != null) {
                                int width = bitmap.getWidth();
                                int height = bitmap.getHeight();
                                // One ARGB int per pixel, so a 1080x1920 image needs 2,073,600
                                // ints.
                                int[] pixels = new int[width * height];
                                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                                RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
                                // HybridBinarizer turns the luminance into black and white for the
                                // reader. decode throws when no code is found, and that shows the
                                // parse-failed toast instead of returning a result.
                                BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
                                MultiFormatReader reader = new MultiFormatReader();
                                Result rawResult = reader.decode(binaryBitmap);
                                String resultString = rawResult.getText();
                                returnResult(resultString);
                            } else {
                                ToastUtil.showToast("无法获取二维码");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtil.showToast("解析失败");
                        }
                    }
                }
            });

    // 请求权限的 ActivityResultLauncher
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean isGranted) {
                    // A denial does nothing, so the user stays on the scanner with no message.
                    if (isGranted) {
                        gotoPhotoScan();
                    }
                }
            });

    private void initView() {
        ivLeft = findViewById(R.id.image_left);
        ivPhoto = findViewById(R.id.image_photo);
        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.image_left) {
            finish();
        } else if (id == R.id.image_photo) {
            // 相册
            initPermission();
        }
    }

    private void initScanner(Bundle savedInstanceState) {
        // The capture manager reads scan options from the launching intent and restores any saved
        // state. It must exist before the lifecycle overrides call it.
        capture = new CaptureManager(this, barcodeScannerView);
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        // decodeSingle delivers only the first barcode found. A non-null text goes straight back
        // to the caller, and a null text only shows a cancel toast.
        barcodeScannerView.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                if (result.getText() != null) {
                    returnResult(result.getText());
                } else {
                    ToastUtil.showToast("扫描取消");
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {

            }
        });
    }

    /**
     * Callers read RESULT_STRING from the extras. RESULT_TYPE is 1 for both camera and gallery
     * results, so it does not tell the two apart.
     */
    public void returnResult(String resultString) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("RESULT_TYPE", 1);
        bundle.putString("RESULT_STRING", resultString);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarding onResume and onPause lets the capture manager start and stop the camera
        // preview along with the activity.
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    private void gotoPhotoScan() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setType("image/*");
        photoScanLauncher.launch(intent);
    }

    private void initPermission() {
        // If read permission is already held, the picker opens at once. Otherwise the user first
        // sees the explanation dialog.
        if (CheckPermissionUtils.checkPermissionRead(this)) {
            gotoPhotoScan();
        } else {
            applyPermission();
        }
    }

    /**
     * Cancel only dismisses the dialog. Confirm requests READ_EXTERNAL_STORAGE, and
     * requestPermissionLauncher opens the picker only if the permission is granted.
     */
    private void applyPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("权限请求");
        builder.setMessage("为了识别图片内容，我们需要读取图片，点击确定后将申请权限。");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        });
        builder.show();
    }
}
