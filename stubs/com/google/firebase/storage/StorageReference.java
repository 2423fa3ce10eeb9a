/* Stand-in for Firebase Storage's StorageReference: one object's place (see FirebaseStorage). */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask();
        file.getParentFile().mkdirs();
        // The Uri's path is read as a local file, so content Uris fail here; the library opens any
        // Uri through the ContentResolver.
        try (InputStream in = new FileInputStream(uri.getPath()); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            task.done(null);
        } catch (IOException e) {
            task.done(e);
        }
        return task;
    }

    public Task<Uri> getDownloadUrl() {
        return file.isFile() ? Task.forResult(Uri.fromFile(file))
                : Task.<Uri>forException(new IOException("Object does not exist: " + file));
    }
}
