/*
 * Drives the app's main screen: it builds Entry and Exit tabs, a navigation drawer, a notification
 * bell and a re-print button, and keeps them in step with the realtime database. onCreate must
 * call initGUI before the database methods, because initGUI creates the listener maps and loads
 * the login preferences that every database path is built from. Long-lived database listeners are
 * kept in two maps keyed by reference so onDestroy can detach them, and config and device values
 * are copied into shared preferences for other screens to read. Scan results come back through
 * onActivityResult and are passed to one of the two tab fragments, while print jobs pass between
 * PrintService and the inner handler.
 */
package versionx.autoEntry;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import versionx.autoEntry.Adapter.ViewPagerAdapter;
import versionx.autoEntry.BroadcastReceiver.BluetoothReceiver;
import versionx.autoEntry.Firebase.PersistentDatabase;
import versionx.autoEntry.GetterSetter.FieldInfo;
import versionx.autoEntry.GetterSetter.Print;
import versionx.autoEntry.Printing.ConnectBTPairedActivity;
import versionx.autoEntry.Printing.PrintService;
import versionx.autoEntry.Util.AlertJobService;
import versionx.autoEntry.Util.Common;
import versionx.autoEntry.Util.CommonMethods;
import versionx.autoEntry.Util.Global;
import versionx.autoEntry.Util.PrintingUtils;
import versionx.autoEntry.activity.ThresholdActivity;
import versionx.autoEntry.activity.VerificationActivity;
import versionx.autoEntry.fragment.EntryFragment;
import versionx.autoEntry.fragment.ExitFragment;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private static final int LOCATION_PERMISSIONS = 123;
    /**
     * Request code that links the Bluetooth-enable request sent from the drawer menu to its branch
     * in onActivityResult.
     */
    private static final int MY_BLUETOOTH_ENABLE_REQUEST_ID = 6;

    /**
     * Kept so checkVersion can detach its previous listener before attaching a new one, so a
     * second call leaves only one listener on the admin node.
     */
    private ValueEventListener adminDbListener;
    public DrawerLayout drawerLayout;
    private ImageView iv_businessLogo, iv_notify, iv_print;
    private TextView tv_businessName, tv_groupName, tv_deviceName;
    private LinearLayout ll_app_expired;
    private TextView tv_ver_update;
    /**
     * The login preferences file; BizId, GroupId and Device_Id read from it form every database
     * path here, so it must be loaded before any listener is attached.
     */
    private SharedPreferences loginSp;
    private MHandler mHandler;
    private BluetoothReceiver bluetoothReceiver;
    /**
     * Shared between the notification receiver, initGUI and onClick, so that a tap on the bell can
     * cancel whichever shake animation was last started.
     */
    private Animation shake;

    private FloatingActionButton fab_autoEntry;
    private TabLayout tabLayout;
    private ViewPagerAdapter viewPagerAdapter;
    private ViewPager mViewPager;
    private EntryFragment entryFrag;
    /**
     * Value listeners attached by this activity, keyed by the reference they listen on; onDestroy
     * walks this map to detach each one.
     */
    private HashMap<DatabaseReference, ValueEventListener> listenerHashMap;
    /**
     * Child listeners attached by this activity, detached in onDestroy in the same way as
     * listenerHashMap.
     */
    private HashMap<DatabaseReference, ChildEventListener> childEventListenerHashMap;
    private ExitFragment frag;
    private String scanContent;
    private BroadcastReceiver broadcastReceiver = null;
    /**
     * Set by initGUI after registering receiver, and checked in onDestroy so the receiver is only
     * unregistered if it was registered.
     */
    private boolean isReceiverRegistered = false;
    private void uninitBroadcast() {
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Takes no arguments, so it overloads the platform method and passes that method the
     * notification receiver and a filter holding both actions.
     */
    public void registerReceiver() {
        // to check calling status of phone
        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction("versionx.autoEntry.NOTIFICATION");
        registerReceiver(receiver, filter);
    }

    /**
     * Reacts only to the app's own notification action; a phone-state broadcast passes the filter
     * but matches no branch and changes nothing.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equalsIgnoreCase("versionx.autoEntry.NOTIFICATION")){
                // Clearing the resource first makes the red icon load even if the bell already
                // shows it.
                iv_notify.setImageResource(0);
                iv_notify.setImageResource(R.drawable.ic_notifications_red);
                // The animation is stored in the shared field so that onClick can cancel it when
                // the user opens the threshold screen.
                shake = AnimationUtils.loadAnimation(MainActivity.this, R.anim.shake);
                iv_notify.startAnimation(shake);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        isStoragePermissionGranted();
        initGUI();
        initNavigationView();
        startPrinterService();
        registerBroadCastReceivers();
        CommonMethods.uploadImages(getApplicationContext());
        updateLoginTime();
        masterDataListners();
        // Run after the first layout, when the tabs' buttons that the check hides exist.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                checkVersion();
            }
        });
        createAlertJobForInVehicle();
    }

    /**
     * Watches today's history bucket and keeps local alert jobs in step with it: each record that
     * has an entry time gets a scheduled notification keyed by its record key, and each removed
     * record has that job cancelled. The day segment is computed once, so the listener stays on
     * the bucket that was current when the activity was created.
     */
    private void createAlertJobForInVehicle() {
        DatabaseReference historyDb = PersistentDatabase.getDatabase().getReference("autoEntry/sync/autoHistory/"+loginSp.getString("BizId","")+"/"+loginSp.getString("GroupId","")+"/"+CommonMethods.getOnlyDate(System.currentTimeMillis()));
        // The listener is stored in the child map so onDestroy can detach it along with the
        // others.
        childEventListenerHashMap.put(historyDb, historyDb.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                try {
                    // Child events arrive for every existing child when the listener is attached
                    // and then for each new one, so alerts are scheduled for records already
                    // present as well as later ones.
                    if(dataSnapshot.exists() && dataSnapshot.hasChild("in")){
                        // Passes the registration, the entry time and the record key; the key is
                        // the same one cancelJob later receives, which links a scheduled job to
                        // its record.
                        CommonMethods.scheduleVerseNotificationService(getApplicationContext(),dataSnapshot.child("reg").getValue(String.class)
                                ,dataSnapshot.child("in").getValue(Long.class),dataSnapshot.getKey(),0L);
                    }else if(dataSnapshot.exists() && !dataSnapshot.hasChild("in")){
                        // A record without an "in" child is deleted from the server, and that
                        // deletion in turn reaches onChildRemoved below.
                        dataSnapshot.getRef().removeValue();
                    }
                }catch (Exception e){
                    // Only the record key is logged, so a record with fields of the wrong type is
                    // skipped without stopping the listener.
                    Crashlytics.log(dataSnapshot.getKey());
                }
            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

                if(dataSnapshot.exists()){
                    // Cancels by record key, the same key used when the job was scheduled in
                    // onChildAdded.
                    CommonMethods.cancelJob(getApplicationContext(),dataSnapshot.getKey());
                }

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        }));
    }

    /**
     * Shows or hides the expired banner and the three action buttons of the tabs, based on the
     * admin version node, and caches the print-slip branding text. It is posted from onCreate so
     * the buttons exist before findViewById is called on them.
     */
    private void checkVersion() {

        final DatabaseReference adminDb = PersistentDatabase.getDatabase().getReference("admin/app/autoEntry");
        if(adminDbListener!=null){
            adminDb.removeEventListener(adminDbListener);
        }
        adminDb.addValueEventListener(adminDbListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {

                    // A matching version always keeps the app usable, whatever "dt" holds; the
                    // deadline is only checked when the version differs.
                    if (dataSnapshot.child("ver").getValue().toString().equalsIgnoreCase("2.1")) {
                        ll_app_expired.setVisibility(View.GONE);
                        findViewById(R.id.btn_Submit).setVisibility(View.VISIBLE);
                        findViewById(R.id.btn_scan_qrcode).setVisibility(View.VISIBLE);
                        findViewById(R.id.btn_exit_vehicle).setVisibility(View.VISIBLE);
                    } else {
                        // With a different version, the app stays usable until the current time
                        // reaches "dt" in epoch milliseconds; from then on the banner shows and
                        // the buttons hide. For example, if "dt" is 1000 ms ahead of now, the
                        // buttons stay visible until the node next changes after that moment.
                        if (System.currentTimeMillis() >= dataSnapshot.child("dt").getValue(Long.class)) {
                            ll_app_expired.setVisibility(View.VISIBLE);
                            findViewById(R.id.btn_Submit).setVisibility(View.GONE);
                            findViewById(R.id.btn_scan_qrcode).setVisibility(View.GONE);
                            findViewById(R.id.btn_exit_vehicle).setVisibility(View.GONE);
                        } else {
                            ll_app_expired.setVisibility(View.GONE);
                            findViewById(R.id.btn_Submit).setVisibility(View.VISIBLE);
                            findViewById(R.id.btn_scan_qrcode).setVisibility(View.VISIBLE);
                            findViewById(R.id.btn_exit_vehicle).setVisibility(View.VISIBLE);
                        }

                    }
                } catch (Exception e) {
                    // A missing "ver" or "dt" child throws inside the try, so the exception is
                    // only logged and the visibility stays as it was.
                    Crashlytics.logException(e);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // Recorded so onDestroy can detach the admin listener.
        listenerHashMap.put(adminDb, adminDbListener);

        // A single-value read detaches itself after one result, so it is not added to the listener
        // maps.
        PersistentDatabase.getDatabase().getReference("admin/printSlip/branding").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if(dataSnapshot.exists()){
                    // Only overwrites the stored branding when the node exists, so an absent node
                    // leaves the last cached text in place.
                    loginSp.edit().putString("branding_msg",dataSnapshot.getValue().toString()).apply();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * On API 23 and later, returns true only if write storage, read storage and camera are all
     * granted; otherwise it requests all three with request code 1 and returns false before the
     * user answers. onCreate does not use the returned value.
     */
    public  boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED && checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * Attaches the two listeners that mirror server data: the group config node into preferences,
     * and the device node for this Device_Id into getDeviceSnap.
     */
    private void masterDataListners() {

        DatabaseReference configRef = PersistentDatabase.getDatabase().getReference("autoEntry/config").child(loginSp.getString("BizId","")).child(loginSp.getString("GroupId",""));
        listenerHashMap.put(configRef, configRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Each key is written only if present, so a value removed on the server keeps its
                // last stored preference instead of being cleared.
                if(dataSnapshot.hasChild("thr")){
                    // Stored under "thr" as an int; the other keys are renamed on the way in, such
                    // as "img" to "img_req" and "psn" to "pass_number".
                    loginSp.edit().putInt("thr",dataSnapshot.child("thr").getValue(Integer.class)).apply();
                }

                if(dataSnapshot.hasChild("img")){
                    loginSp.edit().putBoolean("img_req",dataSnapshot.child("img").getValue(Boolean.class)).apply();
                }

                if(dataSnapshot.hasChild("psn")){
                    loginSp.edit().putBoolean("pass_number",dataSnapshot.child("psn").getValue(Boolean.class)).apply();
                }

                if(dataSnapshot.hasChild("print")){

                    // Header and footer are checked separately, so a config holding only one of
                    // them updates only that preference.
                    if(dataSnapshot.child("print").hasChild("footer")){
                        loginSp.edit().putString("print_slip_footer_text",dataSnapshot.child("print").child("footer").getValue(String.class)).apply();
                    }

                    if(dataSnapshot.child("print").hasChild("header")){
                        loginSp.edit().putString("print_slip_header_text",dataSnapshot.child("print").child("header").getValue(String.class)).apply();
                    }

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        }));

        final DatabaseReference deviceRef = PersistentDatabase.getDatabase().getReference("device").child(loginSp.getString("BizId",""))
                .child("autoEntry").child(loginSp.getString("Device_Id",""));
        // Added and changed children go through the same handler, so initial values and later
        // edits are treated alike; removed children are not handled.
        ChildEventListener childEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                getDeviceSnap(dataSnapshot,deviceRef);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                getDeviceSnap(dataSnapshot,deviceRef);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        // Unlike the other listeners, this one is attached and stored in two separate steps; the
        // map entry is what onDestroy later detaches.
        deviceRef.addChildEventListener(childEventListener);
        childEventListenerHashMap.put(deviceRef,childEventListener);
    }

    /**
     * Handles one child of this device's node at a time: "nm" updates the device name, "status"
     * may assign a default name and may log the device out, and a non-empty "l" writes values back
     * to the device node and resets "l" to an empty string.
     */
    private void getDeviceSnap(final DataSnapshot dataSnapshot,final DatabaseReference deviceRef) {

        if (dataSnapshot.getKey().equalsIgnoreCase("nm")) {
            // The name is both cached in preferences, which the "status" branch checks, and shown
            // in the drawer header.
            loginSp.edit().putString("device_name", dataSnapshot.getValue().toString()).apply();
            tv_deviceName.setText(dataSnapshot.getValue().toString());
        }else if (dataSnapshot.getKey().equalsIgnoreCase("status") && loginSp.getString("device_name", "").isEmpty()) {
            // A device without "nm" is named once; children come in key order, so "nm" is read first.
            String deviceName = CommonMethods.getCurrentTime("hh:mm a");
            deviceRef.child("nm").setValue(deviceName);
            tv_deviceName.setText(deviceName);
            loginSp.edit().putString("device_name", deviceName).apply();
        }
        if (dataSnapshot.getKey().equalsIgnoreCase("status")) {
            // A false status logs out, clears the task and restarts at VerificationActivity; a
            // true status does nothing.
            if (!dataSnapshot.getValue(Boolean.class)) {
                Common common = new Common();
                common.logout(MainActivity.this);
                Intent login = new Intent(MainActivity.this, VerificationActivity.class);
                // CLEAR_TASK with NEW_TASK removes this activity's task, so back cannot return to
                // the main screen after logout.
                login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                finish();
                startActivity(login);
            }
        }else if(dataSnapshot.getKey().equalsIgnoreCase("l")){
            if(!dataSnapshot.getValue().toString().equalsIgnoreCase("")){
                HashMap<String,Object> values = new HashMap<>();
                // "ver" and "now" each add one field to the same update, and any other non-empty
                // value only resets "l". For example "now" yields {dt: current millis, l: ""}.
                if(dataSnapshot.getValue().toString().equalsIgnoreCase("ver")){
                    values.put("ver","2.1");
                }
                if(dataSnapshot.getValue().toString().equalsIgnoreCase("now")){
                    values.put("dt", Calendar.getInstance().getTimeInMillis());
                }
                // Clearing "l" in the same update stops the value from being handled again; the
                // resulting change event arrives with an empty value and is skipped by the check
                // above.
                values.put("l","");
                deviceRef.updateChildren(values);
            }
        }
    }

    /**
     * Records the current time under this device's "dt" child each time the activity is created.
     */
    private void updateLoginTime() {
        PersistentDatabase.getDatabase().getReference("device").child(loginSp.getString("BizId","")).child("autoEntry")
                .child(loginSp.getString("Device_Id","")).child("dt").setValue(System.currentTimeMillis());
    }

    /**
     * Creates the listener maps and loads preferences first, because every method that onCreate
     * calls after this one reads them.
     */
    private void initGUI() {
        listenerHashMap = new HashMap<>();
        childEventListenerHashMap = new HashMap<>();
        loginSp = getSharedPreferences("LoginSp_AutoEntry", MODE_PRIVATE);
        iv_notify = findViewById(R.id.iv_notify);
        iv_notify.setOnClickListener(this);
        iv_print = findViewById(R.id.iv_print);
        iv_print.setOnClickListener(this);
        ll_app_expired = findViewById(R.id.layout_app_expired);
        tv_ver_update = findViewById(R.id.tv_ver_update);
        tv_ver_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent updateVersion = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=versionx.autoEntry"));
                startActivity(updateVersion);
            }
        });

        // The adapter must be set on the pager before setupWithViewPager so the tab layout can
        // take its titles from it.
        mViewPager = findViewById(R.id.container);
        addTabs(mViewPager);
        tabLayout =  findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(mViewPager);

        // Positions 1 and 0 are the order in which addTabs added the fragments; changing that
        // order would break these casts.
        frag = (ExitFragment) viewPagerAdapter.getItem(1);
        entryFrag = (EntryFragment) viewPagerAdapter.getItem(0);

        // Guarded so the receiver is registered once, matching the single unregister in onDestroy.
        if (!isReceiverRegistered) {
            registerReceiver();
            isReceiverRegistered = true;
        }
        // The media player is static, so an alert that began playing before this activity was
        // created still turns the bell red here.
        if(AlertJobService.mediaPlayer != null){
            if(AlertJobService.mediaPlayer.isPlaying()){
                iv_notify.setImageResource(0);
                iv_notify.setImageResource(R.drawable.ic_notifications_red);
                shake = AnimationUtils.loadAnimation(this, R.anim.shake);
                iv_notify.startAnimation(shake);

            }
        }

    }

    private void addTabs(ViewPager viewPager) {
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPagerAdapter.addFrag(new EntryFragment(), "Entry");
        viewPagerAdapter.addFrag(new ExitFragment(), "Exit");
        viewPager.setAdapter(viewPagerAdapter);
    }


    /**
     * Sets up the toolbar toggle, fills the drawer header from preferences and wires the
     * print-settings item to the Bluetooth-enable request.
     */
    private void initNavigationView() {

        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The overrides only call through, so the toggle behaves as the stock one.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

            }
        };
        toggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.black));
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        View hView = navigationView.getHeaderView(0);
        tv_businessName = hView.findViewById(R.id.nav_header_businessName);
        tv_groupName = hView.findViewById(R.id.nav__header_groupName);
        iv_businessLogo = hView.findViewById(R.id.nav_header_image);
        tv_deviceName = hView.findViewById(R.id.nav__header_deviceName);

        tv_businessName.setText(loginSp.getString("biz_company_name", ""));
        tv_groupName.setText(loginSp.getString("GroupNm", ""));
        // Shows the cached name at once; getDeviceSnap replaces it when the server value arrives.
        tv_deviceName.setText(loginSp.getString("device_name", ""));

        // With no stored logo URL, the app icon is shown instead.
        if (!loginSp.getString("CompanyImg", "").isEmpty()) {
            Glide.with(getApplicationContext()).load(loginSp.getString("CompanyImg", ""))
                    .override(300, 300).fitCenter().diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(iv_businessLogo);
        } else {
            iv_businessLogo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.app_icon));
        }

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {

                FragmentManager fm = getSupportFragmentManager();
                if (item.getItemId() == R.id.menu_print_settings) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The answer arrives in onActivityResult under MY_BLUETOOTH_ENABLE_REQUEST_ID,
                    // which opens the paired-device screen when Bluetooth is turned on.
                    startActivityForResult(enableBtIntent, MY_BLUETOOTH_ENABLE_REQUEST_ID);
                }

                // Returning false leaves the item unselected in the drawer.
                return false;
            }
        });

    }


    @Override
    public void onClick(View v) {

        switch (v.getId()){

            // Stops a playing alert sound, cancels the shake, resets the bell to black and opens
            // the threshold screen.
            case R.id.iv_notify:
                if(AlertJobService.mediaPlayer != null){
                    if(AlertJobService.mediaPlayer.isPlaying()){
                        AlertJobService.mediaPlayer.stop();
                    }
                }
                if(shake!=null){
                    shake.cancel();
                }

                iv_notify.setImageResource(0);
                iv_notify.setImageResource(R.drawable.ic_notifications_black);
                Intent thrIntent = new Intent(MainActivity.this, ThresholdActivity.class);
                startActivity(thrIntent);
                break;
            case R.id.iv_print:
                // "hisKey" is expected as "key|millis". For example "K1|T", with T in epoch
                // milliseconds, gives hisKey K1 and the day value of T, and the record read is
                // autoHistory/BizId/GroupId/day/K1.
                if(!loginSp.getString("hisKey","").isEmpty()){

                    String[] split = loginSp.getString("hisKey","").split("\\|");
                    String hisKey = split[0];
                    long hisDate = CommonMethods.getOnlyDate(Long.parseLong(split[1]));

                    Common.showToast(getApplicationContext(),"Re-Print");

                    DatabaseReference mPrintSlipRef = PersistentDatabase.getDatabase().getReference("autoEntry/sync/autoHistory/"+loginSp.getString("BizId","")+"/"+loginSp.getString("GroupId","")+"/"+hisDate+"/"+hisKey);
                    // keepSynced keeps this record cached locally, so a later re-print of the same
                    // record can read it from the local cache.
                    mPrintSlipRef.keepSynced(true);
                    mPrintSlipRef.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {

                                // Only "reg" and "in" are copied from the stored record, so the
                                // re-printed slip carries those two values and the optional name
                                // and mobile fields below.
                                Map<String, Object> map = new HashMap<>();
                                map.put("reg", dataSnapshot.child("reg").getValue());
                                map.put("in", dataSnapshot.child("in").getValue());

                                // Load Extra Fields
                                List<FieldInfo> extraFieldsList = new ArrayList<>();
                                // Two separate FieldInfo objects, one each for "nm" and "mob", so
                                // each field added to the list keeps its own values.
                                FieldInfo extraField = new FieldInfo();
                                FieldInfo numField = new FieldInfo();

                                if (dataSnapshot.hasChild("nm")) {
                                    extraField.setNm(dataSnapshot.child("nm").child("nm").getValue(String.class));
                                    extraField.setValue(dataSnapshot.child("nm").child("val").getValue(String.class));
                                    extraField.setKey(dataSnapshot.child("nm").getKey());
                                    extraField.setSize("N");
                                    extraField.setFieldTyp("tb");
                                    extraFieldsList.add(extraField);
                                }

                                if (dataSnapshot.hasChild("mob")) {
                                    numField.setNm(dataSnapshot.child("mob").child("nm").getValue(String.class));
                                    numField.setValue(dataSnapshot.child("mob").child("val").getValue(String.class));
                                    numField.setKey(dataSnapshot.child("mob").getKey());
                                    numField.setSize("N");
                                    numField.setFieldTyp("num");
                                    extraFieldsList.add(numField);
                                }
                                PrintingUtils printingUtils = new PrintingUtils(getApplicationContext());
                                // The record key is passed as the slip key and null for the third
                                // argument; the extra fields list may be empty if neither child
                                // exists.
                                printingUtils.printEntrySlip(map, dataSnapshot.getKey(), null, extraFieldsList);
                            }else{
                                Common.showToast(getApplicationContext(),"Data not exist");
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }else{
                    Common.showToast(getApplicationContext(),"No Data found");
                }
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            switch (requestCode) {
                case (MY_BLUETOOTH_ENABLE_REQUEST_ID): {
                    if (resultCode == Activity.RESULT_OK) {
                        // Bluetooth has been turned on
                        startActivity(new Intent(MainActivity.this, ConnectBTPairedActivity.class));
                    }
                    if (resultCode == Activity.RESULT_CANCELED) {
                        // User denied turning BT on, or some error occurred at turning BT on
                        Toast.makeText(MainActivity.this, "Request denied by user, or an error was "
                                + "encountered while", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }

            // Runs for every request code, including the Bluetooth one; the integrator returns
            // null for request codes it did not start, which sends the result to the superclass.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                if (result.getContents() != null) {
                    scanContent = result.getContents();
                    int type = loginSp.getInt("TYPE", 0);
                    // Plain codes start with "#", a Global prefix and "|"; they go to the Entry
                    // fragment when the stored TYPE is 1 and to the Exit fragment when it is 2,
                    // and any other TYPE drops the scan.
                    if (scanContent.startsWith("#" + Global.QR + "|") || scanContent.startsWith("#" + Global.QR_PN + "|")) {
                        if (type == 1) {
                            entryFrag.upDate(scanContent);
                        } else if (type == 2) {
                            frag.upDate(scanContent);
                        }
                    } else {
                        // Encrypted QR data
                        String qrData = CommonMethods.decryptData(scanContent);
                        if (qrData != null) {
                            frag.upDate(qrData);
                        }
                    }
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            Crashlytics.log(e.getMessage());
        }
    }

    /**
     * Start printer service
     */
    private void startPrinterService() {
        // The handler is registered with PrintService before the service starts, and it is kept in
        // mHandler.
        PrintService.addHandler(mHandler = new MHandler(MainActivity.this));
        startService(new Intent(this, PrintService.class));
    }

    /**
     * Receives messages for the print flow and keeps the job waiting in the application object in
     * step with them. It takes the application context from the activity once, in the constructor,
     * and uses it for every message.
     */
    private class MHandler extends Handler {
        WeakReference<Context> mActivity;
        Context theActivity;

        MHandler(Context activity) {
            mActivity = new WeakReference<Context>(activity);
            theActivity = mActivity.get();
        }

        @Override
        public void handleMessage(Message msg) {
            MyApplication myApp = (MyApplication) theActivity.getApplicationContext();
            switch (msg.what) {
                // With arg1 equal to 1, the stored print job is cleared.
                case 100101:
                    if (msg.arg1 == 1) {
                        myApp.setPrint(null);
                    }
                    break;
                case 100005:
                    // With arg1 equal to 1, the stored job is sent only when it has a buffer and
                    // the work thread exists and is connected; otherwise nothing is sent and the
                    // job stays stored.
                    if (msg.arg1 == 1) {
                        Print item = myApp.getPrint();
                        if (item != null && item.getBuf() != null) {
                            byte[] buf = item.getBuf();
                            if (buf != null && PrintService.workThread != null) {
                                if (PrintService.workThread.isConnected()) {
                                    // The job's bundle is sent first and the raw bytes after it,
                                    // keeping that order of commands for the work thread.
                                    PrintService.workThread.handleCmd(100122, item.getBundle());
                                    Bundle data = new Bundle();
                                    data.putByteArray("bytespara1", buf);
                                    // The whole buffer is sent: offset 0 and length buf.length, so
                                    // a 120-byte slip goes as one command covering bytes 0 to 119.
                                    data.putInt("intpara1", 0);
                                    data.putInt("intpara2", buf.length);
                                    PrintService.workThread.handleCmd(100100, data);
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Registers the Bluetooth receiver for device-found and discovery start and finish events;
     * onDestroy unregisters it.
     */
    private void registerBroadCastReceivers(){
        bluetoothReceiver = new BluetoothReceiver();
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(BluetoothDevice.ACTION_FOUND);
        iFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        iFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(bluetoothReceiver, iFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before registerBroadCastReceivers has run.
        if(bluetoothReceiver!=null){
            unregisterReceiver(bluetoothReceiver);
        }
        if (isReceiverRegistered) {
            unregisterReceiver(receiver);
        }
        // The server listeners of this screen go with it.
        for (Map.Entry<DatabaseReference, ValueEventListener> entry : listenerHashMap.entrySet()) {
            entry.getKey().removeEventListener(entry.getValue());
        }
        // Child listeners are detached in a separate loop because they are stored in a separate
        // map from the value listeners.
        for (Map.Entry<DatabaseReference, ChildEventListener> entry : childEventListenerHashMap.entrySet()) {
            entry.getKey().removeEventListener(entry.getValue());
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
