/*
 * Drives the app by hand from a test run. The whole JSON file is converted into nested maps and
 * written over the database root. Then the launcher is built and its visible view tree is printed
 * as an indented outline. Only when a code property is given does it fill and submit the login
 * form. MainActivity is printed only if the login actually started it.
 */
package versionx.autoEntry;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import versionx.autoEntry.activity.VerificationActivity;

/**
 * The app's start in its host here (README): loads stubs/server-data.json into the stand-in
 * server, launches the manifest's launcher activity and prints what the screen shows. With
 * -Dcode=... -Dpassword=... it also logs in and prints the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Turns each nested JSONObject into a HashMap, recursively. Any other value, including arrays,
     * is kept as parsed. For example {"biz":{"b1":{"nm":"x"}}} becomes a map of maps. Key order is
     * not kept.
     */
    private static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            map.put(key, value instanceof JSONObject ? toMap((JSONObject) value) : value);
        }
        return map;
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        String line = view.getClass().getSimpleName();
        if (view instanceof TextInputLayout) line += " (" + ((TextInputLayout) view).getHint() + ")";
        // EditText is tested first because it is also a TextView. The else-if makes an edit field
        // print as [hint: text] and not as quoted text. A plain TextView with no text gets only
        // its class name.
        if (view instanceof EditText) line += " [" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]";
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) line += " \"" + ((TextView) view).getText() + "\"";
        System.out.println(indent + line);
        if (view instanceof ViewGroup) {
            // Each depth adds two spaces to the indent of its children.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }

    private static void show(Activity activity) {
        // The looper is drained first, so server callbacks have filled the views before they are
        // printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("=== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
    }

    @Test
    public void start() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/server-data.json")), StandardCharsets.UTF_8);
        FirebaseDatabase.getInstance().getReference().setValue(toMap(new JSONObject(data)));
        VerificationActivity login = Robolectric.buildActivity(VerificationActivity.class).setup().get();
        show(login);
        // Without -Dcode the run stops after the launcher screen.
        if (System.getProperty("code") == null) return;
        ((EditText) login.findViewById(R.id.et_login_code)).setText(System.getProperty("code"));
        ((EditText) login.findViewById(R.id.et_login_password)).setText(System.getProperty("password", ""));
        login.findViewById(R.id.btn_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(login).getNextStartedActivity();
        // next is null when the login started no activity, and then nothing more is printed.
        if (next != null) show(Robolectric.buildActivity(MainActivity.class, next).setup().get());
    }
}
