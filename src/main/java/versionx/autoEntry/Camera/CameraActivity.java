package versionx.autoEntry.Camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Takes one photo into the file named by the "path" extra, through the device's camera app. When
 * the file is there it broadcasts "versionx.autoEntry.PHOTO_TAKEN" with "path" and "requestCode"
 * and finishes with a result carrying "path"; otherwise it finishes cancelled, without it.
 */
public class CameraActivity extends Activity {
    private static final int CAPTURE = 1;
    private String path;
    private int requestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        path = getIntent().getStringExtra("path");
        requestCode = getIntent().getIntExtra("requestCode", 0);
        if (savedInstanceState == null) {
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(path)));
            capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(capture, CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int code, int resultCode, Intent data) {
        super.onActivityResult(code, resultCode, data);
        if (resultCode == RESULT_OK && new File(path).exists()) {
            sendBroadcast(new Intent("versionx.autoEntry.PHOTO_TAKEN").putExtra("path", path).putExtra("requestCode", requestCode));
            setResult(RESULT_OK, new Intent().putExtra("path", path));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
