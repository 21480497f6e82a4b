/*
 * Scans a QR code with the back camera and uses its text as the server name for the API client.
 * onCreate holds a dim-screen wake lock for up to ten minutes. Once camera permission is present,
 * it opens and orients the camera and places a CameraPreview in the layout. This activity is the
 * preview's result listener: the first decoded value stops the preview and is checked by
 * requesting instance info from that server. An Instance response moves on to the splash screen;
 * any other outcome shows an error dialog whose callback rebuilds the preview. onDestroy releases
 * the wake lock and the camera.
 */
package com.telraren.eitvplay.qrcode;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.base.BaseActivity;
import com.telraren.eitvplay.dialogs.DialogHelper;
import com.telraren.eitvplay.userinterface.activities.SplashActivity;
import com.google.android.gms.tasks.OnSuccessListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;

public class QrCodeActivity extends BaseActivity implements OnSuccessListener<List<com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode>> {
    private Camera camera;
    private PowerManager.WakeLock wakeLock;
    private ProgressBar progressBar;

    /**
     * Removes any earlier preview view and adds a new one bound to the same camera, so after an
     * error a fresh surface restarts the preview that onSuccess stopped.
     */
    private void showCameraPreview() {
        FrameLayout preview = findViewById(R.id.camera_preview);
        preview.removeAllViews();
        preview.addView(new CameraPreview(this, camera, this));
    }

    private void goToSplash() {
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }

    /**
     * Camera.open() with no argument opens the first back-facing camera, or returns null when
     * there is none; the catch below then handles the failure.
     */
    private void startCamera() {
        try {
            this.camera = Camera.open();
            final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(0, cameraInfo); // camera 0, the back camera Camera.open() opened
            Display display = getWindowManager().getDefaultDisplay();
            int rotation = display.getRotation();
            int degrees = 0;
            // ROTATION_0 matches no case and keeps 0 degrees.
            switch (rotation) {
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }
            // Worked numbers: a back camera mounted at 90 with display rotation 270 gives (90 -
            // 270 + 360) % 360 = 180. A front camera at 270 with rotation 0 gives 270, and
            // mirroring makes it (360 - 270) % 360 = 90.
            int result;
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (cameraInfo.orientation + degrees) % 360;
                result = (360 - result) % 360;
            } else {
                result = (cameraInfo.orientation - degrees + 360) % 360;
            }
            camera.setDisplayOrientation(result);
            Camera.Parameters cameraParameters = camera.getParameters();
            // Continuous-picture focus is set only where supported, because setParameters rejects
            // unsupported values.
            if (cameraParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            camera.setParameters(cameraParameters);
            showCameraPreview();
        } catch (Exception exception) {
            exception.printStackTrace();
            showErrorDialog(null, exception.getMessage());
        }
    }

    /**
     * Hides the spinner and shows an error whose callback rebuilds the preview, so the user gets
     * another scan.
     */
    private void showError(String message) {
        final Runnable cameraPreviewTask = new Runnable() {
            @Override
            public void run() {
                showCameraPreview();
            }
        };

        progressBar.setVisibility(View.GONE);
        DialogHelper.showErrorWithCallback(this, null, message, cameraPreviewTask);
    }

    /**
     * Called as soon as a code is read, so no further frames reach the detector while validation
     * runs.
     */
    private void stopCameraPreview() {
        try {
            camera.stopPreview();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void validateQrCode(String rawBarcode) {
        progressBar.setVisibility(View.VISIBLE);
        // The scanned text is set as the client's server name before the request, so
        // requestInstanceInfo goes to that server.
        HttpRequester.setServerName(rawBarcode);
        HttpRequester.requestInstanceInfo(new Callback() {
            @Override
            public void onFailure(Call call, Throwable throwable) {
                showError("Não é um QR Code válido!");
            }

            @Override
            public void onResponse(Call call, Response res) {
                // A response counts as valid only when it is successful and its body is an
                // Instance; every other outcome shows the same invalid-code error.
                if (res.isSuccessful()) {
                    Object objectResponse = res.body();
                    if (objectResponse instanceof Instance) {
                        // goToSplash finishes this activity, so onDestroy then releases the
                        // camera.
                        goToSplash();
                    } else {
                        showError("Não é um QR Code válido!");
                    }
                } else {
                    showError("Não é um QR Code válido!");
                }
            }
        });
    }

    @Override
    public void onSuccess(List<com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode> barcodes) {
        try {
            if (barcodes.size() > 0) {
                String rawValue = barcodes.get(0).getRawValue();
                Log.d("PREVIEW", "rawValue: " + rawValue);
                Toast.makeText(EitvApplication.getInstance(), rawValue, Toast.LENGTH_SHORT).show();
                stopCameraPreview();
                validateQrCode(rawValue);
            }
        } catch (Exception exception) {
            // Any exception while handling the result shows its message and offers a rescan.
            showError(exception.getMessage());
        }
    }

    @Override
    public void setLoading(boolean loading) {

    }

    @Override
    public void onCookiesCleanup() {

    }

    @Override
    public void showFragment(Fragment fragment) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_preview_layout);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // The app name serves as the wake lock's tag.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getString(R.string.app_name));
            // The timeout lets the lock lapse after ten minutes even while the activity stays
            // open.
            wakeLock.acquire(600000L /*10 minutes*/);
        }

        progressBar = findViewById(R.id.camera_progress);
        progressBar.setVisibility(View.GONE);

        AppCompatImageView closeBtn = findViewById(R.id.camera_close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Runtime permission checks exist only from API 23; below that, the manifest grant is
        // enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1234 is matched in onRequestPermissionsResult, which starts the
                // camera when permission is granted.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 1234);
            } else {
                startCamera();
            }
        } else {
            startCamera();
        }
    }

    @Override
    protected void onDestroy() {
        if (wakeLock != null) {
            wakeLock.release();
        }

        // camera is null if permission was never granted or opening failed; the catch blocks
        // absorb that, so super.onDestroy is still reached.
        try {
            camera.stopPreview();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        try {
            camera.release();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1234:
                // An empty result array means the request was interrupted, and it is treated like
                // a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCamera();
                } else {
                    Toast.makeText(this, "camera permission denied", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }
}
