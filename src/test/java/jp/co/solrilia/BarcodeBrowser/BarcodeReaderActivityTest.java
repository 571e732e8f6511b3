/*
 * Robolectric tests that open BarcodeReaderActivity with the exact intent MainActivity starts for
 * result, after registering a back camera and granting the camera permission. scan() makes the
 * preview surface available by hand, then keeps idling the main looper and pushing one synthesized
 * NV21 frame holding a QR code into the shadow camera's preview callback until the activity
 * finishes. It then hands the reader's result back to MainActivity, so the tests can check both
 * the returned extras and the main screen's alert text. Other tests cover the built-in prompt, the
 * close button and the reset timer, which is reached through reflection.
 */
package jp.co.solrilia.BarcodeBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.TimerTask;

/** The capture screen, opened as MainActivity opens it, with the camera allowed. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeReaderActivityTest {
    private MainActivity main;
    private Intent request;
    private BarcodeReaderActivity reader;

    @Before
    public void openCaptureScreen() {
        // The camera must be registered and allowed before MainActivity is set up, so the scan
        // click launches the reader rather than asking for permission.
        MainActivityTest.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        MainActivityTest.allowCamera();
        main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.buttonScan).performClick();
        // This captured intent is used twice: to build the reader, and in scan() to route the
        // reader's result back to MainActivity.
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        reader = Robolectric.buildActivity(BarcodeReaderActivity.class, request).setup().get();
    }

    /** Shows a QR code of {@code code} to the camera until the capture screen finishes. */
    private void scan(String code) throws Exception {
        BarcodeView barcodeView = ((CompoundBarcodeView) reader.findViewById(R.id.barcodeView)).getBarcodeView();
        TextureView texture = findTexture(barcodeView);
        // Robolectric never creates a surface, so one is set and the listener is called by hand;
        // this is what starts the BarcodeView camera.
        texture.setSurfaceTexture(new SurfaceTexture(0));
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(
                texture.getSurfaceTexture(), texture.getWidth(), texture.getHeight());
        // getCameraManager is not public, so reflection is the only way to reach the Camera that
        // the shadow feeds.
        Method manager = barcodeView.getCameraInstance().getClass().getDeclaredMethod("getCameraManager");
        manager.setAccessible(true);
        byte[] frame = null;
        // The loop allows at most 1000 rounds of about 10 ms each, roughly ten seconds, and stops
        // as soon as the reader finishes.
        for (int i = 0; i < 1000 && !reader.isFinishing(); i++) {
            // Idling runs whatever was posted to the main thread, such as the camera opening or a
            // decode result being delivered.
            shadowOf(Looper.getMainLooper()).idle();
            Camera camera = ((CameraManager) manager.invoke(barcodeView.getCameraInstance())).getCamera();
            if (camera != null) {
                // The frame is built once, and only after a camera exists, because its size comes
                // from the preview size.
                if (frame == null) {
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    frame = frame(code, size.width, size.height);
                }
                // The same frame is fed every round, so no single delivery has to be decoded.
                shadowOf(camera).invokePreviewCallback(frame);
            }
            // A real sleep gives work on other threads time to run between rounds.
            Thread.sleep(10);
        }
        assertTrue(reader.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
    }

    /**
     * Only direct children are searched; the first TextureView found wins.
     */
    private static TextureView findTexture(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextureView) {
                return (TextureView) group.getChildAt(i);
            }
        }
        throw new AssertionError("no TextureView");
    }

    /** An NV21 frame: the luminance rows with a QR code in the middle, then chroma at 128. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // For a 640x480 preview: side 240, left 200, top 120, so the code is centred.
        int side = Math.min(width, height) / 2;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 stores width*height luminance bytes followed by half as many chroma bytes; 640x480
        // gives 460800. The 128 fill survives only in the chroma part.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixels outside the square stay white (255), which gives the code a quiet border.
                boolean dark = x >= left && x < left + side && y >= top && y < top + side
                        && code.get(x - left, y - top);
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void codeThatIsNotAWebAddressComesBackToMainActivity() throws Exception {
        // MainActivity sends an empty message extra, so this built-in prompt is what the reader
        // shows in that case.
        assertEquals("カメラをバーコードに合わせてください",
                ((TextView) reader.findViewById(R.id.textView)).getText().toString());
        scan("BB-12345");
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        // The returned text puts the code in brackets after a label and a line break, and
        // MainActivity shows that same text.
        assertEquals("読み取り結果：\n[BB-12345]", shadowOf(reader).getResultIntent().getStringExtra("barcodeResult"));
        assertEquals("読み取り結果：\n[BB-12345]", MainActivityTest.alert(main));
    }

    @Test
    public void integratorExtrasWithoutTheMessageShowTheBuiltInPrompt() {
        // Removing the extra entirely, rather than sending it empty, must still give the built-in
        // prompt.
        request.removeExtra("messageScanBarcode");
        BarcodeReaderActivity bare = Robolectric.buildActivity(BarcodeReaderActivity.class, request).setup().get();
        assertEquals("カメラをバーコードに合わせてください",
                ((TextView) bare.findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void webAddressOpensInTheBrowserWithNoResult() throws Exception {
        scan("https://example.com/a");
        Intent view = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a", view.getDataString());
        // For a web address the reader starts a view intent and finishes with no result, so
        // MainActivity's alert stays empty.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(reader).getResultCode());
        assertNull(shadowOf(reader).getResultIntent());
        assertEquals("", MainActivityTest.alert(main));
    }

    @Test
    public void closeButtonFinishesWithNoResult() {
        reader.findViewById(R.id.btnClose).performClick();
        assertTrue(reader.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(reader).getResultCode());
        assertNull(shadowOf(reader).getResultIntent());
    }

    @Test
    public void resetTimerFinishesAfterThreeMinutes() throws Exception {
        // The private task field is read directly; setup has already scheduled it.
        Field field = BarcodeReaderActivity.class.getDeclaredField("mTimerTaskReset");
        field.setAccessible(true);
        TimerTask task = (TimerTask) field.get(reader);
        long delay = task.scheduledExecutionTime() - System.currentTimeMillis();
        // The task has not run yet, so this is its planned time; the 180 s target allows up to ten
        // seconds of elapsed test time.
        assertTrue(delay > 170_000 && delay <= 180_000);
        // The task is run directly instead of waiting, and the idle lets anything it posted to the
        // main thread run before finishing is checked.
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.isFinishing());
    }
}
