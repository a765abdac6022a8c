// Stands in for ML Kit's barcode API (com.google.mlkit.vision.barcode), which is not served: the entry point
// that makes scanner clients.
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient() {
        return getClient(new BarcodeScannerOptions());
    }

    /**
     * Options are ignored here, whereas in ML Kit they set the formats scanned.
     */
    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner() {
        };
    }
}
