package jp.co.solrilia.BarcodeBrowser;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsPermissionHintWhileCameraIsNotAllowed() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("「QR読み取り」をタッチして、\n表示される質問で「許可」を選んでください",
                ((TextView) activity.findViewById(R.id.textPermissionAlert)).getText().toString());
    }
}
