/*
 * Gives each Robolectric test a known starting point. Before each test it clears the static
 * leftovers of earlier tests, fixes the device's Android id and seeds business b1, with group g1,
 * plus the app's version record. Subclasses call loggedIn() to put the saved login and the device
 * record in place, then startApp() to go through the launcher to MainActivity. read(), idle() and
 * the small helpers drive the main looper and inspect what reached the database.
 */
package versionx.autoEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import versionx.autoEntry.Printing.PrintService;
import versionx.autoEntry.Util.AlertJobService;
import versionx.autoEntry.activity.VerificationActivity;

/** Shared set-up: a fresh stand-in server, the business "b1" with group "g1", and the app's start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    /**
     * Set by startApp, so tests can pause, resume or destroy the main screen themselves.
     */
    protected ActivityController<MainActivity> main;

    @Before
    public void freshServer() throws ReflectiveOperationException {
        // FileProvider keeps each authority's roots in a static cache; every test has other folders.
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Reset together with the two static fields below, so a database, print thread or media
        // player from an earlier test does not carry into this one.
        FirebaseDatabase.reset();
        PrintService.workThread = null;
        AlertJobService.mediaPlayer = null;
        app = RuntimeEnvironment.getApplication();
        // A fixed Android id keeps the device path device/b1/autoEntry/<id> the same in loggedIn,
        // in the app's writes and in the tests' reads.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "d3v1c3");
        db("biz/b1").setValue(map("code", "GATE1", "nm", "Acme Parking", "img", "", "grp", map("g1", map("nm", "Main Gate"))));
        // MainActivityTest expects "2.1" as the app's reported version. The expiry test overwrites
        // this record with a newer one.
        db("admin/app/autoEntry").setValue(map("ver", "2.1", "msg", "Please update", "dt", 0L));
    }

    /**
     * Takes alternating keys and values, so map("a", 1, "b", 2) gives {a=1, b=2} in that order. An
     * odd count fails on the missing last value, and a non-String key fails its cast.
     */
    protected static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    protected static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The one-element array lets the anonymous listener hand its snapshot back. After idle()
     * drains the main looper, the callback has normally run. If it has not, or the read is
     * cancelled, the method returns null.
     */
    protected static DataSnapshot read(String path) {
        final DataSnapshot[] out = new DataSnapshot[1];
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                out[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return out[0];
    }

    protected SharedPreferences loginSp() {
        return app.getSharedPreferences("LoginSp_AutoEntry", Context.MODE_PRIVATE);
    }

    protected String androidId() {
        return Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The device as a login leaves it: business b1, group g1, registered and logged in. */
    protected void loggedIn() {
        // commit() writes synchronously, so the login values are stored before any activity reads
        // them. The device record is active (status true, del false) and named Gate PC, which the
        // header test expects.
        loginSp().edit().putString("BizId", "b1").putString("GroupId", "g1").putString("GroupNm", "Main Gate")
                .putString("biz_company_name", "Acme Parking").putString("Device_Id", androidId())
                .putBoolean("IsLoggedIn", true).commit();
        db("device/b1/autoEntry/" + androidId()).setValue(map("status", true, "del", false, "app", "autoEntry", "nm", "Gate PC"));
    }

    /** Starts the launcher as the host does and follows it to the main screen. */
    protected MainActivity startApp() {
        // With a saved login, the launcher must finish in onCreate and start MainActivity. The
        // asserts check both steps. The started intent is then reused, so MainActivity receives
        // whatever extras the launcher put in it.
        ActivityController<VerificationActivity> launcher = Robolectric.buildActivity(VerificationActivity.class).create();
        assertTrue(launcher.get().isFinishing());
        launcher.destroy();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // setup() runs create, start and resume. The following idle() lets the database callbacks
        // registered during start deliver before the test asserts.
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle();
        return main.get();
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    protected void offline() {
        // Marks the default network as inactive, so app code that checks connectivity behaves as
        // if offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
    }

    protected static String toast() {
        // Returns the text of the latest toast shown, or null if no toast has been shown.
        return ShadowToast.getTextOfLatestToast();
    }
}
