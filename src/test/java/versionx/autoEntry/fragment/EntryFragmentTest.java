/*
 * Exercises the vehicle entry form on the main screen. The form is built from field definitions in
 * the database, the vehicle number and mandatory fields are validated, and on submit the entry is
 * written to the month's history and the day's sync node. It is indexed by the number's last four
 * digits or by pass number, its key is kept, and it is printed before the form clears. The helpers
 * stand in for the camera and scanner apps, so the tests can also cover required photos, custom
 * photo fields, uploads after going offline, clearing the form and blocked vehicles.
 */
package versionx.autoEntry.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import versionx.autoEntry.AppTest;
import versionx.autoEntry.Camera.CameraActivity;
import versionx.autoEntry.GetterSetter.FieldInfo;
import versionx.autoEntry.MainActivity;
import versionx.autoEntry.R;
import versionx.autoEntry.Util.CommonMethods;

public class EntryFragmentTest extends AppTest {
    /**
     * Entries land under business b1 and group g1, in the current month's history node and the
     * current day's sync node.
     */
    private final String history = "autoEntry/autoHistory/b1/g1/" + CommonMethods.getMonth(System.currentTimeMillis());
    private final String sync = "autoEntry/sync/autoHistory/b1/g1/" + CommonMethods.getOnlyDate(System.currentTimeMillis());

    /** Field definitions: two hidden from entry, the rest shown by their order "o". */
    private MainActivity startWithFields() {
        loggedIn();
        // Fields marked hide or ent stay out of the entry form, and the rest follow o. The tb
        // fields appear as text boxes, the dd field's typed text is saved as its option key, and
        // the img field takes a photo.
        db("field/b1/g1/mods/autoEntry").setValue(map(
                "nm", map("nm", "Driver", "req", true, "typ", "tb", "print", true, "size", "M", "o", 2),
                "col", map("nm", "Colour", "req", false, "typ", "dd", "o", 3, "opt", map("c1", "Red", "c2", "Blue")),
                "psn", map("nm", "Pass No", "req", false, "typ", "tb", "o", 1),
                "pic", map("nm", "Load photo", "req", false, "typ", "img", "o", 4),
                "hid", map("nm", "Hidden", "req", true, "typ", "tb", "hide", true),
                "ext", map("nm", "Exit only", "req", true, "typ", "tb", "ent", true)));
        return startApp();
    }

    /**
     * Walks the dynamic field container depth first and returns every view carrying field info in
     * layout order, which the order test relies on.
     */
    static List<View> fields(Activity activity) {
        List<View> out = new ArrayList<>();
        collect(activity.findViewById(R.id.ll_dynamic_fields), out);
        return out;
    }

