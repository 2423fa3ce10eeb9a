/*
 * Tests the upload of photos queued in the local FirebaseImagePath table when the app starts.
 * queuePhoto writes a four-byte file to external storage. It then records a queue row that points
 * the photo's URL at two paths: the entry's img/p1 in the monthly history and in today's sync
 * node. The tests check that the URL reaches both paths and that the row and file are removed.
 * They also check that a missing sync entry sends the reference under temp/noRefExists, and that
 * offline nothing is uploaded or removed.
 */
package versionx.autoEntry.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;

import com.google.firebase.database.DataSnapshot;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import versionx.autoEntry.AppTest;
import versionx.autoEntry.GetterSetter.ImagePath;
import versionx.autoEntry.GetterSetter.RefTable;
import versionx.autoEntry.OfflineDataBase.FirebaseImagePath;

public class ImageUploadTest extends AppTest {
    /**
     * Month and day keys come from the same CommonMethods helpers the app uses, so these paths
     * match the ones it writes.
     */
    private final String month = "autoEntry/autoHistory/b1/g1/" + CommonMethods.getMonth(System.currentTimeMillis()) + "/k1/img/p1";
    private final String day = "autoEntry/sync/autoHistory/b1/g1/" + CommonMethods.getOnlyDate(System.currentTimeMillis()) + "/k1";
    private File photo;

    /** A photo queued the way an entry queues it: its row and the two paths its URL goes to. */
    private void queuePhoto() throws IOException {
        photo = new File(Environment.getExternalStorageDirectory(), "p1.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        // The table is opened before use and closed after, as queued() does too.
        FirebaseImagePath queue = new FirebaseImagePath(app).open();
        ImagePath image = new ImagePath();
        image.setHisKey("k1");
        image.setKey("p1");
        image.setStoragePath("b1/g1/autoEntry/k1");
        image.setLocalPath(photo.getPath());
        long row = queue.createEntry(image);
        // The flags differ: in the test without a sync entry, only the false-flagged day path is
        // set aside, while the true-flagged month path still gets the URL.
        queue.createEntryRef(Arrays.asList(new RefTable(month, true), new RefTable(day + "/img/p1", false)), row);
        queue.close();
    }

    private int queued() {
        FirebaseImagePath queue = new FirebaseImagePath(app).open();
        int rows = queue.getAllData().size();
        queue.close();
        return rows;
    }

    @Test
    public void aQueuedPhotoIsUploadedAtStartAndItsUrlWrittenIntoTheEntry() throws IOException {
        queuePhoto();
        // The sync entry must exist before start, so the day reference can be written into it.
        db(day).setValue(map("reg", "KA01AB1234", "in", System.currentTimeMillis()));
        loggedIn();
        startApp();

        String url = read(month).getValue(String.class);
        File stored = new File(Uri.parse(url).getPath());
        // The stored file's path is the storage path plus the image key and .jpg.
        assertTrue(stored.getPath().endsWith("storage/b1/g1/autoEntry/k1/p1.jpg"));
        // Four bytes, the same as the file written by queuePhoto.
        assertEquals(4, stored.length());
        assertEquals(url, read(day + "/img/p1").getValue());
        assertEquals(0, queued());
        assertFalse(photo.exists());
    }

    @Test
    public void aPhotoWhoseEntryIsGoneIsKeptAside() throws IOException {
        queuePhoto();
        loggedIn();
        startApp();

        // The child's key is not set by the test, so the first child is taken, whatever its key.
        DataSnapshot aside = read("temp/noRefExists/b1/g1").getChildren().iterator().next();
        assertEquals(day + "/img/p1", aside.child("ref").getValue());
        assertEquals(aside.child("url").getValue(), read(month).getValue());
        assertEquals(0, queued());
    }

    @Test
    public void offlineThePhotoStaysQueued() throws IOException {
        queuePhoto();
        offline();
        loggedIn();
        startApp();

        // Offline, no URL reaches the history, and both the queue row and the local file are kept.
        assertFalse(read("autoEntry/autoHistory").exists());
        assertEquals(1, queued());
        assertTrue(photo.exists());
    }
}
