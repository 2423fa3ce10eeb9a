/*
 * Drives the sign-in screen through Robolectric by filling in the code and password, tapping login
 * and letting queued work run. It then checks the login preferences, the device record written to
 * the database, the next started activity and any toast. Cases covered are a successful sign-in,
 * the refusals, a group chooser for a business with several groups, and an update prompt when the
 * server holds a different app version.
 */
package versionx.autoEntry.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import versionx.autoEntry.AppTest;
import versionx.autoEntry.MainActivity;
import versionx.autoEntry.R;

public class LoginTest extends AppTest {

    /**
     * Each call builds and starts a new sign-in screen, so one test can try several logins in a
     * row. idle() after the click lets the asynchronous lookups and writes finish before anything
     * is asserted.
     */
    private VerificationActivity login(String code, String password) {
        ActivityController<VerificationActivity> controller = Robolectric.buildActivity(VerificationActivity.class).setup();
        VerificationActivity activity = controller.get();
        type(activity.getWindow().getDecorView(), R.id.et_login_code, code);
        type(activity.getWindow().getDecorView(), R.id.et_login_password, password);
        activity.findViewById(R.id.btn_login).performClick();
        idle();
        return activity;
    }

    @Test
    public void loginStoresTheBusinessRegistersTheDeviceAndOpensTheMainScreen() {
        // A 10-digit password once also ran an older sign-in on the same tap.
        VerificationActivity activity = login("GATE1", "4455667788");

        // The code GATE1 is expected to resolve to business b1 with a single group g1. With one
        // group no chooser appears, and its id and name are stored directly.
        assertEquals("b1", loginSp().getString("BizId", ""));
        assertEquals("Acme Parking", loginSp().getString("biz_company_name", ""));
        assertEquals("g1", loginSp().getString("GroupId", ""));
        assertEquals("Main Gate", loginSp().getString("GroupNm", ""));
        assertTrue(loginSp().getBoolean("IsLoggedIn", false));
        // The device is registered under the business id and this device's Android id, with the
        // app name, chosen group and app version.
        DataSnapshot device = read("device/b1/autoEntry/" + androidId());
        assertEquals(true, device.child("status").getValue());
        assertEquals("autoEntry", device.child("app").getValue());
        assertEquals("g1", device.child("gId").getValue());
        assertEquals("2.1", device.child("ver").getValue());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The queue must hold exactly one launch of the main screen; a second would mean the
        // sign-in ran twice on one tap.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The last dialog shown during sign-in must be closed, and the sign-in screen finishing
        // keeps it out of the back stack.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blankFieldsUnknownCodeNoNetworkAndNoGroupsAreRefused() {
        // Both fields are flagged on one tap, and a whitespace-only password counts as empty.
        // Validation stops before any lookup, so no toast is raised.
        VerificationActivity blank = login("", " ");
        assertEquals("Enter code..", ((TextInputLayout) blank.findViewById(R.id.tl_login_code)).getError());
        assertEquals("Enter password..", ((TextInputLayout) blank.findViewById(R.id.tl_login_password)).getError());
        assertNull(toast());

        // A code that matches no business is refused, and nothing is stored in preferences.
        VerificationActivity unknown = login("NOPE", "secret");
        assertEquals("Invalid code!", toast());
        assertNull(shadowOf(unknown).getNextStartedActivity());
        assertEquals("", loginSp().getString("BizId", ""));

        // Even a valid code is refused while offline, and nothing is stored.
        offline();
        login("GATE1", "secret");
        assertEquals("No Internet Connection! Try again", toast());
        assertEquals("", loginSp().getString("BizId", ""));

        // Marking the default network active again brings the connection back for the next case.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(true);
        // A business whose code matches but which has no groups is reported as a server error
        // rather than an invalid code. No screen opens, and the dialog is closed.
        db("biz/b2").setValue(map("code", "GATE2", "nm", "No Groups Ltd"));
        VerificationActivity groupless = login("GATE2", "secret");
        assertEquals("Server error! please try after some time", toast());
        assertNull(shadowOf(groupless).getNextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aBusinessWithSeveralGroupsAsksForOne() {
        // A second group under b1 forces the chooser. The expiry is seeded so the test can check
        // that it is copied into preferences as a string.
        db("biz/b1/grp/g2/nm").setValue("Back Gate");
        db("biz/b1/expDt").setValue(1900000000000L);
        VerificationActivity activity = login("GATE1", "secret");

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Select Group", shadowOf(dialog).getTitle());
        // Item 1 is expected to be the second group, g2, whose id and name then go both to
        // preferences and to the device record.
        shadowOf(dialog).clickOnItem(1);
        idle();

        assertEquals("g2", loginSp().getString("GroupId", ""));
        assertEquals("Back Gate", loginSp().getString("GroupNm", ""));
        assertEquals("1900000000000", loginSp().getString("ExpDt", ""));
        assertEquals("g2", read("device/b1/autoEntry/" + androidId() + "/gId").getValue());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anotherServerVersionPromptsForTheUpdate() {
        // A server version that differs from the app's version raises the update dialog as soon as
        // the screen opens, before any login.
        db("admin/app/autoEntry/ver").setValue("2.2");
        VerificationActivity activity = Robolectric.buildActivity(VerificationActivity.class).setup().get();
        idle();

        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please update", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button opens the store listing through a market: URI built from the app's
        // package name.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=versionx.autoEntry", store.getDataString());
    }
}
