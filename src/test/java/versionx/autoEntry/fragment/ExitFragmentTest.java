/*
 * Exercises the exit tab with vehicles saved through the entry form, taken out by number, by pass
 * number, or by scanning a slip or pass code. Each way records its own o value (2 by number, 3 by
 * pass, 1 by slip), stamps the out time and device, and removes the sync copy, the threshold
 * record and the last-four index. Also covered are a choice among several matches, not-found
 * cases, and a rescan of a closed slip being queued.
 */
package versionx.autoEntry.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import versionx.autoEntry.AppTest;
import versionx.autoEntry.MainActivity;
import versionx.autoEntry.R;
import versionx.autoEntry.Util.CommonMethods;

public class ExitFragmentTest extends AppTest {
    private final String history = "autoEntry/autoHistory/b1/g1/" + CommonMethods.getMonth(System.currentTimeMillis());
    private final String sync = "autoEntry/sync/autoHistory/b1/g1/" + CommonMethods.getOnlyDate(System.currentTimeMillis());
    /**
     * Set by start() and shared by the helpers below, so start() must run first.
     */
    private MainActivity activity;

    private void start(boolean passNumbers) {
        loggedIn();
        // The psn config turns on exit by pass number, and the psn field definition lets enter()
        // fill one in.
        db("autoEntry/config/b1/g1/psn").setValue(passNumbers);
        db("field/b1/g1/mods/autoEntry/psn").setValue(map("nm", "Pass No", "req", false, "typ", "tb"));
        activity = startApp();
    }

    /** Saves an entry through the entry tab and returns its key. */
    private String enter(String regNo, String passNo) {
        type(activity.getWindow().getDecorView(), R.id.et_veh_regNo, regNo);
        ((EditText) EntryFragmentTest.field(activity, "psn")).setText(passNo);
        activity.findViewById(R.id.btn_Submit).performClick();
        idle();
        // The new entry is found in the day's sync node by its number. A threshold record is
        // seeded for it so that assertOut can check the exit deletes it.
        for (DataSnapshot entry : read(sync).getChildren()) {
            if (regNo.equals(entry.child("reg").getValue())) {
                db("autoEntry/threshold/b1/g1/" + entry.getKey()).setValue(map("reg", regNo));
                return entry.getKey();
            }
        }
        throw new AssertionError("not saved: " + regNo);
    }

    private void exitBy(int field, String text) {
        type(activity.getWindow().getDecorView(), field, text);
        activity.findViewById(R.id.btn_exit_vehicle).performClick();
        idle();
    }

    /**
     * how is the expected o value, which records the way the vehicle left.
     */
    private void assertOut(String key, long how) {
        DataSnapshot entry = read(history + "/" + key);
        assertTrue(entry.hasChild("out"));
        assertEquals(how, (long) entry.child("o").getValue(Long.class));
        assertEquals("Gate PC", entry.child("dev/o").getValue());
        assertFalse(read(sync + "/" + key).exists());
        assertFalse(read("autoEntry/threshold/b1/g1/" + key).exists());
        String reg = entry.child("reg").getValue(String.class);
        // The last-four index node for this number and entry time must be gone.
        assertFalse(read("autoEntry/autoRef/b1/g1/" + CommonMethods.get4digitNum(reg) + "/" + reg + "_" + entry.child("in").getValue()).exists());
    }

    private void scan(String contents) {
        activity.findViewById(R.id.btn_scan_qrcode).performClick();
        // The exit scan button records TYPE 2 before starting the scanner.
        assertEquals(2, loginSp().getInt("TYPE", 0));
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        idle();
    }

