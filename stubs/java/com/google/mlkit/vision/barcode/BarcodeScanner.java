// Stands in for ML Kit's barcode API (com.google.mlkit.vision.barcode), which is not served: the scanner
// client that BarcodeScanning gives.
package com.google.mlkit.vision.barcode;

/**
 * Has no members here, unlike ML Kit's scanner, which has process and close.
 */
public interface BarcodeScanner {
}
