package red.yyzkj.lsb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.TextureView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import red.yyzkj.lsb.activity.MainActivity;
import red.yyzkj.lsb.activity.MyCaptureNewActivity;
import red.yyzkj.lsb.fragment.RightFragment;

/** QR scan (with the framework's MediaStore getBitmap, which Robolectric stubs out). */
@Config(shadows = ScanTest.RealMedia.class)
public class ScanTest extends AppTestBase {

    @Implements(MediaStore.Images.Media.class)
    public static class RealMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver r, Uri u) throws Exception {
            return BitmapFactory.decodeStream(r.openInputStream(u));
        }
    }

    private static RightFragment right(MainActivity m) {
        return (RightFragment) m.getSupportFragmentManager().findFragmentById(R.id.fragment_right);
    }

    private static String page(String name) {
        return name + "?uid=" + MainActivity.userInfo.getUid() + "&sid=" + MainActivity.userInfo.getSid() + "&";
    }

    private static BitMatrix qr(String text) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
    }

    @Test
    public void codesOpenTheirPages() {
        RightFragment rf = right(main("13500000010").get());
        rf.toDoScanCode("http://h/scanPid?spid=7");
        assertTrue(url().endsWith(page("showPro") + "pid=7"));
        rf.toDoScanCode("http://h/scanGroup?sgid=8");
        assertTrue(url().endsWith(page("showGroup") + "sgid=8"));
        rf.toDoScanCode("http://h/scanGzm?ugid=9");
        assertTrue(url().endsWith(page("showGzm") + "ugid=9"));
        rf.toDoScanCode("http://h/scanOther?spid=7");
        url();
        assertTrue(ShadowToast.showedToast("处理失败(无法处理此二维码)"));
    }

    @Test
    public void cameraScanAfterPermissionOpensThePage() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        MainActivity m = main("13500000011").get();
        right(m).doMenuClick(R.id.more_scan);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(m.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent scan = waitForStarted(m, MyCaptureNewActivity.class);
        MyCaptureNewActivity cap = Robolectric.buildActivity(MyCaptureNewActivity.class, scan).setup().get();
        BarcodeView bv = ((DecoratedBarcodeView) cap.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        TextureView tv = (TextureView) bv.getChildAt(0);
        tv.setSurfaceTexture(new SurfaceTexture(0));
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(tv.getSurfaceTexture(), 320, 470);
        waitFor(bv::isPreviewActive);
        Camera cam = callInstanceMethod(callInstanceMethod(bv.getCameraInstance(), "getCameraManager"), "getCamera");
        BitMatrix qr = qr("http://h/scanPrd?spid=5");
        byte[] frame = new byte[640 * 720];
        Arrays.fill(frame, (byte) -1);
        for (int i = 0; i < 40000; i++) if (qr.get(i % 200, i / 200)) frame[(i / 200 + 140) * 640 + i % 200 + 220] = 0;
        waitFor(() -> {
            shadowOf(cam).invokePreviewCallback(frame);
            return cap.isFinishing();
        });
        shadowOf(m).receiveResult(scan, -1, shadowOf(cap).getResultIntent());
        assertTrue(url().endsWith(page("showPro") + "pid=5"));
    }

    @Test
    public void albumPictureIsDecoded() throws Exception {
        BitMatrix qr = qr("http://h/scanGroup?sgid=8");
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 40000; i++) img.setRGB(i % 200, i / 200, qr.get(i % 200, i / 200) ? 0 : -1);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        Uri uri = Uri.parse("content://media/external/images/media/1");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MyCaptureNewActivity cap = Robolectric.buildActivity(MyCaptureNewActivity.class).setup().get();
        cap.findViewById(R.id.image_photo).performClick();
        shadowOf(cap).receiveResult(shadowOf(cap).getNextStartedActivityForResult().intent, -1, new Intent().setData(uri));
        assertEquals("http://h/scanGroup?sgid=8", shadowOf(cap).getResultIntent().getStringExtra("RESULT_STRING"));
    }
}
