// Stand-in for Firebase ML Vision's FirebaseVisionBarcode (firebase-ml-vision is not served).
package com.google.firebase.ml.vision.barcode;

/**
 * Holds only the raw value; Firebase's barcode also gives a display value, a value type and
 * bounds.
 */
public class FirebaseVisionBarcode {
    public static final int FORMAT_QR_CODE = 256;

    private final String rawValue;

    FirebaseVisionBarcode(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }
}
