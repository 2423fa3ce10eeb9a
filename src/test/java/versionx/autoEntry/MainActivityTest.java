/*
 * Checks MainActivity after a logged-in start. The tests cover the drawer header and tabs, the
 * device timestamp, the print-service launch and the copying of server config into login
 * preferences. They also cover the reactions to server writes on the device node and the
 * version-expiry panel. Each server write is followed by idle(), so the app's listeners have run
 * before the asserts.
 */
package versionx.autoEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import versionx.autoEntry.Printing.PrintService;
import versionx.autoEntry.activity.VerificationActivity;

public class MainActivityTest extends AppTest {

    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theMainScreenShowsTheBusinessTabsAndStartsItsServices() {
        loggedIn();
        // Taken before start, so a dt written during start must be at least this value.
        long before = System.currentTimeMillis();
        MainActivity activity = startApp();

        assertEquals("Acme Parking", text(activity, R.id.nav_header_businessName));
        assertEquals("Main Gate", text(activity, R.id.nav__header_groupName));
        assertEquals("Gate PC", text(activity, R.id.nav__header_deviceName));
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals("Entry", tabs.getTabAt(0).getText());
        assertEquals("Exit", tabs.getTabAt(1).getText());
        assertTrue(read("device/b1/autoEntry/" + androidId() + "/dt").getValue(Long.class) >= before);
        // The print service must be the next service started after the main screen comes up.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PrintService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void serverSettingsAreCopiedAndUsed() {
        loggedIn();
        // Config keys and the preferences they land in: thr to thr, img to img_req, psn to
        // pass_number, and print header and footer to print_slip_header_text and
        // print_slip_footer_text.
        db("autoEntry/config/b1/g1").setValue(map("thr", 15, "img", true, "psn", true,
                "print", map("header", "WELCOME", "footer", "Drive safe")));
        MainActivity activity = startApp();

        assertEquals(15, loginSp().getInt("thr", 0));
        assertTrue(loginSp().getBoolean("img_req", false));
        assertTrue(loginSp().getBoolean("pass_number", false));
        assertEquals("WELCOME", loginSp().getString("print_slip_header_text", ""));
        assertEquals("Drive safe", loginSp().getString("print_slip_footer_text", ""));
        // psn set to true must also show the pass-number row on screen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_passNumber).getVisibility());
    }

    @Test
    public void theServerNamesRunsCommandsOnAndLogsOutTheDevice() {
        loggedIn();
        MainActivity activity = startApp();
        String device = "device/b1/autoEntry/" + androidId();

        // A rename on the server must update both the drawer header and the saved device_name
        // while the screen runs.
        db(device + "/nm").setValue("North Gate");
        idle();
        assertEquals("North Gate", text(activity, R.id.nav__header_deviceName));
        assertEquals("North Gate", loginSp().getString("device_name", ""));

        // Writing "ver" to l acts as a command: the app answers by writing its version, 2.1, to
        // ver and resetting l to an empty string.
        db(device + "/l").setValue("ver");
        idle();
        assertEquals("2.1", read(device + "/ver").getValue());
        assertEquals("", read(device + "/l").getValue());

        // Setting status to false logs the device out. The screen finishes, the launcher is
        // started, BizId is removed from the login preferences and del becomes true.
        db(device + "/status").setValue(false);
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(VerificationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(loginSp().contains("BizId"));
        assertEquals(true, read(device + "/del").getValue());

        // The closed screen no longer acts on the device: a new status leaves its name alone.
        main.destroy();
        db(device + "/status").setValue(true);
        idle();
        assertEquals("North Gate", read(device + "/nm").getValue());
        // No config was seeded, so thr stays absent only if the destroyed screen no longer copies
        // config changes.
        db("autoEntry/config/b1/g1/thr").setValue(5);
        idle();
        assertFalse(loginSp().contains("thr"));
    }

    @Test
    public void anExpiredVersionHidesEntryAndExitAndLinksToTheStore() {
        loggedIn();
        // The required version is newer than the app's 2.1, and its date is a second in the past,
        // so the app counts as expired at start.
        db("admin/app/autoEntry").setValue(map("ver", "2.2", "dt", System.currentTimeMillis() - 1000));
        MainActivity activity = startApp();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_app_expired).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_Submit).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_scan_qrcode).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_exit_vehicle).getVisibility());
        activity.findViewById(R.id.tv_ver_update).performClick();
        // The update link opens the store page for the app's own package.
        assertEquals("market://details?id=versionx.autoEntry", shadowOf(activity).getNextStartedActivity().getDataString());

        // Lowering the requirement to the app's own version must hide the panel and bring back the
        // entry controls without a restart.
        db("admin/app/autoEntry/ver").setValue("2.1");
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_app_expired).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_Submit).getVisibility());
        assertNotNull(activity.findViewById(R.id.btn_exit_vehicle));
    }
}
