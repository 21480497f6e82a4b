// Stand-in for Firebase ML Vision (firebase-ml-vision is not served): entry point of the barcode
// detector, which decodes with zxing core.
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;

public class FirebaseVision {
    private static final FirebaseVision instance = new FirebaseVision();

    public static FirebaseVision getInstance() {
        return instance;
    }

    public FirebaseVisionBarcodeDetector getVisionBarcodeDetector(FirebaseVisionBarcodeDetectorOptions options) {
        return new FirebaseVisionBarcodeDetector(options);
    }
}
