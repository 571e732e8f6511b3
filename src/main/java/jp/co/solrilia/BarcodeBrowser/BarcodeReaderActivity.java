/*
 * Runs a single-scan camera screen, launched by MainActivity through IntentIntegrator, that shows
 * a prompt passed in the messageScanBarcode extra. onCreate reads the prompt, starts a reset timer
 * and registers one decodeSingle callback. The first decoded value is either opened in a browser,
 * when it is an http or https address, or returned to the caller in the barcodeResult extra. The
 * decode callback, the close button and the timer each end the activity with finish.
 */
package jp.co.solrilia.BarcodeBrowser;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BarcodeReaderActivity extends AppCompatActivity implements View.OnClickListener {
    public boolean closingFlag;
    private Intent intent;
    private CompoundBarcodeView mBarcodeView;
    private Handler mHandler;
    private Timer mTimerReset;
    private TimerTask mTimerTaskReset;
    private static final int TIMEOUT_SECONDS = 180;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_read_in_view);
        // keep the screen on while scanning
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String messageScanBarcode = "";
        // Extras may be absent, and a missing or empty prompt falls back to the default Japanese
        // message, so the prompt view never shows an empty string.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            messageScanBarcode = extras.getString("messageScanBarcode", "");
        }
        if (messageScanBarcode.equals("")) {
            messageScanBarcode = "カメラをバーコードに合わせてください";
        }
        this.intent = getIntent();
        // The timer is armed in onCreate, so the timeout counts from creation. An earlier scan
        // finishes the activity, and onDestroy then cancels the timer.
        setResetTimer();
        this.mBarcodeView = findViewById(R.id.barcodeView);
        // decodeSingle delivers only the first decoded result, and each branch of the callback
        // finishes the activity.
        this.mBarcodeView.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                Log.i("navi", " BarcodeReader Result = [" + result.getText() + "]");
                // web addresses are opened in the browser, anything else is returned to the caller
                if (result.getText().startsWith("http://") || result.getText().startsWith("https://")) {
                    Uri uri = Uri.parse(result.getText());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    BarcodeReaderActivity.this.startActivity(intent);
                    // setResult is not called here, so the caller gets the default RESULT_CANCELED
                    // with null data.
                    BarcodeReaderActivity.this.finish();
                    return;
                }
                // For example, a scan of 12345 returns RESULT_OK with barcodeResult set to a fixed
                // Japanese label, a newline and [12345], which MainActivity displays as is.
                BarcodeReaderActivity.this.closingFlag = true;
                Intent resultIntent = new Intent();
                resultIntent.putExtra("barcodeResult", "読み取り結果：\n[" + result.getText() + "]");
                BarcodeReaderActivity.this.setResult(RESULT_OK, resultIntent);
                BarcodeReaderActivity.this.finish();
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });
        ((TextView) findViewById(R.id.textView)).setText(messageScanBarcode);
        ((TextView) findViewById(R.id.zxing_status_view)).setText("");
        findViewById(R.id.btnClose).setOnClickListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View view) {
        // Finishing here also leaves the caller with a cancelled result and no data.
        if (view == findViewById(R.id.btnClose)) {
            finish();
        }
    }

    // closes the scanner after TIMEOUT_SECONDS
    public void setResetTimer() {
        // Cancelling first stops repeated calls from leaving two timers pending.
        stopResetTimer();
        // The Handler is created on the calling UI thread, so the finish posted below runs on the
        // main thread and not on the Timer's background thread.
        this.mHandler = new Handler();
        this.mTimerTaskReset = new TimerTask() {
            @Override
            public void run() {
                BarcodeReaderActivity.this.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        BarcodeReaderActivity.this.finish();
                    }
                });
            }
        };
        // The delay is 180 * 1000 = 180000 ms.
        this.mTimerReset = new Timer(false);
        if (TIMEOUT_SECONDS > 0) {
            this.mTimerReset.schedule(this.mTimerTaskReset, TIMEOUT_SECONDS * 1000);
        }
    }

    public void stopResetTimer() {
        if (TIMEOUT_SECONDS > 0 && this.mTimerReset != null) {
            this.mTimerReset.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling discards the pending timeout, so finish is not posted after destruction.
        stopResetTimer();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // resume is paired with pause in onPause, so the barcode view runs only while the activity
        // is in the foreground.
        this.mBarcodeView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.mBarcodeView.pause();
    }
}
