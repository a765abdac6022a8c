// Stands in for ML Kit's barcode API (com.google.mlkit.vision.barcode), which is not served: the options a
// scanner client is made with.
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {
}
