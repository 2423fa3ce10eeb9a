package versionx.autoEntry.Camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Takes one photo into the file named by the "path" extra, through the device's camera app, then
 * broadcasts "versionx.autoEntry.PHOTO_TAKEN" with the "requestCode" and finishes. When the file is
 * there the broadcast and the result carry its "path"; otherwise neither does and it is cancelled.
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
        Intent taken = new Intent("versionx.autoEntry.PHOTO_TAKEN").putExtra("requestCode", requestCode);
        if (resultCode == RESULT_OK && new File(path).exists()) {
            taken.putExtra("path", path);
            setResult(RESULT_OK, new Intent().putExtra("path", path));
        } else {
            setResult(RESULT_CANCELED);
        }
        sendBroadcast(taken);
        finish();
    }
}
