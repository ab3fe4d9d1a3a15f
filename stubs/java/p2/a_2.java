/* Stand-in for the barcode scanner integration (the scanner app and its camera are a device part):
 * builds the SCAN intent with the request's formats and extras and starts it for result with
 * request code e. */
package p2;

import android.app.Activity;
import android.content.Intent;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import scan.BarcodeScanIntegrator;

public final class a_2 {
    public static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";

    public final Activity a;
    public final Map<String, Object> b = new LinkedHashMap<>();
    public Collection<String> c;
    public int e = BarcodeScanIntegrator.requestCode;

    public a_2(Activity activity) {
        this.a = activity;
    }

    public void a() {
        Intent intent = new Intent(ACTION_SCAN).addCategory(Intent.CATEGORY_DEFAULT);
        if (c != null) {
            intent.putExtra("SCAN_FORMATS", String.join(",", c));
        }
        for (Map.Entry<String, Object> extra : b.entrySet()) {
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
        a.startActivityForResult(intent, e);
    }
}
