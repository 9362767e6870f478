// Stand-in for the system settings' Wi-Fi picker (android.net.wifi.PICK_WIFI_NETWORK), which
// belongs to another program: a plain page that the host wiring registers.
package setupstubs;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class WifiPickerActivity extends Activity {
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Shows a label only; Settings lists networks to join.
        TextView text = new TextView(this);
        text.setText(getIntent().getBooleanExtra("only_access_points", false)
                ? "Wi-Fi networks" : "Wi-Fi settings");
        setContentView(text);
    }
}
