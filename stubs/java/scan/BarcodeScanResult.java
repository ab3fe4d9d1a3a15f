/* Stand-in for the barcode scanner integration: one scan result as the scanner returned it. */
package scan;

import android.content.Intent;

public final class BarcodeScanResult {
    public final String contents;
    public final String formatName;
    public final byte[] rawBytes;
    public final Integer orientation;
    public final String errorCorrectionLevel;
    public final String imagePath;
    public final Intent intent;

    public BarcodeScanResult(String contents, String formatName, byte[] rawBytes, Integer orientation,
                             String errorCorrectionLevel, String imagePath, Intent intent) {
        this.contents = contents;
        this.formatName = formatName;
        this.rawBytes = rawBytes;
        this.orientation = orientation;
        this.errorCorrectionLevel = errorCorrectionLevel;
        this.imagePath = imagePath;
        this.intent = intent;
    }
}
