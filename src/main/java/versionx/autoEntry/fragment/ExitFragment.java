/*
 * Records a vehicle's exit from a car park, from typed registration or pass numbers or from
 * scanned QR text passed to upDate. Input is checked with isChildKey, then exitVehicle builds
 * database paths from the business and group ids in loginSp and hands off to one of three lookups:
 * by registration, by history key, or by pass number. A successful lookup writes the out time,
 * exit method and device name into the month's history record, then removes the sync record, the
 * open-entry record and the threshold entry. When several open entries share a 4-digit
 * registration, the dialog built in initDialog lists them through a CustomDialogAdapter that
 * shares autoModelArrayList. A scanned key with no local sync record is written to the autoEntry/q
 * queue instead.
 */
package versionx.autoEntry.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import versionx.autoEntry.Adapter.CustomDialogAdapter;
import versionx.autoEntry.Firebase.PersistentDatabase;
import versionx.autoEntry.GetterSetter.AutoModel;
import versionx.autoEntry.Interface.UpdateFragment;
import versionx.autoEntry.R;
import versionx.autoEntry.Util.Common;
import versionx.autoEntry.Util.CommonMethods;
import versionx.autoEntry.Util.Global;

/**
 * Implements UpdateFragment so that scanned text can be passed in through upDate.
 */
public class ExitFragment extends Fragment implements View.OnClickListener, UpdateFragment {
    private Button btn_scan_qrcode, btn_exit_vehicle;
    private RecyclerView rv_exitList;
    private EditText et_veh_regNo, et_exit_veh_psnNo;
    private TextInputLayout tl_veh_regNo, tl_exit_veh_psnNo;
    private OnFragmentInteractionListener mListener;
    SharedPreferences bluetoothSp;
    /**
     * Set on each exit-button press and reset after every successful exit. Only onClick reads
     * them.
     */
    private boolean isRegEmpty = false, isPsnEmpty = false;
    SharedPreferences loginSp;
    /**
     * One list object is shared with dialogAdapter. exitByRegNumber clears and refills it, and the
     * adapter sees those changes after notifyDataSetChanged.
     */
    ArrayList<AutoModel> autoModelArrayList;
    CustomDialogAdapter dialogAdapter;
    /**
     * Created once in initDialog. The exit paths dismiss it after a successful write, whether or
     * not it is showing.
     */
    AlertDialog alertDialog;
    private LinearLayout ll_passNumber;
    public static final int MY_BLUETOOTH_ENABLE_REQUEST_ID = 6;

    /**
     * Creates a new instance of this fragment with an empty argument bundle.
     * The parameters are not used.
     */
    public static ExitFragment newInstance(String param1, String param2) {
        ExitFragment fragment = new ExitFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ExitFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vw = inflater.inflate(R.layout.fragment_exit, container, false);
        // initGUI must run before initDialog, because initDialog gives the adapter the list that
        // initGUI creates. In the reverse order the adapter would hold null.
        initGUI(vw);
        initDialog();
        return vw;
    }