    private static void collect(View view, List<View> out) {
        // A view may hold its field info either as the plain tag or under the fieldInfo key, so
        // both places are checked.
        if (view.getTag() instanceof FieldInfo || view.getTag(R.id.fieldInfo) != null) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * Looks a field view up by its definition key. It throws an AssertionError rather than
     * returning null, so a missing field fails the test at once.
     */
    static View field(Activity activity, String key) {
        for (View view : fields(activity)) {
            Object tag = view.getTag() instanceof FieldInfo ? view.getTag() : view.getTag(R.id.fieldInfo);
            if (((FieldInfo) tag).getKey().equals(key)) return view;
        }
        throw new AssertionError("no field " + key);
    }

    /**
     * Asserts that the node holds exactly one child and returns that child. A leaf value fails the
     * Map cast, and a missing node fails with a NullPointerException.
     */
    private static DataSnapshot only(DataSnapshot parent) {
        assertEquals(1, ((java.util.Map<?, ?>) parent.getValue()).size());
        return parent.getChildren().iterator().next();
    }

    /** Plays the camera app for a CameraActivity the app started: writes the photo and returns OK. */
    static void takePhoto(Activity activity) throws IOException {
        camera(activity, true);
    }

    /**
     * Follows the two-hop photo flow. The app starts CameraActivity for a result, and
     * CameraActivity starts the system capture intent. The helper writes a small file at the path
     * extra, feeds the capture result to CameraActivity, then hands CameraActivity's result back
     * to the app.
     */
    private static void camera(Activity activity, boolean taken) throws IOException {
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, camera).setup();
        Intent capture = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        File photo = new File(camera.getStringExtra("path"));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A few bytes are enough, since the tests only check that a file exists and is
            // uploaded, not what the image shows.
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        }
        // On a cancel the file is removed first, so the app sees neither a photo nor a leftover
        // file.
        if (!taken) photo.delete();
        shadowOf(controller.get()).receiveResult(capture, taken ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
        // CameraActivity must finish after the capture result, or it would set no result for the
        // app.
        assertTrue(controller.get().isFinishing());
        idle();
        // Robolectric does not pass results between these activities, so the result code and
        // intent that CameraActivity set are delivered to the app here.
        shadowOf(activity).receiveResult(camera, shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
        idle();
    }

    @Test
    public void anEntryIsSavedIndexedPrintedAndTheFormCleared() {
        MainActivity activity = startWithFields();
        type(activity.getWindow().getDecorView(), R.id.et_veh_regNo, "KA01AB1234");
        ((EditText) field(activity, "nm")).setText("Ravi");
        ((EditText) field(activity, "col")).setText("Blue");
        activity.findViewById(R.id.btn_Submit).performClick();
        idle();

        // only() also proves that a single submit wrote a single entry.
        DataSnapshot entry = only(read(history));
        long in = entry.child("in").getValue(Long.class);
        assertEquals("KA01AB1234", entry.child("reg").getValue());
        assertEquals("Gate PC", entry.child("dev/i").getValue());
        assertEquals("Ravi", entry.child("nm/val").getValue());
        // The typed text Blue is stored as the value under its option key c2.
        assertEquals("Blue", entry.child("col/val/c2").getValue());
        // The day's sync copy must equal the history entry child for child.
        assertEquals(entry.getValue(), read(sync + "/" + entry.getKey()).getValue());
        // The index runs last four digits, then the number joined to the entry time, then the
        // entry key mapped to that time. For example, KA01AB1234 goes under 1234/KA01AB1234_in.
        assertEquals(in, read("autoEntry/autoRef/b1/g1/1234/KA01AB1234_" + in + "/" + entry.getKey()).getValue());
        // The last saved entry's key and time are kept in preferences, joined by a bar.
        assertEquals(entry.getKey() + "|" + in, loginSp().getString("hisKey", ""));
        // Only checks that something was queued for the printer, not the bytes themselves.
        assertTrue(((versionx.autoEntry.MyApplication) app).getPrint().getBuf().length > 0);
        assertEquals("Saved Successfully", toast());
        assertEquals("", ((EditText) activity.findViewById(R.id.et_veh_regNo)).getText().toString());
        assertEquals("", ((EditText) field(activity, "nm")).getText().toString());
    }

    @Test
    public void theFormIsBuiltFromTheFieldDefinitionsInOrder() {
        MainActivity activity = startWithFields();
        List<String> keys = new ArrayList<>();
        for (View view : fields(activity)) {
            Object tag = view.getTag() instanceof FieldInfo ? view.getTag() : view.getTag(R.id.fieldInfo);
            keys.add(((FieldInfo) tag).getKey());
        }
        // The order follows o: Pass No 1, Driver 2, Colour 3, photo 4. hid and ext are absent.
        assertEquals(java.util.Arrays.asList("psn", "nm", "col", "pic"), keys);
    }

    @Test
    public void aBlankNumberOrMandatoryFieldSavesNothing() {
        MainActivity activity = startWithFields();
        activity.findViewById(R.id.btn_Submit).performClick();
        idle();

        // Both errors show on one submit. Nothing under autoEntry is written, and Submit stays
        // enabled for another try.
        assertEquals("Please Enter Vehicle Reg.No..", ((TextInputLayout) activity.findViewById(R.id.tl_veh_regNo)).getError());
        assertEquals("field is mandatory...", ((EditText) field(activity, "nm")).getError());
        assertFalse(read("autoEntry").exists());
        assertTrue(activity.findViewById(R.id.btn_Submit).isEnabled());
    }

    @Test
    public void theNumberFieldTakesOnlyLettersAndDigits() {
        MainActivity activity = startWithFields();
        EditText regNo = activity.findViewById(R.id.et_veh_regNo);
        // A text containing a space is refused whole rather than having the space stripped, so the
        // field stays empty.
        regNo.setText("KA 01");
        assertEquals("", regNo.getText().toString());
        regNo.setText("KA01");
        assertEquals("KA01", regNo.getText().toString());
    }

    @Test
    public void aBlockedVehicleCanOnlyBeBlockedAndAKnownOneAllowed() {
        // Profiles are keyed by the last four digits and then the full number, and blk marks the
        // blocked one. Both numbers share 1234.
        db("autoEntry/autoProfile/b1/g1/1234").setValue(map(
                "KA01AB1234", map("blk", true), "MH02XY1234", map("blk", false)));
        MainActivity activity = startWithFields();
        ((EditText) field(activity, "nm")).setText("Ravi");
        // Submitting the blocked number opens a dialog with Allow hidden, so the vehicle can only
        // be blocked.
        type(activity.getWindow().getDecorView(), R.id.et_veh_regNo, "KA01AB1234");
        activity.findViewById(R.id.btn_Submit).performClick();
        idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_Allow_Dialog).getVisibility());
        // Blocking closes the dialog, clears the number and saves nothing.
        dialog.findViewById(R.id.btn_Block_Dialog).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("", ((EditText) activity.findViewById(R.id.et_veh_regNo)).getText().toString());
        assertFalse(read("autoEntry/autoHistory").exists());

