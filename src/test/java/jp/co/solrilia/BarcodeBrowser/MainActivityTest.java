/*
 * Robolectric tests for MainActivity's start screen: the permission hint, the scan button
 * launching BarcodeReaderActivity with its extras, the camera-permission request with both refusal
 * and a granted retry, and the close button. The package-private helpers addCamera, allowCamera
 * and alert are shared with BarcodeReaderActivityTest. Cameras and the permission are set up on
 * shadows before the activity is created, so the activity sees them from the start.
 */
package jp.co.solrilia.BarcodeBrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The single permission that allowCamera grants and that the scan is expected to request.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    /**
     * Registers the camera with the shadow so that camera enumeration finds it; tests vary ids and
     * facings to see which id the scan picks.
     */
    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * The grant is made on the application shadow, so activities created afterwards see the
     * permission as held.
     */
    static void allowCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
    }

    /**
     * Reads the main screen's alert text; an empty string means no alert is shown.
     */
    static String alert(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.textPermissionAlert)).getText().toString();
    }

    @Test
    public void startShowsPermissionHintWhileCameraIsNotAllowed() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("「QR読み取り」をタッチして、\n表示される質問で「許可」を選んでください", alert(activity));
    }

    @Test
    public void startShowsNothingOnceCameraIsAllowed() {
        allowCamera();
        assertEquals("", alert(Robolectric.setupActivity(MainActivity.class)));
    }

    @Test
    public void scanWithCameraAllowedStartsCaptureScreenWithExtras() {
        // Front at 0 and back at 1: the expected id 1 shows the scan button picks the camera by
        // facing, not simply id 0.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        allowCamera();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.buttonScan).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);
        assertEquals(BarcodeReaderActivity.class.getName(), started.intent.getComponent().getClassName());
        // The scan button passes an empty message, and the reader then falls back to its built-in
        // prompt.
        assertEquals("", started.intent.getStringExtra("messageScanBarcode"));
        assertEquals(1, started.intent.getIntExtra("SCAN_CAMERA_ID", -1));
        assertEquals("CODABAR", started.intent.getStringExtra("SCAN_FORMATS"));
    }

    @Test
    public void scanAsksForCameraAndRefusalCancelsIt() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.buttonScan).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Without the permission, the click requests it with code 1000 instead of launching the
        // reader.
        assertEquals(1000, asked.requestCode);
        assertArrayEquals(CAMERA, asked.requestedPermissions);
        // Clearing first means the null check below sees only starts made after the refusal.
        shadowOf(activity).clearNextStartedActivities();
        // Robolectric shows no permission dialog, so the result is delivered by hand.
        activity.onRequestPermissionsResult(1000, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("権限が許可されない為、読み取りはキャンセルされました", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void allowingTheCameraRetriesTheScanWithWhatWasSaved() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The message and facing are kept while permission is asked, so they can be reused once it
        // is granted.
        activity.startScanBarcode("バーコードを読んでください", "FRONT");
        assertEquals(1000, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).clearNextStartedActivities();
        // The grant is made before the callback so that any recheck by the activity agrees with
        // the reported result.
        allowCamera();
        activity.onRequestPermissionsResult(1000, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("バーコードを読んでください", started.intent.getStringExtra("messageScanBarcode"));
        // Here id 1 is the front camera, so this shows the saved "FRONT" choice is used on the
        // retry.
        assertEquals(1, started.intent.getIntExtra("SCAN_CAMERA_ID", -1));
    }

    @Test
    public void closeButtonFinishes() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.buttonClose).performClick();
        assertTrue(activity.isFinishing());
    }
}
