/*
 * Runs a start screen that gets camera permission, picks a camera, launches BarcodeReaderActivity
 * through IntentIntegrator and then shows the returned text. A scan request goes from onClick into
 * startScanBarcode, which stores the prompt and camera word in fields. If permission is missing,
 * startScanBarcode requests it, and onRequestPermissionsResult replays it with the stored values
 * after a grant. The startScanBarcode flag, set at launch, gates onActivityResult, which copies
 * the barcodeResult extra into scanCode. checkPermisionAlert alone writes the status text.
 */
package jp.co.solrilia.BarcodeBrowser;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.Collections;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    public String scanCode = "";
    public boolean startScanBarcode;

    private static final int REQUEST_CODE = 1000;
    public String messageScanBarcode = "";
    public String cameraIdWordScanBarcode = "";
    public int backCameraId = 0;
    public int frontCameraId = 0;
    public int cameraId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.buttonScan).setOnClickListener(this);
        findViewById(R.id.buttonClose).setOnClickListener(this);
        checkPermisionAlert();
    }

    // shows a permission hint, or the last scan result once the camera is allowed
    public void checkPermisionAlert() {
        String permissionAlert = "";
        // The permission hint takes precedence over any stored result. With permission granted and
        // a blank scanCode, the status text is cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionAlert = "「QR読み取り」をタッチして、\n表示される質問で「許可」を選んでください";
        } else if (!this.scanCode.trim().equals("")) {
            permissionAlert = this.scanCode;
        }
        ((TextView) findViewById(R.id.textPermissionAlert)).setText(permissionAlert);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result that follows a launch from startScanBarcode is handled. requestCode and
        // resultCode are not inspected, so a cancelled scan goes through the same path.
        if (this.startScanBarcode) {
            this.startScanBarcode = false;
            String code = "";
            // data is null when the reader finished without a result, as with an opened URL, the
            // timeout or the close button. In that case code stays empty, scanCode keeps the empty
            // value it was reset to at launch, and the status text is cleared.
            if (data != null) {
                code = data.getStringExtra("barcodeResult");
            }
            if (code != null && code != "") {
                this.scanCode = code;
            }
            checkPermisionAlert();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == findViewById(R.id.buttonClose)) {
            finish();
        }
        if (view == findViewById(R.id.buttonScan)) {
            // The empty prompt makes the reader use its default message, and the empty camera word
            // selects the back camera.
            startScanBarcode("", "");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            // Replaying with the values stored before the request keeps the prompt and camera
            // choice across the permission dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScanBarcode(this.messageScanBarcode, this.cameraIdWordScanBarcode);
            } else {
                Toast.makeText(this, "権限が許可されない為、読み取りはキャンセルされました", Toast.LENGTH_SHORT).show();
            }
            checkPermisionAlert();
        }
    }

    public void startScanBarcode(String message, String cameraIdWord) {
        this.messageScanBarcode = message;
        this.cameraIdWordScanBarcode = cameraIdWord;
        // The status text is refreshed before anything else, so the permission hint shows while
        // the dialog is pending.
        checkPermisionAlert();
        // Without permission the scan stops here and resumes only from onRequestPermissionsResult
        // after a grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            try {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE);
                return;
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
        }
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // The last camera of each facing wins. With no camera of a facing, its id stays 0.
        for (int id = 0; id < numberOfCameras; id++) {
            Camera.getCameraInfo(id, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                this.backCameraId = id;
            } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                this.frontCameraId = id;
            }
        }
        // The back camera is the default, and only the exact words FRONT or BACK change the
        // choice. For example, "front" in lower case still selects the back camera.
        this.cameraId = this.backCameraId;
        if (this.cameraIdWordScanBarcode.equals("FRONT")) {
            this.cameraId = this.frontCameraId;
        } else if (this.cameraIdWordScanBarcode.equals("BACK")) {
            this.cameraId = this.backCameraId;
        }
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // BarcodeReaderActivity replaces the default capture activity and reads the
                    // messageScanBarcode extra. Scanning is limited to CODABAR, and the
                    // orientation is locked.
                    IntentIntegrator scanIntegrator = new IntentIntegrator(MainActivity.this);
                    scanIntegrator.setCaptureActivity(BarcodeReaderActivity.class);
                    scanIntegrator.addExtra("messageScanBarcode", MainActivity.this.messageScanBarcode);
                    scanIntegrator.setCameraId(MainActivity.this.cameraId);
                    scanIntegrator.setOrientationLocked(true);
                    scanIntegrator.initiateScan(Collections.singleton("CODABAR"));
                    // scanCode is cleared and the gate flag is set right after initiateScan, so
                    // onActivityResult takes the next result as this scan's.
                    MainActivity.this.scanCode = "";
                    MainActivity.this.startScanBarcode = true;
                }
            });
        } catch (Exception e) {
        }
    }
}