        ((EditText) field(activity, "nm")).setText("Ravi");
        // The bare digits 1234 bring the same dialog object back, this time with Allow visible.
        // Choosing Allow saves an entry with that number.
        type(activity.getWindow().getDecorView(), R.id.et_veh_regNo, "1234");
        activity.findViewById(R.id.btn_Submit).performClick();
        idle();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_Allow_Dialog).getVisibility());
        dialog.findViewById(R.id.btn_Allow_Dialog).performClick();
        idle();
        assertEquals("1234", only(read(history)).child("reg").getValue());
    }

    @Test
    public void withAPhotoRequiredTheCameraOpensAndThePhotoIsUploadedIntoTheEntry() throws IOException {
        // With img set in the group config, submitting opens the camera before anything is saved,
        // and Submit stays disabled meanwhile.
        db("autoEntry/config/b1/g1/img").setValue(true);
        MainActivity activity = startWithFields();
        ((EditText) field(activity, "nm")).setText("Ravi");
        type(activity.getWindow().getDecorView(), R.id.et_veh_regNo, "KA01AB1234");
        activity.findViewById(R.id.btn_Submit).performClick();
        idle();
        assertFalse(activity.findViewById(R.id.btn_Submit).isEnabled());
        // A cancelled capture saves nothing and enables Submit again.
        camera(activity, false);
        assertFalse(read("autoEntry/autoHistory").exists());
        assertTrue(activity.findViewById(R.id.btn_Submit).isEnabled());

        activity.findViewById(R.id.btn_Submit).performClick();
        idle();
        takePhoto(activity);

        DataSnapshot entry = only(read(history));
        // The photo URL is expected to be a file: URI pointing to an existing file, and the sync
        // copy must hold the same URL.
        String url = (String) only(entry.child("img")).getValue();
        assertTrue(url, url.startsWith("file:"));
        assertTrue(new File(android.net.Uri.parse(url).getPath()).isFile());
        assertEquals(url, only(read(sync + "/" + entry.getKey() + "/img")).getValue());
    }

    @Test
    public void aCustomPhotoIsTakenZoomedRemovedAndSavedWithTheEntry() throws IOException {
        MainActivity activity = startWithFields();
        // The admin makes the photo mandatory while the form is open, and the form is built again.
        db("field/b1/g1/mods/autoEntry/pic/req").setValue(true);
        // The fragment and the field views are fetched only after idle(), because the rebuilt form
        // replaces the earlier views.
        idle();
        EntryFragment entry = (EntryFragment) activity.getSupportFragmentManager().getFragments().get(0);
        View image = field(activity, "pic");
        // The test then builds the same popup through the shared helper to reach its menu items.
        image.performClick();
        // With no photo yet (null), the menu hides Remove.
        android.support.v7.widget.PopupMenu menu = CommonMethods.showCustomImagePopUp(activity, image, 0, null);
        assertFalse(menu.getMenu().findItem(R.id.action_remove).isVisible());
        // Menu choices go straight to the fragment's click handler.
        entry.onMenuItemClick(menu.getMenu().findItem(R.id.action_take_photo));
        takePhoto(activity);

        // With a photo present, Zoom opens a dialog, and Remove followed by Take Photo replaces
        // the photo.
        menu = CommonMethods.showCustomImagePopUp(activity, image, 0, "taken");
        entry.onMenuItemClick(menu.getMenu().findItem(R.id.action_zoom_photo));
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        entry.onMenuItemClick(menu.getMenu().findItem(R.id.action_remove));
        entry.onMenuItemClick(menu.getMenu().findItem(R.id.action_take_photo));
        takePhoto(activity);

        ((EditText) field(activity, "nm")).setText("Ravi");
        type(activity.getWindow().getDecorView(), R.id.et_veh_regNo, "KA01AB1234");
        activity.findViewById(R.id.btn_Submit).performClick();
        idle();
        DataSnapshot saved = only(read(history));
        // The photo field is saved with its name and a file: URL as its value.
        assertEquals("Load photo", saved.child("pic/nm").getValue());
        assertTrue(saved.child("pic/val").getValue(String.class).startsWith("file:"));
    }

    @Test
    public void aCustomPhotoOfAVehicleGoneOutBeforeItsUploadIsKeptAside() throws IOException {
        MainActivity activity = startWithFields();
        EntryFragment entry = (EntryFragment) activity.getSupportFragmentManager().getFragments().get(0);
        entry.onMenuItemClick(CommonMethods.showCustomImagePopUp(activity, field(activity, "pic"), 0, null)
                .getMenu().findItem(R.id.action_take_photo));
        takePhoto(activity);
        // Going offline after the photo and before submitting leaves its upload pending.
        offline();
        ((EditText) field(activity, "nm")).setText("Ravi");
        type(activity.getWindow().getDecorView(), R.id.et_veh_regNo, "KA01AB1234");
        activity.findViewById(R.id.btn_Submit).performClick();
        idle();
        String key = only(read(history)).getKey();
        // Deleting the sync copy acts as if the vehicle went out, so the URL has nowhere to go.
        db(sync + "/" + key).removeValue();
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(true);
        // Restarting with the network back runs the pending upload. Finding no sync node, it
        // records the path it meant to write under temp/noRefExists.
        main.destroy();
        startApp();

        DataSnapshot aside = read("temp/noRefExists/b1/g1").getChildren().iterator().next();
        // The recorded ref is the sync path of the photo field's value, with a trailing slash.
        assertEquals(sync + "/" + key + "/pic/val/", aside.child("ref").getValue());
    }

    @Test
    public void clearingTheFormAsksFirstThenEmptiesItAndDeletesItsPhotos() throws IOException {
        MainActivity activity = startWithFields();
        EntryFragment entry = (EntryFragment) activity.getSupportFragmentManager().getFragments().get(0);
        entry.onMenuItemClick(CommonMethods.showCustomImagePopUp(activity, field(activity, "pic"), 0, null)
                .getMenu().findItem(R.id.action_take_photo));
        takePhoto(activity);
        type(activity.getWindow().getDecorView(), R.id.et_veh_regNo, "KA01AB1234");
        ((EditText) field(activity, "nm")).setText("Ravi");
        // Clear asks first through a Clear Form dialog, and only the positive button empties the
        // form.
        activity.findViewById(R.id.entry_clear).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Clear Form", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("", ((TextView) activity.findViewById(R.id.et_veh_regNo)).getText().toString());
        assertEquals("", ((EditText) field(activity, "nm")).getText().toString());
        ((EditText) field(activity, "nm")).setText("Ravi");
        type(activity.getWindow().getDecorView(), R.id.et_veh_regNo, "KA01AB1234");
        activity.findViewById(R.id.btn_Submit).performClick();
        idle();
        // An entry made after clearing has no photo, so the earlier photo went with the form.
        assertFalse(only(read(history)).hasChild("pic"));
    }

    @Test
    public void aScannedPassFillsThePassFieldTakesThePhotoAndSaves() throws IOException {
        MainActivity activity = startWithFields();
        ((EditText) field(activity, "nm")).setText("Ravi");
        type(activity.getWindow().getDecorView(), R.id.et_veh_regNo, "KA01AB1234");
        EditText pass = (EditText) field(activity, "psn");
        // The field needs a layout to have a size. A touch at its right edge, x 399 of 400, starts
        // the scanner.
        pass.layout(0, 0, 400, 60);
        pass.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 399, 30, 0));
        pass.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 399, 30, 0));
        // The entry form records TYPE 1 before scanning, and the exit tab's scan button records 2.
        assertEquals(1, loginSp().getInt("TYPE", 0));
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // One tap opens one scanner: what is left is the start's permission request.
        assertNotEquals(scan.getAction(), shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

        // A #PN| result puts the text after the bar, here 7788, into the pass field. The photo
        // step follows before the entry saves.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "#PN|7788").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertEquals("7788", pass.getText().toString());
        takePhoto(activity);

        DataSnapshot entry = only(read(history));
        assertEquals("7788", entry.child("psn/val").getValue());
        // The pass index maps the entry key to its time under psnNo, and no vehicle profile is
        // written.
        assertEquals(entry.child("in").getValue(), read("autoEntry/autoRef/b1/g1/psnNo/7788/" + entry.getKey()).getValue());
        assertNull(read("autoEntry/autoProfile").getValue());
    }
}
