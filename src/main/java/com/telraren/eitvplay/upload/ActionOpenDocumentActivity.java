/*
 * Lets the user pick a file or take a photo, and returns the chosen item to the caller as an
 * UploadData extra. The file button opens the system document picker with request 1. The picker is
 * limited to images, or to a list of office, text, PDF, image and video types. The camera button
 * creates a temporary JPEG in the app's external pictures directory and asks a camera app to write
 * into it through a FileProvider URI, with request 2. onActivityResult resolves a file path, fills
 * in type and display name, sets RESULT_OK and finishes in every case. photoFile and photoUri are
 * kept in saved state because the activity may be recreated while the camera app is in front.
 */
package com.telraren.eitvplay.upload;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.UploadData;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

public class ActionOpenDocumentActivity extends AppCompatActivity {
    /**
     * Content URI given to the camera app as its output; it is also sent in the media scan
     * broadcast.
     */
    private Uri photoUri;
    /**
     * Temporary capture target; while it is non-null, onActivityResult takes the photo branch for
     * name and type.
     */
    private File photoFile;

    /**
     * Starts as the caller's UPLOAD_DATA extra and is returned filled in.
     */
    private UploadData uploadData;
    /**
     * When true, the document picker offers only images.
     */
    private boolean imageOnly;

    private void launchCamera() {
        Context context = getApplicationContext();

        // App-specific external pictures directory; createTempFile puts a generated part between
        // "pic" and ".jpg".
        File extDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            photoFile = File.createTempFile("pic", ".jpg", extDir);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The authority is the package name plus ".provider", which must match a FileProvider
        // declared for this app, or getUriForFile throws.
        photoUri = FileProvider.getUriForFile(context,
                context.getPackageName() + ".provider", photoFile);

        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The intent is launched only when some app handles it; otherwise nothing happens and the
        // dialog stays open.
        if (i.resolveActivity(getPackageManager()) != null) {
            i.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(i, 2);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        // Any other result code, such as a cancel, goes straight to finish without a result, so
        // the caller receives RESULT_CANCELED.
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = null;

            if (requestCode == 2) {
                // Asks the media scanner to index the new photo.
                Intent mediaScanIntent = new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(photoUri);
                this.sendBroadcast(mediaScanIntent);
                uri = Uri.parse("file://" + photoFile.getPath());
            } else if (requestCode == 1) {
                // The document selected by the user won't be returned in the intent.
                // Instead, a URI to that document will be contained in the return intent
                // provided to this method as a parameter.
                // Pull that URI using resultData.getData().
                if (resultData != null) {
                    uri = resultData.getData();
                }
            }

            if (uri != null) {
                // Created empty when the caller passed no UPLOAD_DATA extra.
                if (uploadData == null) {
                    uploadData = new UploadData("", "", "", "");
                }

                try {
                    Log.d("XXXXXXXXX", "uri: " + uri);
                    // If resolvePath throws URISyntaxException, no result is set and the caller
                    // sees a cancel.
                    uploadData.setFilePath(UriUtils.resolvePath(this, uri));

                    // A non-null photoFile selects the camera branch: the name comes from the
                    // temporary file and the type is always image/jpeg.
                    if (photoFile != null) {
                        uploadData.setFileFancyName(photoFile.getName());
                        uploadData.setType("image/jpeg");
                    } else {
                        // For documents, the type comes from the content resolver and the name
                        // from the DISPLAY_NAME column of the first row.
                        uploadData.setType(getContentResolver().getType(uri));
                        Cursor returnCursor = getContentResolver().query(uri, null, null, null, null, null);

                        try {
                            if (returnCursor != null && returnCursor.moveToFirst()) {
                                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                String displayName = returnCursor.getString(nameIndex);
                                uploadData.setFileFancyName(displayName);
                            }
                        } finally {
                            if (returnCursor != null) {
                                returnCursor.close();
                            }
                        }
                    }

                    Intent intent = new Intent();
                    // UploadData travels as a Serializable extra, and the caller reads it back
                    // under the same key.
                    intent.putExtra("UPLOAD_DATA", uploadData);
                    setResult(Activity.RESULT_OK, intent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_file_dialog);

        // Null when the caller passed no extra; onActivityResult then creates one.
        uploadData = (UploadData) getIntent().getSerializableExtra("UPLOAD_DATA");
        imageOnly = getIntent().getBooleanExtra("UPLOAD_DATA_TYPE_ONLY_IMAGE", false);

        // Restores the capture target so a photo result that arrives after recreation still finds
        // its file.
        if (savedInstanceState != null) {
            String photoPath = savedInstanceState.getString("PHOTO_FILE_PATH");
            if (photoPath != null) {
                photoFile = new File(photoPath);
            }
            photoUri = savedInstanceState.getParcelable("PHOTO_URI");
        }

        final ImageButton archiveIconButton = findViewById(R.id.archive_icon);
        final ImageButton cameraIconButton = findViewById(R.id.camera_icon);

        archiveIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent;

                    // ACTION_OPEN_DOCUMENT needs API 19; older devices use ACTION_GET_CONTENT, and
                    // EXTRA_MIME_TYPES is not added for them.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    } else {
                        intent = new Intent(Intent.ACTION_GET_CONTENT);
                    }

                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // The wildcard type combined with EXTRA_MIME_TYPES lets the picker offer
                    // several MIME families at once.
                    intent.setType("*/*");

                    String[] mimeTypes;
                    if (imageOnly) {
                        mimeTypes = new String[]{"image/*"};
                    }  else {
                        mimeTypes = new String[]{
                                "application/msword",
                                "application/vnd.openxmlformats-officedocument.wordprocessingml.document", // .doc & .docx
                                "application/vnd.ms-powerpoint",
                                "application/vnd.openxmlformats-officedocument.presentationml.presentation", // .ppt & .pptx
                                "application/vnd.ms-excel",
                                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", // .xls & .xlsx
                                "text/plain",
                                "application/pdf",
                                "image/*",
                                "video/*"
                        };
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    }

                    // Request code 1 marks a document result in onActivityResult.
                    startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 1);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });

        cameraIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // When permission is missing, it is requested with code 3 and the second check
                    // fails, so the camera starts from onRequestPermissionsResult instead; if
                    // permission is already granted, the camera starts at once.
                    if (androidx.core.content.ContextCompat.checkSelfPermission(ActionOpenDocumentActivity.this,
                            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(ActionOpenDocumentActivity.this,
                                new String[]{ Manifest.permission.CAMERA }, 3);
                    }

                    if (androidx.core.content.ContextCompat.checkSelfPermission(ActionOpenDocumentActivity.this,
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        launchCamera();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The path is stored as a string and turned back into a File in onCreate.
        if (photoFile != null) {
            outState.putString("PHOTO_FILE_PATH", photoFile.getPath());
        }
        // A null URI is saved as null and restored as null.
        outState.putParcelable("PHOTO_URI", photoUri);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 3 :
                // A denial leaves the dialog open without starting the camera.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                }
                break;
        }
    }
}
