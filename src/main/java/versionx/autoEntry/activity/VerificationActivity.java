/*
 * Signs a user in with a code and password, finds the business that owns the code, and saves the
 * business, the chosen group and device details in the LoginSp_AutoEntry preferences before
 * opening MainActivity. A button click validates the fields and signs in through FirebaseAuth with
 * an address built from the code. isUserRegistered then queries the biz node: a single group is
 * saved at once, while several groups go through openDialogForGroupSelection, and both paths call
 * updateDevice and set IsLoggedIn. While the screen is resumed, checkVersion listens to the admin
 * node and shows a blocking update dialog when the server version differs from the installed one.
 */
package versionx.autoEntry.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import versionx.autoEntry.Firebase.PersistentDatabase;
import versionx.autoEntry.GetterSetter.Groups;
import versionx.autoEntry.MainActivity;
import versionx.autoEntry.R;
import versionx.autoEntry.Util.CommonMethods;
import versionx.autoEntry.Util.Global;
import versionx.autoEntry.Util.Validations;

/**
 * Acts as the click listener for the login button and as the text watcher for both input fields.
 */
public class VerificationActivity extends AppCompatActivity implements View.OnClickListener, TextWatcher {

    private TextInputEditText et_Password;
    Button btn_verify;
    private TextInputEditText ed_verificationCode;
    /**
     * Progress dialog of the current sign-in attempt, created anew for each attempt and dismissed
     * by the auth-failure, query or cancel callbacks.
     */
    ProgressDialog dialog;
    /**
     * Both refer to the same LoginSp_AutoEntry file; loginSp is set in init, sp only in
     * isUserRegistered.
     */
    SharedPreferences loginSp, sp;
    AlertDialog.Builder alertdialog;
    /**
     * Kept so that a later version check can close the update dialog it opened.
     */
    AlertDialog alert;
    private FirebaseAuth mAuth;

