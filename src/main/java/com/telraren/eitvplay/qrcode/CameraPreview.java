/*
 * Shows a legacy Camera preview on a SurfaceView and feeds preview frames to an ML Kit on-device
 * QR code detector. The constructor binds the camera to this view's surface and registers the view
 * as the frame callback; surfaceCreated and surfaceChanged bind again and restart the preview as
 * the surface appears or changes. A frame is scanned only if at least a second has passed since
 * the last one; it is converted from NV21 to JPEG, then to a Bitmap, and detection results go to
 * the listener passed in. Opening and releasing the camera is left to the caller.
 */
package com.telraren.eitvplay.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private SurfaceHolder holder;
    private Camera camera;
    /**
     * Wall-clock time in ms of the last frame sent to detection; it starts at 0, so the first
     * frame is always scanned.
     */
    private long lastFrameTime;
    private FirebaseVisionBarcodeDetector barcodeDetector;
    private OnSuccessListener<List<com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode>> resultListener;

    public CameraPreview(Context context, Camera camera, OnSuccessListener<List<com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode>> resultListener) {
        super(context);
        this.camera = camera;
        this.resultListener = resultListener;
        this.holder = getHolder();
        this.holder.addCallback(this);
        try {
            // surfaceCreated and surfaceChanged repeat this binding, so a failure here is only
            // logged.
            this.camera.setPreviewDisplay(getHolder());
            this.camera.setPreviewCallback(this);
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        FirebaseVisionBarcodeDetectorOptions.Builder optionsBuilder = new FirebaseVisionBarcodeDetectorOptions.Builder();
        // Restricting formats means only QR codes are reported.
        optionsBuilder.setBarcodeFormats(FirebaseVisionBarcode.FORMAT_QR_CODE);
        FirebaseVisionBarcodeDetectorOptions options = optionsBuilder.build();
        barcodeDetector = com.google.firebase.ml.vision.FirebaseVision.getInstance().getVisionBarcodeDetector(options);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // scan at most one frame per second
        if ((System.currentTimeMillis() - lastFrameTime) < 1000L) {
            return;
        }

        // The time is recorded before conversion, so a frame that fails still counts toward the
        // one-second throttle.
        lastFrameTime = System.currentTimeMillis();

        try {
            // Preview size comes from the current parameters so the NV21 buffer is read with the
            // dimensions it was produced at.
            Camera.Parameters parameters = camera.getParameters();
            int previewWidth = parameters.getPreviewSize().width;
            int previewHeight = parameters.getPreviewSize().height;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Rect rect = new Rect(0, 0, previewWidth, previewHeight);
            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, previewWidth, previewHeight, null);
            // Quality 20 keeps the JPEG small; it exists only to be decoded again into a Bitmap
            // for detection.
            yuvImage.compressToJpeg(rect, 20, baos);
            Bitmap bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
            com.google.firebase.ml.vision.common.FirebaseVisionImage image = com.google.firebase.ml.vision.common.FirebaseVisionImage.fromBitmap(bitmap);
            // Detection is asynchronous and only success is listened to, so resultListener may
            // receive an empty list when no code is visible.
            barcodeDetector.detectInImage(image)
                    .addOnSuccessListener(resultListener);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        // Without a surface there is nothing to restart.
        if (holder.getSurface() == null) return;

        try {
            camera.stopPreview();
        } catch (Exception exception) {
            /* ignore: tried to stop a non-existent preview */
        }

        // The surface may have changed, so display and frame callback are rebound before the
        // preview starts again.
        try {
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The preview starts as soon as the surface exists; the surfaceChanged call that follows
        // stops and restarts it.
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Nothing is stopped here; the owner of the camera stops and releases it.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) { }
}
