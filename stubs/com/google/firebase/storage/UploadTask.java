/* Stand-in for Firebase Storage's UploadTask (see FirebaseStorage). */
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    public class TaskSnapshot {
    }

    void done(Exception failure) {
        finish(failure == null ? new TaskSnapshot() : null, failure);
    }
}
