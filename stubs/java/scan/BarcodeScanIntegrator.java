/* Stand-in for the barcode scanner integration: its default request code. */
package scan;

public final class BarcodeScanIntegrator {
    public static int requestCode = 0x0000c0de;

    private BarcodeScanIntegrator() {
    }
}
