// Stand-in for Firebase ML Vision's FirebaseVisionBarcodeDetector (firebase-ml-vision is not
// served): decodes a QR code in the image with zxing core; other formats are not read.
package com.google.firebase.ml.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionBarcodeDetector {
    private final FirebaseVisionBarcodeDetectorOptions options;

    public FirebaseVisionBarcodeDetector(FirebaseVisionBarcodeDetectorOptions options) {
        this.options = options;
    }

    public Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
        return Tasks.call(() -> {
            List<FirebaseVisionBarcode> barcodes = new ArrayList<>();
            // A mask of 0, which Firebase reads as all formats, finds nothing here, as does any
            // mask without the QR bit.
            if ((options.formats & FirebaseVisionBarcode.FORMAT_QR_CODE) == 0) {
                return barcodes;
            }
            Bitmap bitmap = image.getBitmap();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            try {
                // At most one QR code per image, where Firebase lists every barcode it finds.
                barcodes.add(new FirebaseVisionBarcode(new QRCodeReader().decode(binary).getText()));
            } catch (ReaderException e) {
                // no QR code in this frame
            }
            return barcodes;
        });
    }
}
