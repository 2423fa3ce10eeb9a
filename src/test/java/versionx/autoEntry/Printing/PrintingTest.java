package versionx.autoEntry.Printing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import versionx.autoEntry.AppTest;
import versionx.autoEntry.MainActivity;
import versionx.autoEntry.MyApplication;
import versionx.autoEntry.R;
import versionx.autoEntry.Util.CommonMethods;
import versionx.autoEntry.Util.Global;

public class PrintingTest extends AppTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private BluetoothDevice printer;
    private MainActivity activity;
    private final PipedInputStream sink = new PipedInputStream(1 << 16);

    /** A paired printer, the business's slip texts, and the app started with its print service. */
    private void start(boolean remembered) {
        printer = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(printer).setName("PT-210");
        try {
            shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).setOutputStream(new PipedOutputStream(sink));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        if (remembered) {
            app.getSharedPreferences(Global.BLUETOOTH_SP, Context.MODE_PRIVATE).edit().putString(Global.BLUETOOTH_ADDRESS, ADDRESS).commit();
        }
        loggedIn();
        db("autoEntry/config/b1/g1/print").setValue(map("header", "WELCOME", "footer", "Drive safe"));
        db("admin/printSlip/branding").setValue("Powered by autoEntry");
        activity = startApp();
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(PrintService.class, service).create().startCommand(0, 1);
    }

    private void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** What the printer received once the job is written: the setup bytes, then the slip. */
    private byte[] received() throws IOException, InterruptedException {
        waitFor(() -> ((MyApplication) app).getPrint() == null);
        byte[] bytes = new byte[sink.available()];
        assertEquals(bytes.length, sink.read(bytes));
        assertArrayEquals(new byte[]{0x1B, '@'}, java.util.Arrays.copyOf(bytes, 2));
        return java.util.Arrays.copyOfRange(bytes, 2, bytes.length);
    }

    private String save() {
        type(activity.getWindow().getDecorView(), R.id.et_veh_regNo, "KA01AB1234");
        activity.findViewById(R.id.btn_Submit).performClick();
        idle();
        return loginSp().getString("hisKey", "");
    }

    private byte[] pending() {
        return ((MyApplication) app).getPrint().getBuf();
    }

    private static boolean contains(byte[] bytes, byte[] part) {
        return new String(bytes, StandardCharsets.ISO_8859_1).contains(new String(part, StandardCharsets.ISO_8859_1));
    }

    private static boolean contains(byte[] bytes, String text) {
        return contains(bytes, text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Decodes the slip's raster: one "GS v 0" command of 30 bytes (240 dots) a line. */
    private static String qr(byte[] slip) throws Exception {
        String text = new String(slip, StandardCharsets.ISO_8859_1);
        int at = text.indexOf("\u001Dv0\u0000\u001E\u0000\u0001\u0000");
        int[] pixels = new int[240 * 240];
        for (int y = 0; y < 240; y++, at += 38) {
            for (int x = 0; x < 240; x++) {
                boolean dark = (slip[at + 8 + x / 8] & (0x80 >> (x % 8))) != 0;
                pixels[y * 240 + x] = dark ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(240, 240, pixels)))).getText();
    }

    @Test
    public void aSavedEntryPrintsItsSlipOnTheConnectedPrinter() throws Exception {
        start(true);
        waitFor(() -> PrintService.workThread.isConnected());
        String[] saved = save().split("\\|");
        byte[] slip = received();
        assertTrue(contains(slip, "WELCOME\n"));
        assertTrue(contains(slip, "Acme Parking\n"));
        assertTrue(contains(slip, "Reg No: KA01AB1234\n"));
        assertTrue(contains(slip, "In: " + CommonMethods.formatDateTime(Long.parseLong(saved[1])) + "\n"));
        assertEquals("#VEH|" + saved[0] + "|" + saved[1], qr(slip));
        assertTrue(contains(slip, "Drive safe\n"));
        assertTrue(contains(slip, "Powered by autoEntry\n"));
    }

    @Test
    public void thePrintIconReprintsTheLastSlip() throws Exception {
        start(true);
        waitFor(() -> PrintService.workThread.isConnected());
        save();
        byte[] first = received();

        activity.findViewById(R.id.iv_print).performClick();
        idle();
        assertEquals("Re-Print", toast());
        byte[] again = received();
        assertTrue(contains(again, "Reg No: KA01AB1234\n"));
        String qrAndAfter = new String(first, StandardCharsets.ISO_8859_1);
        qrAndAfter = qrAndAfter.substring(qrAndAfter.indexOf("\u001Dv0"));
        assertTrue(new String(again, StandardCharsets.ISO_8859_1).endsWith(qrAndAfter));
    }

    @Test
    public void aPairedPrinterIsChosenFromTheDrawerAndGetsTheWaitingSlip() throws Exception {
        start(false);
        save();
        byte[] waiting = pending();
        assertNotNull(waiting);

        NavigationView drawer = activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.menu_print_settings, 0);
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        Intent choose = shadowOf(activity).getNextStartedActivity();
        ActivityController<ConnectBTPairedActivity> controller = Robolectric.buildActivity(ConnectBTPairedActivity.class, choose).setup();
        ListView devices = (ListView) ((android.view.ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("PT-210\n" + ADDRESS, devices.getAdapter().getItem(0));
        devices.performItemClick(null, 0, 0);

        waitFor(() -> controller.get().isFinishing());
        assertEquals(ADDRESS, app.getSharedPreferences(Global.BLUETOOTH_SP, Context.MODE_PRIVATE).getString(Global.BLUETOOTH_ADDRESS, ""));
        assertEquals("PT-210", app.getSharedPreferences(Global.BLUETOOTH_SP, Context.MODE_PRIVATE).getString(Global.DEVICE_NAME, ""));
        assertArrayEquals(waiting, received());
    }

    @Test
    public void discoveryFindingTheRememberedPrinterReconnectsIt() throws Exception {
        start(false);
        app.getSharedPreferences(Global.BLUETOOTH_SP, Context.MODE_PRIVATE).edit().putString(Global.BLUETOOTH_ADDRESS, ADDRESS).commit();
        assertFalse(PrintService.workThread.isConnected());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        waitFor(() -> PrintService.workThread.isConnected());
    }
}