    /**
     * Builds the dialog that lists matching entries. It is inflated with no parent and kept for
     * the fragment's lifetime, not rebuilt per lookup.
     */
    private void initDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());

        View vw = LayoutInflater.from(getContext()).inflate(R.layout.dialog_exit, null, false);
        ImageView iv_dialog_close = vw.findViewById(R.id.img_Dialog_Close);
        iv_dialog_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        adb.setView(vw);
        alertDialog = adb.create();
        // The adapter receives the dialog as well as the shared list.
        dialogAdapter = new CustomDialogAdapter(getContext(), autoModelArrayList, alertDialog);
        // This RecyclerView belongs to the dialog's layout, not the fragment's, so it is looked up
        // on the dialog view.
        rv_exitList = vw.findViewById(R.id.rv_exitList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_exitList.setLayoutManager(layoutManager);
        rv_exitList.setAdapter(dialogAdapter);


    }

    private void initGUI(View vw) {
        // loginSp supplies BizId, GroupId and device_name, which every database path and history
        // write below depend on.
        loginSp = getActivity().getSharedPreferences("LoginSp_AutoEntry", Context.MODE_PRIVATE);
        autoModelArrayList = new ArrayList<>();

        ll_passNumber = vw.findViewById(R.id.ll_passNumber);
        // The pass-number row appears only when the login preference "pass_number" is true. If the
        // key is missing, the row is hidden.
        if (loginSp.getBoolean("pass_number", false)) {
            ll_passNumber.setVisibility(View.VISIBLE);
        } else {
            ll_passNumber.setVisibility(View.GONE);
        }
        bluetoothSp = getActivity().getSharedPreferences(Global.BLUETOOTH_SP, Context.MODE_PRIVATE);
        btn_scan_qrcode = vw.findViewById(R.id.btn_scan_qrcode);
        btn_scan_qrcode.setOnClickListener(ExitFragment.this);
        btn_exit_vehicle = vw.findViewById(R.id.btn_exit_vehicle);
        btn_exit_vehicle.setOnClickListener(ExitFragment.this);
        et_veh_regNo = vw.findViewById(R.id.et_exit_veh_regno);
        et_exit_veh_psnNo = vw.findViewById(R.id.et_exit_veh_psnNo);
        tl_veh_regNo = vw.findViewById(R.id.tl_exit_veh_regNo);
        tl_exit_veh_psnNo = vw.findViewById(R.id.tl_exit_veh_psnNo);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_scan_qrcode:
                // Stores 2 under "TYPE" before the scanner starts. apply() writes it
                // asynchronously.
                loginSp.edit().putInt("TYPE", 2).apply();
                // The integrator is built on the host activity, so the scan result goes to the
                // activity's onActivityResult rather than to this fragment's.
                IntentIntegrator qrScan = new IntentIntegrator(getActivity());
                qrScan.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
                qrScan.setPrompt("Scan a barcode");
                qrScan.setCameraId(0);
                qrScan.initiateScan();
                break;
            case R.id.btn_exit_vehicle:
                // Get registration and pass numbers from the text boxes
                String registerNo_exit_string = et_veh_regNo.getText().toString().trim();
                String psnNo_exit_string = et_exit_veh_psnNo.getText().toString().trim();
                // isRegEmpty is true only when both fields are empty. So the check below passes
                // exactly when neither a registration nor a pass number was typed. For example,
                // reg "KA01" with an empty pass gives isRegEmpty false and isPsnEmpty true, and
                // the exit goes ahead.
                if (registerNo_exit_string.isEmpty() && psnNo_exit_string.isEmpty()) {
                    isRegEmpty = true;
                } else {
                    isRegEmpty = false;
                }

                if (psnNo_exit_string.isEmpty()) {
                    isPsnEmpty = true;
                } else {
                    isPsnEmpty = false;
                }

                // Shows both errors and stops. Nothing on this path clears them later.
                if (isRegEmpty && isPsnEmpty) {
                    tl_veh_regNo.setErrorEnabled(true);
                    tl_veh_regNo.setError("Enter vehicle registration no..");
                    tl_exit_veh_psnNo.setErrorEnabled(true);
                    tl_exit_veh_psnNo.setError("Please Enter Pass No..");
                    break;
                }

                String registerNo_exit = null;
                // When both fields are filled, the registration number wins and the pass number is
                // ignored. Typed text, like scanned text, must be a usable database key.
                if (!registerNo_exit_string.isEmpty()) {
                    // The typed registration is converted to its 4-digit form, which is the child
                    // key the open entries are stored under in autoRef. The converted value, not
                    // the raw text, is what gets checked.
                    registerNo_exit = CommonMethods.get4digitNum(registerNo_exit_string);
                    if (isChildKey(registerNo_exit)) {
                        exitVehicle(registerNo_exit, null, null, null);
                    } else {
                        Common.showToast(getContext(), "Vehicle Reg number not found");
                    }
                } else if (isChildKey(psnNo_exit_string)) {
                    //search by pass number
                    exitVehicle(null, null, null, psnNo_exit_string);
                } else {
                    Common.showToast(getContext(), "Record not found");
                }
                break;
        }
    }

    private boolean validate() {
        List<Boolean> isValidation = new ArrayList<>();

        if(et_veh_regNo.getText().toString().trim().isEmpty()){
            tl_veh_regNo.setErrorEnabled(true);
            tl_veh_regNo.setError("Please Enter Vehicle Reg.No..");
            isValidation.add(false);
        }else if(et_exit_veh_psnNo.getText().toString().trim().isEmpty()){
            tl_exit_veh_psnNo.setErrorEnabled(true);
            tl_exit_veh_psnNo.setError("Please Enter Pass No..");
            isValidation.add(false);
        }else{
            tl_veh_regNo.setError(null);
            tl_veh_regNo.setErrorEnabled(false);
            tl_exit_veh_psnNo.setError(null);
            tl_exit_veh_psnNo.setErrorEnabled(false);
            isValidation.add(true);
        }

        return !isValidation.contains(false);
    }


    /**
     * Marks a vehicle as exited, looked up by the first non-null of the given keys.
     *
     * @param RegNo     4-digit registration number
     * @param hisKey    history key read from a scanned vehicle QR code
     * @param item      day timestamp of the entry, used with hisKey
     * @param psnNo     pass number
     */
    private void exitVehicle(String RegNo, String hisKey, String item, String psnNo) {
        // Stored under "o" in the history record to show how the exit was made.
        final int scanIn = 1;
        final int manualIn = 2;
        final int passIn = 3;

        // All four paths end in BizId/GroupId from loginSp. A missing preference gives an empty
        // segment.
        final DatabaseReference dthres = PersistentDatabase.getDatabase().
                getReference("autoEntry/threshold/" + loginSp.getString("BizId", "") + "/" + loginSp.getString("GroupId", ""));
        final DatabaseReference autoRef = PersistentDatabase.getDatabase().
                getReference("autoEntry/autoRef/" + loginSp.getString("BizId", "") + "/" + loginSp.getString("GroupId", ""));
        // keepSynced keeps this subtree in Firebase's local cache, so lookups can be answered from
        // the device.
        autoRef.keepSynced(true);

        final DatabaseReference autoHisref = PersistentDatabase.getDatabase().
                getReference("autoEntry/autoHistory/" + loginSp.getString("BizId", "") + "/" + loginSp.getString("GroupId", ""));

        final DatabaseReference syncAuto = PersistentDatabase.getDatabase().
                getReference("autoEntry/sync/autoHistory/" + loginSp.getString("BizId", "")
                        + "/" + loginSp.getString("GroupId", ""));
        // The out time is taken now, when exitVehicle is called, not when the database answers.
        // The chosen routine adds the method code "o" before writing this map into history.
        Map<String, Object> entryHisMap = new HashMap<String, Object>();
        entryHisMap.put("out", System.currentTimeMillis());

        // Only the first non-null key is used, in the order RegNo, hisKey, psnNo. If all three
        // are null, nothing happens.
        if (RegNo != null) {
            exitByRegNumber(autoRef, autoHisref, syncAuto, entryHisMap, RegNo, dthres, manualIn);
        } else if (hisKey != null) {
            exitByHisKey(autoRef, autoHisref, syncAuto, entryHisMap, hisKey, item, dthres, scanIn);
        } else if (psnNo != null) {
            exitByPassNumber(autoRef, autoHisref, syncAuto, entryHisMap, psnNo, dthres, passIn);
        }

    }

    /**
     * autoRef/psnNo/<psnNo> maps each history key to the entry's in time in milliseconds. Every
     * child found gets its own sync lookup, write sequence and toast.
     */
    private void exitByPassNumber(final DatabaseReference autoRef, final DatabaseReference autoHisref, final DatabaseReference syncAuto, final Map<String, Object> entryHisMap, final String psnNo, final DatabaseReference dthres, final int passIn) {
        autoRef.child("psnNo").child(psnNo).keepSynced(true);
        autoRef.child("psnNo").child(psnNo).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot ds1) {
                if (ds1.exists()) {
                    System.out.println(ds1.getValue());
                    for (final DataSnapshot ds : ds1.getChildren()) {
                        System.out.println(ds.getValue());
                        // The stored value must be a whole number. Firebase returns integers as
                        // Long, which this cast unboxes.
                        final long inTime = (long) ds.getValue();
                        // Sync records are grouped by day and history records by month. Both are
                        // derived from the same in time so that the two paths point at the same
                        // entry.
                        final long monthTimeStamp = CommonMethods.getMonth(inTime);
                        final long toDayDate = CommonMethods.getOnlyDate(inTime);
                        syncAuto.child("" + toDayDate).child(ds.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dsV) {
                                if (dsV.exists()) {
                                    // The sync record must have a "reg" child holding the full
                                    // registration. It is needed to rebuild the open-entry key
                                    // below.
                                    String regNo = dsV.child("reg").getValue().toString();
                                    Map<String, Object> reg = new HashMap<String, Object>();
                                    reg.put("o", loginSp.getString("device_name", ""));
                                    entryHisMap.put("o", passIn);
                                    // Two writes to the same history record: out time and exit
                                    // method at record level, and this device's name under dev/o.
                                    autoHisref.child("" + monthTimeStamp).child(ds.getKey()).updateChildren(entryHisMap);
                                    autoHisref.child("" + monthTimeStamp).child(ds.getKey()).child("dev").updateChildren(reg);
                                    syncAuto.child("" + toDayDate).child(ds.getKey()).removeValue();
                                    // The open-entry key under autoRef is the 4-digit form, then
                                    // the full registration, "_" and the in time.
                                    autoRef.child(CommonMethods.get4digitNum(regNo)).child(regNo + "_" + ds.getValue()).removeValue();
                                    // Removes the whole pass node, covering every history key
                                    // listed under this pass number.
                                    autoRef.child("psnNo").child(psnNo).removeValue();
                                    dthres.child(ds.getKey()).removeValue();
                                    Common.showToast(getContext(), "Vehicle Out Successfully");
                                    et_veh_regNo.setText("");
                                    et_exit_veh_psnNo.setText("");
                                    isPsnEmpty = false;
                                    isRegEmpty = false;
                                    alertDialog.dismiss();
                                } else {
                                    Common.showToast(getContext(), "Record not found");
                                }
                            }

                            // A cancelled read is ignored, so the user sees no message.
                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });

                    }
                } else {
                    Common.showToast(getContext(), "Record not found");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


    /**
     * item is a day value in milliseconds as a string, as produced in upDate. The sync record for
     * that day and hisKey must exist on this device for a direct exit.
     */
    private void exitByHisKey(final DatabaseReference autoRef, final DatabaseReference autoHisref, final DatabaseReference syncAuto, final Map<String, Object> entryHisMap, final String hisKey, final String item, final DatabaseReference dthres, final int scanIn) {
        syncAuto.child(item).child(hisKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // Only the 4-digit form selects the autoRef bucket. The child removed below is
                    // keyed by the full registration plus "_" plus the stored in time.
                    String regNo = CommonMethods.get4digitNum(dataSnapshot.child("reg").getValue(String.class));
                    Map<String, Object> reg = new HashMap<String, Object>();
                    reg.put("o", loginSp.getString("device_name", ""));
                    entryHisMap.put("o", scanIn);
                    System.out.print(dataSnapshot);
                    autoRef.child(regNo).child(dataSnapshot.child("reg").getValue(String.class) + "_" + dataSnapshot.child("in").getValue()).removeValue();
                    // item must parse as a long. Text from upDate always does, since it comes from
                    // getOnlyDate.
                    autoHisref.child("" + CommonMethods.getMonth(Long.parseLong(item))).child(dataSnapshot.getKey()).updateChildren(entryHisMap);
                    autoHisref.child("" + CommonMethods.getMonth(Long.parseLong(item))).child(dataSnapshot.getKey()).child("dev").updateChildren(reg);
                    syncAuto.child(item).child(hisKey).removeValue();
                    dthres.child(hisKey).removeValue();
                    Common.showToast(getContext(), "Vehicle Out Successfully");
                    et_veh_regNo.setText("");
                    isPsnEmpty = false;
                    isRegEmpty = false;
                } else {
                    // With no sync record here, the exit is queued rather than applied directly.
                    diaForExit(hisKey, item, null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Writes a queued exit under autoEntry/q/<hisKey>. Here "o" holds the current time, not an
     * exit method code. "d" is the day string and "m" its month.
     */
    private void diaForExit(final String hisKey, final String item, String psnNo) {
        Map<String, Object> entryHisMap = new HashMap<String, Object>();
        entryHisMap.put("bizId", loginSp.getString("BizId", ""));
        entryHisMap.put("grpId", loginSp.getString("GroupId", ""));
        entryHisMap.put("o", System.currentTimeMillis());
        entryHisMap.put("d", item);
        entryHisMap.put("m", CommonMethods.getMonth(Long.parseLong(item)));

        DatabaseReference q = PersistentDatabase.getDatabase().getReference("autoEntry/q/");
        q.child(hisKey).updateChildren(entryHisMap);
        et_veh_regNo.setText("");
        isPsnEmpty = false;
        isRegEmpty = false;
        // The toast appears as soon as the update is issued, without waiting for a completion
        // callback.
        Toast.makeText(getContext(), "Vehicle went out", Toast.LENGTH_LONG).show();
        tl_veh_regNo.setError(null);
        tl_veh_regNo.setErrorEnabled(false);
    }


    /**
     * autoRef/<4-digit> holds one child per open entry, keyed like "KA011234_5000". Each entry's
     * first child maps the history key to the in time.
     */
    private void exitByRegNumber(final DatabaseReference autoRef, final DatabaseReference autoHisref, final DatabaseReference syncAuto, final Map<String, Object> entryHisMap, final String RegNo, final DatabaseReference dthres, final int manualIn) {
        autoRef.child(RegNo).keepSynced(true);
        autoRef.child(RegNo).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // Clearing first means the dialog lists only this lookup's matches and nothing
                    // left over from an earlier search.
                    autoModelArrayList.clear();
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        System.out.print(ds);
                        // Only the first child of each entry is read. An entry with no children
                        // would make next() throw NoSuchElementException.
                        String key = ds.getChildren().iterator().next().getKey();
                        AutoModel auto = new AutoModel();
                        auto.set_4DigReg(RegNo);
                        // regNo takes the entry's own key, which includes the in-time suffix, so
                        // it can be used directly to remove that entry.
                        auto.setRegNo(ds.getKey());
                        auto.setKey(key);
                        auto.setDt(ds.child(key).getValue(Long.class));
                        autoModelArrayList.add(auto);
                        dialogAdapter.notifyDataSetChanged();
                    }
                    // Derived from the first match only. They are used only when that first match
                    // is the only match.
                    final long monthTimeStamp = CommonMethods.getMonth(autoModelArrayList.get(0).getDt());
                    final long toDayDate = CommonMethods.getOnlyDate(autoModelArrayList.get(0).getDt());
                    // Example: entries "KA011234_1000" and "KA021234_2000" under "1234" give a
                    // size of 2. The dialog opens and nothing is written here; with one entry the
                    // exit goes ahead at once.
                    if (autoModelArrayList.size() > 1) {
                        // Several open entries match: let the user pick one
                        rv_exitList.setAdapter(dialogAdapter);
                        dialogAdapter.notifyDataSetChanged();
                        alertDialog.show();
                        et_veh_regNo.setText("");
                    } else {
                        // The exit proceeds only if today's sync record for this history key
                        // exists. Otherwise the registration is reported as not found.
                        syncAuto.child("" + toDayDate).child(autoModelArrayList.get(0).getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {
                                    Map<String, Object> reg = new HashMap<String, Object>();
                                    reg.put("o", loginSp.getString("device_name", ""));
                                    entryHisMap.put("o", manualIn);
                                    autoHisref.child("" + monthTimeStamp).child(autoModelArrayList.get(0).getKey()).updateChildren(entryHisMap);
                                    autoHisref.child("" + monthTimeStamp).child(autoModelArrayList.get(0).getKey()).child("dev").updateChildren(reg);
                                    syncAuto.child("" + toDayDate).child(autoModelArrayList.get(0).getKey()).removeValue();
                                    // Removes only the matched entry under the 4-digit bucket.
                                    // Other vehicles that share the same 4 digits keep theirs.
                                    autoRef.child(RegNo).child(autoModelArrayList.get(0).getRegNo()).removeValue();
                                    dthres.child(autoModelArrayList.get(0).getKey()).removeValue();

                                    Common.showToast(getContext(), "Vehicle Out Successfully");
                                    et_veh_regNo.setText("");
                                    isPsnEmpty = false;
                                    isRegEmpty = false;
                                    alertDialog.dismiss();
                                } else {
                                    Common.showToast(getContext(), "Vehicle Reg number not found");
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });

                    }

                } else {
                    Common.showToast(getContext(), "Vehicle Reg number not found");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only logs the returned intent. No exit is triggered from here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.print("QR" + data);
    }

    /**
     * Expects "|"-separated text. "#VEH" text carries a history key in parts[1] and a time in
     * milliseconds in parts[2]. "#PN" text carries a pass number in parts[1].
     */
    @Override
    public void upDate(String hisMapString) {
        System.out.print("QR" + hisMapString);
        String[] parts = hisMapString.split("\\|");
        // The tag may appear anywhere in the text. If both tags appear, "#VEH" wins, and text with
        // neither tag is ignored.
        if (hisMapString.contains("#VEH")) {
            // Too few parts or an unusable key ends the call silently, with no message.
            if (parts.length < 3 || !isChildKey(parts[1])) {
                return;
            }
            long scanTime;
            try {
                scanTime = Long.parseLong(parts[2]);
            } catch (NumberFormatException e) {
                return;
            }
            // Example: "#VEH|K1|5000" splits into ["#VEH","K1","5000"]. The scan time 5000 is
            // reduced by getOnlyDate to its day, and that day is passed as a string so the sync
            // record can be found under it.
            exitVehicle(null, parts[1], "" + CommonMethods.getOnlyDate(scanTime), null);
        } else if (hisMapString.contains("#PN")) {
            if (parts.length < 2 || !isChildKey(parts[1])) {
                return;
            }
            exitVehicle(null, null, null, parts[1]);
        }
    }

    /**
     * Accepts only text usable as a single Firebase child name. Null or empty text, control
     * characters below 0x20, DEL, and any of / . # $ [ ] are refused. A "/" would otherwise
     * address a nested path rather than one child. For example, "KA 01" passes and "A/B" fails.
     */
    private static boolean isChildKey(String key) {
        if (key == null || key.isEmpty()) {
            return false;
        }
        for (char c : key.toCharArray()) {
            if (c < 0x20 || c == 0x7F || "/.#$[]".indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Type of mListener, which onDetach clears.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
