/* Stand-in for the barcode scanner integration (the scanner app and its camera are a device part):
 * builds the SCAN intent with the request's formats and extras and starts it for result with
 * request code requestCode. */
package scan;

import android.app.Activity;
import android.content.Intent;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BarcodeScanRequest {
    public static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";

    public final Activity activity;
    public final Map<String, Object> extras = new LinkedHashMap<>();
    public Collection<String> formats;
    public int requestCode = BarcodeScanIntegrator.requestCode;

    public BarcodeScanRequest(Activity activity) {
        this.activity = activity;
    }

    public void initiateScan() {
        Intent intent = new Intent(ACTION_SCAN).addCategory(Intent.CATEGORY_DEFAULT);
        if (formats != null) {
            intent.putExtra("SCAN_FORMATS", String.join(",", formats));
        }
        for (Map.Entry<String, Object> extra : extras.entrySet()) {
            Object value = extra.getValue();
            if (value instanceof Boolean) {
                intent.putExtra(extra.getKey(), (Boolean) value);
            } else if (value instanceof Long) {
                intent.putExtra(extra.getKey(), (Long) value);
            } else if (value instanceof Integer) {
                intent.putExtra(extra.getKey(), (Integer) value);
            } else {
                intent.putExtra(extra.getKey(), String.valueOf(value));
            }
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