    private TextInputLayout tl_login_code;
    private TextInputLayout tl_login_password;
    /**
     * Reference and listener registered in checkVersion and removed in onPause, so each resume
     * adds one listener and each pause removes it.
     */
    DatabaseReference adminDb;
    ValueEventListener adminListener;
    ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A stored IsLoggedIn flag skips this screen, and returning before setContentView keeps
        // init from running on a finishing activity.
        if (getSharedPreferences("LoginSp_AutoEntry", MODE_PRIVATE).getBoolean("IsLoggedIn", false)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_verification);
        mAuth = FirebaseAuth.getInstance();
        init();
    }

    private void init() {
        scrollView = findViewById(R.id.scrollView);
        // Lets the scroll view accept focus ahead of its children; the code field then requests
        // focus while the window asks for the soft keyboard to be visible.
        scrollView.setFocusableInTouchMode(true);
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        btn_verify = findViewById(R.id.btn_login);
        ed_verificationCode = findViewById(R.id.et_login_code);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        ed_verificationCode.setSelection(0);
        ed_verificationCode.requestFocus();
        scrollView.fullScroll(ScrollView.FOCUS_DOWN);

        et_Password = findViewById(R.id.et_login_password);
        tl_login_code = findViewById(R.id.tl_login_code);
        tl_login_password = findViewById(R.id.tl_login_password);

        // Both fields share afterTextChanged, which undoes the red text that a failed sign-in
        // leaves.
        ed_verificationCode.addTextChangedListener(this);
        et_Password.addTextChangedListener(this);
        mAuth = FirebaseAuth.getInstance();
        btn_verify.setOnClickListener(this);
        loginSp = getSharedPreferences("LoginSp_AutoEntry", MODE_PRIVATE);
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_login) {
            // validate returns true when a field is blank, so true means stop here, with the field
            // errors already shown.
            if (validate()) {
                return;
            } else {
                // The code is used as the user part of the login e-mail address
                final String email = ed_verificationCode.getText().toString().trim() + "@company.example";
                final String password = et_Password.getText().toString().trim();
                // Restores the normal hint colour that an earlier check may have turned red.
                et_Password.setHintTextColor(ContextCompat.getColor(this, R.color.textColor));
                ed_verificationCode.setHintTextColor(ContextCompat.getColor(this, R.color.textColor));
                // Without a working connection no progress dialog is shown and no sign-in is
                // attempted.
                if (CommonMethods.isInternetWorking(this)) {
                    dialog = new ProgressDialog(this);
                    dialog.show();
                    dialog.setMessage("Verifying...");
                    // Passing the activity scopes the listener to it, so the callback is dropped
                    // if the activity stops first.
                    mAuth.signInWithEmailAndPassword(email, password)
                            .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {

                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    if (task.isSuccessful()) {
                                        // Sign-in only proves the credentials; the business lookup
                                        // decides whether login completes, and it takes over the
                                        // still-open progress dialog.
                                        isUserRegistered(getApplicationContext());
                                    } else {
                                        Toast.makeText(VerificationActivity.this, "Authentication failed..", Toast.LENGTH_SHORT).show();
                                        dialog.dismiss();
                                    }
                                }
                            });
                } else {
                    Toast.makeText(this, Global.NO_INTERNET_MSG, Toast.LENGTH_SHORT).show();
                }
            }
            return;
        }
        // Reached only for clicks on a view other than the login button; it checks blank fields
        // itself and shows toasts instead of layout errors.
        if (ed_verificationCode.getText().toString().equals("")) {
            ed_verificationCode.setError("Enter code");
            Toast.makeText(getApplicationContext(), "Code can't be blank!", Toast.LENGTH_SHORT).show();
            ed_verificationCode.setHintTextColor(Color.RED);
        } else if (et_Password.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "Password can't be blank!", Toast.LENGTH_SHORT).show();
            et_Password.setHintTextColor(Color.RED);
        } else {
            // The trimmed password is passed to Validations.isNumberValid with 10; a false result
            // marks the hint red and returns before any sign-in.
            if (!Validations.isNumberValid(et_Password.getText().toString().trim(), 10)) {
                et_Password.setHintTextColor(Color.RED);
                return;
            }
            final String email = ed_verificationCode.getText().toString().trim() + "@company.example";
            final String password = et_Password.getText().toString().trim();
            et_Password.setHintTextColor(ContextCompat.getColor(this, R.color.textColor));
            if (CommonMethods.isInternetWorking(this)) {
                dialog = new ProgressDialog(this);
                dialog.show();
                dialog.setMessage("Verifying...");
                mAuth.signInWithEmailAndPassword(email, password)
                        .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    isUserRegistered(getApplicationContext());
                                } else {
                                    dialog.dismiss();
                                    // The red text stays until the next edit, when
                                    // afterTextChanged sets both fields back to black.
                                    ed_verificationCode.setTextColor(Color.RED);
                                    et_Password.setTextColor(Color.RED);
                                    Toast.makeText(getApplicationContext(), "Please check email id or password", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            } else {
                Toast.makeText(this, Global.NO_INTERNET_MSG, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Checks both fields and sets or clears each layout's error, so every blank field is flagged
     * in one pass rather than only the first. Returns true when any field is blank: code "42" with
     * an empty password gives flags [true, false] and returns true.
     */
    private boolean validate() {
        List<Boolean> flag = new ArrayList<>();
        if (ed_verificationCode.getText().toString().trim().isEmpty()) {
            tl_login_code.setError("Enter code..");
            tl_login_code.setErrorEnabled(true);
            flag.add(false);
        } else {
            flag.add(true);
            tl_login_code.setError(null);
            tl_login_code.setErrorEnabled(false);
        }
        if (et_Password.getText().toString().trim().isEmpty()) {
            tl_login_password.setError("Enter password..");
            tl_login_password.setErrorEnabled(true);
            flag.add(false);
        } else {
            flag.add(true);
            tl_login_password.setError(null);
            tl_login_password.setErrorEnabled(false);
        }
        return flag.contains(false);
    }

    /**
     * Looks up the business whose code child equals the entered code and finishes login from its
     * groups, reading the code field again rather than taking the code as a parameter.
     */
    private void isUserRegistered(final Context context) {
        final ArrayList<Groups> groupList = new ArrayList<Groups>();
        sp = getSharedPreferences("LoginSp_AutoEntry", MODE_PRIVATE);
        int versionCode = 0;
        try {
            // Stores the numeric versionCode under Version_No; checkVersion later overwrites the
            // same key with versionName.
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            sp.edit().putString("Version_No", versionCode + "").commit();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        DatabaseReference rootRef = PersistentDatabase.getDatabase().getReference("biz/");
        // Keeps the biz node synced in the local cache of the persistent database that this
        // single-value query reads through.
        rootRef.keepSynced(true);
        // A single-value listener fires once, with every child of biz whose code equals the
        // trimmed entry, or with no value if none match.
        rootRef.orderByChild("code").equalTo(ed_verificationCode.getText().toString().trim()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.v("Verification", dataSnapshot.toString());
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    // Each match overwrites BizId, name and typ, while groupList, declared outside
                    // the loop, collects the groups of every match.
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        if (snapshot != null) {
                            loginSp.edit().putString("BizId", snapshot.getKey()).apply();
                            loginSp.edit().putString("biz_company_name", snapshot.child("nm").getValue(String.class)).apply();
                            loginSp.edit().putString("typ", snapshot.child("typ").getValue(String.class)).apply();
                            for (DataSnapshot groupSnapshot : snapshot.child("grp").getChildren()) {
                                Groups groups = new Groups();
                                groups.setGroupId(groupSnapshot.getKey());
                                groups.setGroupName(groupSnapshot.child("nm").getValue().toString());
                                groupList.add(groups);
                                dialog.dismiss();
                            }
                            // More than one group lets the user choose one. A business without a
                            // group cannot be used. Otherwise the first group is stored directly.
                            if (groupList.size() > 1) {
                                // The progress dialog was already dismissed inside the group loop,
                                // so only the group dialog stays on screen.
                                openDialogForGroupSelection(groupList, snapshot, context);
                            } else if (groupList.isEmpty()) {
                                dialog.dismiss();
                                Toast.makeText(VerificationActivity.this, Global.SERVER_ERROR_MSG, Toast.LENGTH_SHORT).show();
                            } else {
                                SharedPreferences.Editor editor = loginSp.edit();
                                editor.putString("GroupId", groupList.get(0).getGroupId());
                                editor.putString("GroupNm", groupList.get(0).getGroupName());
                                // expDt and img are optional; when they are absent, any value
                                // stored earlier under ExpDt or CompanyImg stays as it was.
                                if (snapshot.hasChild("expDt")) {
                                    editor.putString("ExpDt", snapshot.child("expDt").getValue().toString());
                                }
                                if (snapshot.hasChild("img")) {
                                    editor.putString("CompanyImg", snapshot.child("img").getValue().toString());
                                }
                                editor.apply();
                                // The ANDROID_ID is stored and is also used by updateDevice as
                                // this device's key under the business.
                                String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                                loginSp.edit().putString("Device_Id", androidId).apply();
                                loginSp.edit().putInt("logged_in_version_code", 7).apply();
                                String time = CommonMethods.getCurrentTime("hh:mm a");
                                // updateDevice reads BizId back from loginSp, which the earlier
                                // apply has already updated in memory, so the device entry lands
                                // under this business.
                                updateDevice(true, time, false, FirebaseInstanceId.getInstance().getToken(), CommonMethods.getVerisonNumber(context), Calendar.getInstance().getTimeInMillis(), "autoEntry", groupList.get(0).getGroupId());
                                dialog.dismiss();
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                // CLEAR_TASK combined with NEW_TASK replaces the whole task with
                                // MainActivity, so Back cannot return to this screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // onCreate checks this flag to skip the screen on the next launch.
                                loginSp.edit().putBoolean("IsLoggedIn", true).apply();
                                finish();
                                startActivity(intent);
                            }
                        } else {
                            dialog.dismiss();
                            Toast toast = Toast.makeText(VerificationActivity.this, "Invalid code!", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                } else {
                    dialog.dismiss();
                    Toast toast = Toast.makeText(VerificationActivity.this, "Invalid code!", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                dialog.dismiss();
                Toast.makeText(VerificationActivity.this, Global.SERVER_ERROR_MSG, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Merges status, del, token, ver, dt and app into device/<BizId>/autoEntry/<ANDROID_ID> with
     * updateChildren, which leaves other keys of that node as they are, then writes the group id
     * as gId. Both writes are queued without waiting for a result, so the catch covers only
     * exceptions thrown while building the reference or starting the writes.
     */
    private void updateDevice(boolean status, String time, boolean del, String token, String verNo, long timeMillis, String app, final String groupId) {
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            DatabaseReference deviceRef = PersistentDatabase.getDatabase().getReference("device/" + loginSp.getString("BizId", "") + "/autoEntry/" + androidId);
            Map<String, Object> deviceValues = new HashMap<>();
            deviceValues.put("status", status);
            deviceValues.put("del", del);
            deviceValues.put("token", token);
            deviceValues.put("ver", verNo);
            deviceValues.put("dt", timeMillis);
            deviceValues.put("app", app);
            deviceRef.updateChildren(deviceValues);
            deviceRef.child("gId").setValue(groupId);

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), Global.SERVER_ERROR_MSG, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Shows the groups as a single-choice list with the first one preselected; a tap commits that
     * choice at once, as there is no confirm button.
     */
    public void openDialogForGroupSelection(final ArrayList<Groups> groupList, final DataSnapshot snapshot, final Context context) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Select Group");
        // Names are copied in list order, so the tapped index maps back to the same Groups entry.
        final String[] groupListName = new String[groupList.size()];
        for (int i = 0; i < groupList.size(); i++) {
            groupListName[i] = groupList.get(i).getGroupName();
        }
        builder.setSingleChoiceItems(groupListName, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int which) {
                try {
                    loginSp.edit().putString("GroupId", groupList.get(which).getGroupId()).commit();
                    // The business person's name is stored only on this path, not in the
                    // single-group branch.
                    loginSp.edit().putString("biz_per_nm", snapshot.child("person").child("nm").getValue(String.class)).commit();
                    SharedPreferences.Editor editor = loginSp.edit();
                    // apply writes GroupNm right away; ExpDt and CompanyImg are added to the same
                    // editor and written by the later commit.
                    editor.putString("GroupNm", groupListName[which]).apply();
                    if (snapshot.hasChild("expDt")) {
                        editor.putString("ExpDt", snapshot.child("expDt").getValue().toString());
                    }
                    if (snapshot.hasChild("img")) {
                        editor.putString("CompanyImg", snapshot.child("img").getValue().toString());
                    }
                    editor.commit();
                    String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    loginSp.edit().putString("Device_Id", androidId).apply();
                    loginSp.edit().putInt("logged_in_version_code", 7).apply();
                    String time = CommonMethods.getCurrentTime("hh:mm a");
                    updateDevice(true, time, false, FirebaseInstanceId.getInstance().getToken(), CommonMethods.getVerisonNumber(context), Calendar.getInstance().getTimeInMillis(), "autoEntry", groupList.get(which).getGroupId());
                } catch (Exception e) {
                    System.out.println("exception is " + e.toString());
                }
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                loginSp.edit().putBoolean("IsLoggedIn", true).apply();
                finish();
                startActivity(intent);
                // Closes the group dialog so that it is not left attached to the finishing
                // activity.
                arg0.dismiss();
            }
        });
        builder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers the version listener again on every resume; onPause removes it.
        checkVersion();
    }

    // Asks for an update whenever the version on the server differs from the installed one
    private void checkVersion() {
        adminDb = PersistentDatabase.getDatabase().getReference("admin/app/autoEntry");
        // A continuous listener, so a version change on the server while the screen is open shows
        // or hides the alert right away.
        adminListener = adminDb.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    PackageInfo info = null;
                    try {
                        info = getPackageManager().getPackageInfo(
                                getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    String currentVersion = info.versionName;
                    SharedPreferences sp = getSharedPreferences("LoginSp_AutoEntry", MODE_PRIVATE);
                    sp.edit().putString("Version_No", currentVersion).apply();
                    // The comparison ignores case: server "1.2A" matches installed "1.2a" and no
                    // alert appears. A missing ver or msg throws, and the outer catch logs it to
                    // Crashlytics.
                    if (!dataSnapshot.child("ver").getValue().toString().equalsIgnoreCase(currentVersion)) {
                        showAlert(dataSnapshot, currentVersion);

                    } else {
                        // Once the versions match, any update alert still open is closed.
                        if (alert != null && alert.isShowing()) {
                            alert.dismiss();
                            alert.cancel();
                        }
                    }

                } catch (Exception e) {
                    Crashlytics.log(e.getMessage());
                }


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void showAlert(final DataSnapshot dataSnapshot, String currentVersion) {
        // Only one alert is kept, so a repeated mismatch replaces the open one with the latest
        // message.
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
            alert.cancel();
        }

        alertdialog = new AlertDialog.Builder(this);
        alertdialog.setTitle("warning!");
        alertdialog.setMessage(dataSnapshot.child("msg").getValue().toString());
        // Not cancelable, so Back cannot close it; only the button closes it.
        alertdialog.setCancelable(false);
        alertdialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Opens the store page for this package. The button also closes the dialog, and
                // the next resume shows it again if the versions still differ.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + CommonMethods.getPackageName(VerificationActivity.this)));
                startActivity(intent);
            }
        });
        alert = alertdialog.create();
        alert.show();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Removes the listener that the last onResume added.
        adminDb.removeEventListener(adminListener);
    }


    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Prints the edited text, then resets the colour of both fields, whichever one changed.
        System.out.println(editable);
        ed_verificationCode.setTextColor(Color.BLACK);
        et_Password.setTextColor(Color.BLACK);
    }
}