    @Test
    public void aVehicleGoesOutByItsNumberOrIsNotFound() {
        start(false);
        String key = enter("KA01AB1234", "");
        exitBy(R.id.et_exit_veh_regno, "KA01AB1234");
        assertOut(key, 2);
        assertEquals("Vehicle Out Successfully", toast());

        // A second exit of the same number finds nothing, because its index is gone.
        exitBy(R.id.et_exit_veh_regno, "KA01AB1234");
        assertEquals("Vehicle Reg number not found", toast());
        // A dot can be in no database key, so such a number matches no entry.
        exitBy(R.id.et_exit_veh_regno, "KA01AB.12");
        assertEquals("Vehicle Reg number not found", toast());

        // The index holds a number's last four digits, however many it has.
        String plain = enter("12345", "");
        // 12345 is indexed under 2345, so those four digits find it.
        exitBy(R.id.et_exit_veh_regno, "2345");
        assertOut(plain, 2);
    }

    @Test
    public void severalOpenEntriesWithTheDigitsOfferAChoice() {
        start(false);
        String first = enter("KA01AB1234", "");
        String second = enter("MH02XY1234", "");
        // Both numbers end in 1234, so exiting by those digits lists both. measure and layout make
        // the RecyclerView create its rows.
        exitBy(R.id.et_exit_veh_regno, "1234");

        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(chooser.isShowing());
        RecyclerView rows = chooser.findViewById(R.id.rv_exitList);
        rows.measure(0, 0);
        rows.layout(0, 0, 600, 800);
        assertEquals(2, rows.getChildCount());
        // Row 1 is expected to be the second entry. Only that entry goes out, and the first stays
        // in sync.
        rows.getChildAt(1).performClick();
        idle();

        assertOut(second, 2);
        assertTrue(read(sync + "/" + first).exists());
        assertFalse(chooser.isShowing());
        assertEquals("Vehicle Out Successfully", toast());
    }

    @Test
    public void aVehicleGoesOutByItsPassNumber() {
        start(true);
        String key = enter("KA01AB1234", "7788");
        exitBy(R.id.et_exit_veh_psnNo, "7788");

        assertOut(key, 3);
        assertFalse(read("autoEntry/autoRef/b1/g1/psnNo/7788").exists());

        // A dot in the pass number gives Record not found.
        exitBy(R.id.et_exit_veh_psnNo, "77.88");
        assertEquals("Record not found", toast());
    }

    @Test
    public void scannedSlipsAndPassesTakeVehiclesOutAndAClosedOneIsQueued() throws Exception {
        start(true);
        String slip = enter("KA01AB1234", "");
        long in = read(sync + "/" + slip + "/in").getValue(Long.class);
        // A plain slip code is #VEH, then the entry key, then the entry time, separated by bars.
        scan("#VEH|" + slip + "|" + in);
        assertOut(slip, 1);

        String pass = enter("MH02XY5678", "7788");
        scan("#PN|7788");
        assertOut(pass, 3);

        String secret = enter("TN09ZZ4321", "");
        long secretIn = read(sync + "/" + secret + "/in").getValue(Long.class);
        // The same slip text can also arrive encrypted with AES-CBC and PKCS5 padding. The key is
        // the SHA-256 digest of the key string, the IV is the IV string cut or zero-padded to 16
        // bytes, and the result is Base64 encoded.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest("CRYPT_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8)), "AES"),
                new IvParameterSpec(Arrays.copyOf("CRYPT_IV_PLACEHOLDER".getBytes(StandardCharsets.UTF_8), 16)));
        scan(Base64.encodeToString(cipher.doFinal(("#VEH|" + secret + "|" + secretIn).getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT));
        assertOut(secret, 1);

        // Rescanning a slip that already went out toasts, then queues a record under q holding the
        // business id and the entry's date.
        scan("#VEH|" + slip + "|" + in);
        assertEquals("Vehicle went out", toast());
        DataSnapshot queued = read("autoEntry/q/" + slip);
        assertEquals("b1", queued.child("bizId").getValue());
        assertEquals(String.valueOf(CommonMethods.getOnlyDate(in)), queued.child("d").getValue());
    }
}
