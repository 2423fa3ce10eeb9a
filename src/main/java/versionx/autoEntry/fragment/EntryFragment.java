/*
 * Runs a vehicle entry form: a registration number field plus custom fields built by
 * CustomFieldView, with a submit path that can check for blocked vehicles, take a photo and write
 * a history record. On submit, onClick validates and calls checkVehicleBlocked, which reads the
 * profile records for the number's 4-digit key. It then shows the allow/block dialog, opens the
 * camera, or calls saveEntry directly. A camera run is answered by PhotoReceiver, which is
 * registered for each capture and matched on request code and path. For code 100 it calls
 * saveEntry with the regNob, _4Digits and autoDBReff values stored before the camera opened.
 * saveEntry writes the record to month and date history paths and index entries, queues local
 * images for upload, prints a slip and resets the form through clearForm.
 */
package versionx.autoEntry.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import versionx.autoEntry.Adapter.BlockDialogAdapter;
import versionx.autoEntry.Camera.CameraActivity;
import versionx.autoEntry.CustomControls.CustomFieldView;
import versionx.autoEntry.Firebase.PersistentDatabase;
import versionx.autoEntry.GetterSetter.AutoModel;
import versionx.autoEntry.GetterSetter.CustomImage;
import versionx.autoEntry.GetterSetter.ImagePath;
import versionx.autoEntry.GetterSetter.RefTable;
import versionx.autoEntry.Interface.UpdateFragment;
import versionx.autoEntry.OfflineDataBase.FirebaseImagePath;
import versionx.autoEntry.R;
import versionx.autoEntry.Util.CommonMethods;
import versionx.autoEntry.Util.Global;
import versionx.autoEntry.Util.PrintingUtils;

public class EntryFragment extends Fragment implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, UpdateFragment {
    /**
     * Request code for photos that only go into imgList; 100 is the entry photo that triggers
     * saveEntry, and any other code is read as an index into imageViews.
     */
    private static final int IMAGE_REQUEST_CODE = 1000;
    private OnFragmentInteractionListener mListener;
    private LinearLayout ll_dynamic_fields;

    private CustomFieldView customFieldView;
    private TextInputLayout tl_vehicle_regNo;
    private EditText et_veh_regNo;
    private Button btn_Submit;
    private File entryImageFile;
    private SharedPreferences loginSp;
    private String bizId;
    private String grpId;
    private ScrollView scrollView;
    /**
     * Path handed to the camera for code 100; isRequestedPath compares code-100 broadcasts against
     * it, and PhotoReceiver overwrites it with each accepted path for codes 100 and 1000.
     */
    private String photoPath;
    /**
     * One receiver instance, registered for each capture and unregistered after the first matching
     * broadcast or in onDestroyView.
     */
    private BroadcastReceiver photoTakenReciever;
    /**
     * Same list object as dialogAdapter's data, so filling it in checkVehicleBlocked and notifying
     * the adapter updates the dialog.
     */
    private ArrayList<AutoModel> blockList;
    private Button btn_Block_Dialog;
    private Button btn_Allow_Dialog;
    BlockDialogAdapter dialogAdapter;
    private RecyclerView rv_BlockList;
    AlertDialog alertDialog;
    private ArrayList<ImagePath> imgList;
    /**
     * regNob, _4Digits and autoDBReff carry saveEntry's arguments across the camera round trip,
     * because the code-100 broadcast calls saveEntry with them.
     */
    String regNob;
    String _4Digits;
    /**
     * Path handed to the camera for every request code other than 100; the default receiver branch
     * stores it as the custom image's path.
     */
    private String tempFile;
    /**
     * Shared with CustomFieldView; an entry's index is the request code used to photograph it and
     * the tag read in onMenuItemClick.
     */
    private ArrayList<CustomImage> imageViews;
    DatabaseReference autoDBReff;
    private HashMap<String, Object> blkMap;
    ImageView entry_Clear;
    private boolean takeFullDigit = false;
    private String firstRegNumber = "";


    public EntryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * The args bundle is left empty and neither parameter is stored; initGUI reads bizId and grpId
     * from the login preferences instead.
     */
    public static EntryFragment newInstance(String bizId, String grpId) {
        EntryFragment fragment = new EntryFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_entry, container, false);
        // initGUI creates the receiver, the CustomFieldView and the listeners that the later
        // handlers use. initDialog builds the block dialog once per view, and that dialog is
        // reused for every lookup.
        initGUI(v);
        initDialog();

        return v;
    }

    /**
     * The dialog's button listeners are not set here; checkVehicleBlocked replaces them on each
     * lookup so they capture that lookup's values.
     */
    private void initDialog() {
        blockList = new ArrayList<>();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View convertView = layoutInflater.inflate(R.layout.block_dialog, null, false);
        btn_Allow_Dialog = convertView.findViewById(R.id.btn_Allow_Dialog);
        btn_Block_Dialog = convertView.findViewById(R.id.btn_Block_Dialog);
        dialogAdapter = new BlockDialogAdapter(getContext(), blockList);
        rv_BlockList = convertView.findViewById(R.id.rv_exitList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_BlockList.setLayoutManager(linearLayoutManager);
        rv_BlockList.setAdapter(dialogAdapter);

        builder.setView(convertView);
        alertDialog = builder.create();
    }

    private void initGUI(View v) {
        photoTakenReciever = new PhotoReceiver();

        // Read once here and cached; onClick and saveEntry read the preferences again, while the
        // image ref paths use these cached fields.
        loginSp = getActivity().getSharedPreferences("LoginSp_AutoEntry", Context.MODE_PRIVATE);
        bizId = loginSp.getString("BizId", "");
        grpId = loginSp.getString("GroupId", "");

        ll_dynamic_fields = v.findViewById(R.id.ll_dynamic_fields);
        imageViews = new ArrayList<>();

        // Receives this fragment and the shared imageViews list, which onMenuItemClick and the
        // receiver's default branch index into.
        customFieldView = new CustomFieldView(getActivity(), ll_dynamic_fields, this, imageViews);

        scrollView = v.findViewById(R.id.scrollView);
        // Letting the scroll view take focus before its children keeps any field from grabbing
        // focus when the form opens.
        scrollView.setFocusableInTouchMode(true);
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        scrollView.fullScroll(ScrollView.FOCUS_UP);

        tl_vehicle_regNo = v.findViewById(R.id.tl_veh_regNo);
        et_veh_regNo = v.findViewById(R.id.et_veh_regNo);
        // Limits the registration field to ASCII letters and digits; see filter below.
        et_veh_regNo.setFilters(new InputFilter[]{filter});
        btn_Submit = v.findViewById(R.id.btn_Submit);
        entry_Clear = v.findViewById(R.id.entry_clear);
        entry_Clear.setOnClickListener(this);

        btn_Submit.setOnClickListener(this);

        imgList = new ArrayList<>();
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The form's field listener and a photo receiver still waiting go with the form.
        customFieldView.removeListeners();
        // unregisterReceiver throws IllegalArgumentException when no capture is pending or the
        // receiver has already removed itself; that case is ignored.
        try {
            getActivity().unregisterReceiver(photoTakenReciever);
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_Submit:
                // Disabled at once so a second tap cannot start another lookup. It is enabled
                // again on failed validation, a failed lookup, in clearForm, and when the camera
                // returns no photo for code 100.
                btn_Submit.setEnabled(false);
                // keepSynced keeps both paths cached locally, so the profile lookup and the later
                // index writes can be served from the local cache.
                DatabaseReference autoDBRefForBlock = PersistentDatabase.getDatabase().getReference(
                        "autoEntry/autoProfile/" + loginSp.getString("BizId", "") + "/" + loginSp.getString("GroupId", ""));
                autoDBRefForBlock.keepSynced(true);
                DatabaseReference autoDBRef = PersistentDatabase.getDatabase().getReference(
                        "autoEntry/autoRef/" + loginSp.getString("BizId", "") + "/" + loginSp.getString("GroupId", ""));
                autoDBRef.keepSynced(true);

                // The Firebase references are built before validation, but nothing is read until
                // validation passes.
                if (!validate()) {
                    btn_Submit.setEnabled(true);
                    return;
                }

                // The number is trimmed and uppercased before the 4-digit key is taken, so the key
                // and the stored registration match the profile lookup.
                String regNo = et_veh_regNo.getText().toString().trim().toUpperCase();
                String _4Digit = CommonMethods.get4digitNum(regNo);

                checkVehicleBlocked(autoDBRefForBlock, _4Digit, regNo, autoDBRef);

                break;

            case R.id.entry_clear:
                showConfirmationDialog(getActivity());
                break;
        }
    }

    /**
     * The receiver is registered before the camera starts so the photo broadcast cannot be missed.
     * The path and request code go to CameraActivity as extras, and PhotoReceiver matches on both.
     */
    public void dispatchTakePictureIntent(int requestCode) {
        IntentFilter intentFilter = new IntentFilter("versionx.autoEntry.PHOTO_TAKEN");
        getActivity().registerReceiver(photoTakenReciever, intentFilter);
        Intent i = new Intent(getActivity(), CameraActivity.class);
        if (requestCode == 100) {
            // Files are named by the current time in milliseconds plus ".jpg" under
            // AutoEntry/Images on external storage.
            photoPath = createFileFolder(System.currentTimeMillis() + ".jpg");
            entryImageFile = new File(photoPath);
            i.putExtra("path", photoPath);
        } else {
            tempFile = createFileFolder(System.currentTimeMillis() + ".jpg");
            i.putExtra("path", tempFile);
        }

        i.putExtra("requestCode", requestCode);

        startActivityForResult(i, requestCode);
    }

    /**
     * Creates the Images folder if it is missing and returns the absolute path of a file that does
     * not exist yet; the camera writes to it. The result of mkdirs is not checked.
     */
    public String createFileFolder(String name) {
        File file = new File(Environment.getExternalStorageDirectory() +
                File.separator + "AutoEntry" + File.separator + "Images");
        if (!file.exists()) {
            file.mkdirs();
        }
        File newfile = new File(file, name);

        return newfile.getAbsolutePath();
    }

    private void showConfirmationDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Clear Form")
                .setMessage("Are you sure?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The image files are deleted before clearForm empties imgList; in the
                        // reverse order the paths would be lost and the files left on disk.
                        if (imgList != null && imgList.size() > 0) {
                            for (int i = 0; i < imgList.size(); i++) {
                                CommonMethods.deleteImages(imgList.get(i).getVal());
                            }
                        }
                        clearForm();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Handles "versionx.autoEntry.PHOTO_TAKEN" broadcasts. A missing request code reads as 0,
     * which falls to the default branch as index 0.
     */
    public class PhotoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final int id = intent.getIntExtra("requestCode", 0);
            String receivedPath = intent.getStringExtra("path");
            // A broadcast whose path differs from the one issued returns here without
            // unregistering, so the receiver keeps waiting for the matching photo. A broadcast
            // without a path skips this check.
            if (receivedPath != null && !isRequestedPath(receivedPath, id)) {
                return;
            }
            // Extra photos are only queued in imgList with a time-based key; saveEntry uploads
            // them later under the entry's key.
            if (id == IMAGE_REQUEST_CODE) {
                if (intent.getStringExtra("path") != null) {
                    photoPath = intent.getStringExtra("path");

                    if (new File(intent.getStringExtra("path")).exists()) {
                        imgList.add(new ImagePath("" + System.currentTimeMillis(), photoPath));

                    } else {
                        Toast.makeText(getContext(), "Something went wrong! try again", Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (id == 100) {
                if (intent.getStringExtra("path") != null) {

                    photoPath = intent.getStringExtra("path");

                    if (new File(intent.getStringExtra("path")).exists()) {
                        imgList.add(new ImagePath("" + System.currentTimeMillis(), photoPath));

                        saveEntry(regNob, _4Digits, autoDBReff);
                    } else {
                        Toast.makeText(getContext(), "Something went wrong! try again", Toast.LENGTH_SHORT).show();
                        btn_Submit.setEnabled(true);
                    }

                } else {
                    btn_Submit.setEnabled(true);
                }
            } else {
                try {
                    // Any other code is an imageViews index. The field's path is set from
                    // tempFile, which isRequestedPath already matched when a path was present.
                    // Glide then decodes the image at up to 200x200 and sets it on the field's
                    // ImageView asynchronously. A bad index or a missing path throws, and that
                    // throw is shown as a toast.
                    File imgFile = new File(new File(intent.getStringExtra("path")).getAbsolutePath());

                    imageViews.get(id).setPath(tempFile);
                    Glide.with(context)
                            .load(imgFile)
                            .asBitmap()
                            .fitCenter()
                            .override(200, 200)
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    imageViews.get(id).getImageView().setImageBitmap(resource);
                                }
                            });

                } catch (Exception e) {
                    Toast.makeText(getContext(), "Something went wrong! try again", Toast.LENGTH_SHORT).show();
                }
            }
            // Unregistered after every handled broadcast, so each capture registers again in
            // dispatchTakePictureIntent.
            try {
                if (photoTakenReciever != null) {
                    context.unregisterReceiver(photoTakenReciever);
                }
            } catch (IllegalArgumentException e) {
            }
        }
    }

    /**
     * Compares absolute paths against the path issued for this code and returns false when none
     * was issued. For example, code 3 with tempFile set to .../Images/55.jpg accepts only that
     * file.
     */
    private boolean isRequestedPath(String path, int requestCode) {
        String expected = requestCode == 100 ? photoPath : tempFile;
        return expected != null
                && new File(path).getAbsolutePath().equals(new File(expected).getAbsolutePath());
    }

    /**
     * Uses one push key from the month history node for the history copy, the sync copy, the
     * autoRef index values and the storage path. For a code-100 capture it must run after the
     * photo is added to imgList, or that photo is not queued.
     */
    private void saveEntry(String regNo, String _4Digit, DatabaseReference autoDBRef) {

        String receieptNo = null;

        // The custom field "psn", if present, supplies a receipt number that is also indexed under
        // autoRef/psnNo.
        if (customFieldView.getCustomFieldData().get("psn") !=null){
            receieptNo = ((HashMap) customFieldView.getCustomFieldData().get("psn")).get("val").toString();
        }

        DatabaseReference RefDB = PersistentDatabase.getDatabase()
                .getReference("autoEntry/autoHistory/" + loginSp.getString("BizId", "") + "/"
                        + loginSp.getString("GroupId", "") + "/" + CommonMethods.getMonth(System.currentTimeMillis()));

        DatabaseReference RefSyncDB = PersistentDatabase.getDatabase().
                getReference("autoEntry/sync/autoHistory/" + loginSp.getString("BizId", "") + "/"
                        + loginSp.getString("GroupId", "") + "/" + CommonMethods.getOnlyDate(System.currentTimeMillis()));
        RefSyncDB.keepSynced(true);

        Map<String, Object> json = new HashMap<>();
        String key = RefDB.push().getKey();

        /* Map for display details on Slip */
        Map<String, Object> displayMap = new HashMap<>();
        // The entry time is taken once and reused for the record, the slip, the index names and
        // the "hisKey" preference, so all copies agree.
        json.put("in", System.currentTimeMillis());

        HashMap<String, Object> deviceMap = new HashMap<>();
        deviceMap.put("i", loginSp.getString("device_name", ""));

        Map<String, Object> map = new HashMap<>();

        // A number of 4 or more characters is stored whole; a shorter one falls back to the
        // 4-digit key.
        if (regNo !=null && regNo.length() >= 4) {
            map.put("reg", regNo.toUpperCase());
        } else {
            map.put("reg", _4Digit);
        }
        map.put("in", json.get("in"));
        map.put("dev", deviceMap);
        map.put("m", CommonMethods.getMonth(System.currentTimeMillis()));

        /* Data for display on slip  */

        if (regNo !=null && regNo.length() >= 4) {
            displayMap.put("reg", regNo);
        } else {
            displayMap.put("reg", _4Digit);
        }
        displayMap.put("in", json.get("in"));
        displayMap.put("cNm", loginSp.getString("biz_company_name", ""));

        // Custom field data is merged after the fixed keys, so a custom field named "reg", "in",
        // "dev" or "m" would replace that value.
        map.putAll(customFieldView.getCustomFieldData());



        // Index value is {pushKey: inTime}, stored under the 4-digit key. For example, KA01AB1234
        // saved at time T is written as child "KA01AB1234_T" with {pushKey: T}.
        HashMap<String, Object> updateMap = new HashMap<>();
        updateMap.put(key, map.get("in"));

        if (regNo.length() >= 4) {
            autoDBRef.child(_4Digit).child(regNo + "_" + json.get("in")).setValue(updateMap);
        } else {
            autoDBRef.child(_4Digit).child(_4Digit + "_" + json.get("in")).setValue(updateMap);
        }
        if (receieptNo!=null){
            autoDBRef.child("psnNo").child(receieptNo).setValue(updateMap);
        }

        // The local image database stays open while saveCustomImages and the imgList loop add
        // rows, and it is closed before uploadImages starts.
        FirebaseImagePath databaseHandler = new FirebaseImagePath(getContext());
        databaseHandler.open();
        String storagePathAdmin = loginSp.getString("BizId", "") + "/" + loginSp.getString("GroupId", "") + "/autoEntry/" + key;

        //Ref path lists their corresponding visibility status.
        List<RefTable> refList = new ArrayList<>();

        String autoHistory = "autoEntry/autoHistory/" + bizId + "/" +
                grpId + "/" + CommonMethods.getMonth(System.currentTimeMillis());


        String syncHistory = "autoEntry/sync/autoHistory/" +
                bizId + "/" + grpId + "/" + CommonMethods.getOnlyDate(System.currentTimeMillis());

        refList.add(new RefTable(autoHistory, true));
        refList.add(new RefTable(syncHistory, false));



        // saveCustomImages returns entries that are merged into map, so custom image fields go out
        // in the same history write.
        map.putAll(customFieldView.saveCustomImages(key, databaseHandler, storagePathAdmin, refList));

        // updateChildren merges into the node, and the same map goes to both the month copy and
        // the date sync copy.
        RefDB.child(key).updateChildren(map);
        RefSyncDB.child(key).updateChildren(map);


        // save images
        if (imgList.size() != 0) {
            for (int i = 0; i < imgList.size(); i++) {

                // Values that start with "http" are skipped; only local file paths are queued for
                // upload.
                if (!imgList.get(i).getVal().startsWith("http")) {
                    ImagePath imagePath = new ImagePath();
                    imagePath.setStoragePath(storagePathAdmin);
                    imagePath.setHisKey(key);
                    imagePath.setKey(imgList.get(i).getKey());
                    imagePath.setLocalPath(imgList.get(i).getVal());
                    saveDataToSQLiteDatabase(imagePath, databaseHandler);
                }
            }
        }


        databaseHandler.close();
        CommonMethods.uploadImages(getActivity());
        // Stores "pushKey|inTime" of the last saved entry.
        loginSp.edit().putString("hisKey", key + "|" + map.get("in")).apply();

        PrintingUtils printingUtils = new PrintingUtils(getContext());

        // The slip uses displayMap (registration, time and company name) plus the fields
        // CustomFieldView marks for printing.
        printingUtils.printEntrySlip(displayMap, key, null, customFieldView.getPrintingFieldsData());

        Toast.makeText(getContext(), "Saved Successfully", Toast.LENGTH_SHORT).show();
        // clearForm re-enables Submit and rebuilds the custom fields for the next entry.
        clearForm();
    }


    /**
     * Reads profile records under the 4-digit key, one child per registration with a "blk" flag.
     * It shows the dialog when a record exactly matches the number and is blocked (Allow hidden,
     * only that record listed), or when the typed number is exactly 4 characters and any record
     * exists. Every other case goes straight on: camera if "img_req" is set, otherwise saveEntry.
     */
    private void checkVehicleBlocked(DatabaseReference autoDBRefForBlock, String _4Digit, String regNo,
                                     DatabaseReference autoDBRef) {
        autoDBRefForBlock.child(_4Digit).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    blockList.clear();
                    // Allow is made visible at the start of each lookup because an earlier blocked
                    // exact match may have hidden it.
                    btn_Allow_Dialog.setVisibility(View.VISIBLE);

                    for (DataSnapshot speceficKey : dataSnapshot.getChildren()) {
                        System.out.print(speceficKey);
                        speceficKey.getChildren().iterator().next().getKey();

                        AutoModel model = new AutoModel();
                        model.set_4DigReg(_4Digit);
                        model.setRegNo(speceficKey.getKey());
                        model.setBlk(speceficKey.child("blk").getValue(Boolean.class));

                        if (regNo.equalsIgnoreCase(model.getRegNo()) && model.isBlk()) {

                            blockList.clear();
                            blockList.add(model);
                            btn_Allow_Dialog.setVisibility(View.GONE);
                            break;
                        } else {
                            blockList.add(model);
                            dialogAdapter.notifyDataSetChanged();
                        }

                    }

                    if (blockList.size() != 0) {
                        // The listeners are replaced on each lookup so they capture this lookup's
                        // regNo, _4Digit and autoDBRef.
                        btn_Allow_Dialog.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The stored values are set just after the camera starts; the
                                // photo broadcast is handled later on the main thread, so they are
                                // in place when saveEntry reads them.
                                if (loginSp.getBoolean("img_req", false)) {
                                    dispatchTakePictureIntent(100);
                                    regNob = regNo;
                                    _4Digits = _4Digit;
                                    autoDBReff = autoDBRef;
                                } else {
                                    saveEntry(regNo, _4Digit, autoDBRef);
                                }
                                alertDialog.dismiss();
                            }
                        });

                        btn_Block_Dialog.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Block saves nothing; clearForm re-enables Submit for the next
                                // vehicle.
                                clearForm();
                                alertDialog.dismiss();
                            }
                        });

                        for (int i = 0; i < blockList.size(); i++) {
                            // For example, typing "1234" lists every record under that key even
                            // when none is blocked, so the guard can see which full numbers are
                            // known.
                            if ((blockList.get(i).getRegNo().equalsIgnoreCase(regNo) && blockList.get(i).isBlk()) || regNo.length() == 4) {
                                rv_BlockList.setAdapter(dialogAdapter);
                                dialogAdapter.notifyDataSetChanged();
                                // Not cancelable, so the guard must choose Allow or Block;
                                // dismissing it any other way would leave Submit disabled.
                                alertDialog.setCancelable(false);
                                alertDialog.show();
                                return;
                            }
                        }

                        if (loginSp.getBoolean("img_req", false)) {
                            dispatchTakePictureIntent(100);
                            regNob = regNo;
                            _4Digits = _4Digit;
                            autoDBReff = autoDBRef;
                        } else {
                            saveEntry(regNo, _4Digit, autoDBRef);
                        }

                    } else {
                        //save entry
                        if (loginSp.getBoolean("img_req", false)) {
                            dispatchTakePictureIntent(100);
                            regNob = regNo;
                            _4Digits = _4Digit;
                            autoDBReff = autoDBRef;
                        } else {
                            saveEntry(regNo, _4Digit, autoDBRef);
                        }

                    }

                } else {
                    if (loginSp.getBoolean("img_req", false)) {
                        dispatchTakePictureIntent(100);
                        regNob = regNo;
                        _4Digits = _4Digit;
                        autoDBReff = autoDBRef;
                    } else {
                        saveEntry(regNo, _4Digit, autoDBRef);
                    }

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed read re-enables Submit, because no save or camera run follows.
                btn_Submit.setEnabled(true);
                Toast.makeText(getContext(), Global.SERVER_ERROR_MSG, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Each local image gets a row plus two ref paths pointing at img/<imageKey> under the entry in
     * the month and date history nodes. Refs are added only when the insert returns a positive row
     * id. Exceptions are printed and swallowed, so one failed image does not stop the others or
     * the save.
     */
    private void saveDataToSQLiteDatabase(ImagePath imagePath, FirebaseImagePath databaseHandler) {
        try {

            String autoHistory = "autoEntry/autoHistory/" + bizId + "/" +
                    grpId + "/" + CommonMethods.getMonth(System.currentTimeMillis()) + "/" +
                    imagePath.getHisKey() + "/img/" + imagePath.getKey();

            String syncHistory = "autoEntry/sync/autoHistory/" +
                    bizId + "/" + grpId + "/" + CommonMethods.getOnlyDate(System.currentTimeMillis()) + "/" +
                    imagePath.getHisKey() + "/img/" + imagePath.getKey();


            List<RefTable> refTableList = new ArrayList<>();
            refTableList.add(new RefTable(autoHistory, true)); //update the db ref to Auto history for all upload imgs and their visibility info
            refTableList.add(new RefTable(syncHistory, false));

            long rowId = databaseHandler.createEntry(imagePath);
            if (rowId > 0) {
                databaseHandler.createEntryRef(refTableList, rowId);
            }

        } catch (Exception e) {
            System.out.println("EntryFragment  " + e);
        }

    }

    /**
     * Both checks always run, so the registration error and the custom field errors show together;
     * any false result fails validation.
     */
    private boolean validate() {
        Boolean flag1 = false;
        List<Boolean> boolean_list = new ArrayList<>();

        if (et_veh_regNo.getText().toString().trim().isEmpty()) {
            tl_vehicle_regNo.setErrorEnabled(true);
            tl_vehicle_regNo.setError("Please Enter Vehicle Reg.No..");
            boolean_list.add(flag1);
        } else {
            tl_vehicle_regNo.setError(null);
            tl_vehicle_regNo.setErrorEnabled(false);
            boolean_list.add(true);
        }



        boolean_list.add(customFieldView.validateFields());

        return !boolean_list.contains(flag1);
    }

    /**
     * Resets the form after a save, a block or a confirmed clear, and re-enables Submit in each
     * case.
     */
    private void clearForm() {
        btn_Submit.setEnabled(true);
        et_veh_regNo.getText().clear();
        customFieldView.clearFields();
        tl_vehicle_regNo.setError(null);
        if (imgList != null) {

            imgList.clear();
        }
        if (imageViews != null) {
            imageViews.clear();
        }
        // The new CustomFieldView is given the same imageViews list, which was cleared in place
        // just before. The old form's field listener is removed so that only the new one rebuilds.
        customFieldView.removeListeners();
        customFieldView = new CustomFieldView(getActivity(), ll_dynamic_fields, this, imageViews);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The tag on the menu item's action view is the imageViews index; "take photo" uses it as
        // the request code, so the receiver's default branch maps the result back to the same
        // field.
        int id = (int) item.getActionView().getTag();
        switch (item.getItemId()) {
            case R.id.action_take_photo:
                dispatchTakePictureIntent(id);
                return true;

            case R.id.action_zoom_photo:
                CommonMethods.zoomImage(getActivity(), imageViews.get(id).getPath());
                return true;

            case R.id.action_remove:
                // Remove restores the camera icon, deletes the file and clears the path, so the
                // field no longer has an image to save.
                imageViews.get(id).getImageView().setImageResource(R.drawable.cam2);
                File file = new File(imageViews.get(id).getPath());
                if (file.exists()) {
                    file.delete();
                }
                imageViews.get(id).setPath(null);
                return true;

            default:
                return false;
        }
    }

    /**
     * Returning "" drops the whole inserted text if any character is not an ASCII letter or digit;
     * returning null keeps it. For example, pasting "KA 01" inserts nothing because of the space.
     */
    InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; ++i) {
                if (!Pattern.compile("[ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890]*").matcher(String.valueOf(source.charAt(i))).matches()) {
                    return "";
                }
            }
            return null;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For code 100, a result without data or a path means no photo is coming, so Submit is
        // re-enabled; a photo is handled by PhotoReceiver.
        if (requestCode == 100) {
            if (data == null || data.getStringExtra("path") == null) {
                btn_Submit.setEnabled(true);
            }
        }
    }

    /**
     * Sets the pass number into the custom fields, validates, stores saveEntry's arguments, and
     * always opens the camera with code 100. It does this whatever "img_req" is and without the
     * block lookup.
     */
    @Override
    public void upDate(String passNumber) {
        customFieldView.setPassNumber(passNumber);

        DatabaseReference autoDBRef = PersistentDatabase.getDatabase().getReference(
                "autoEntry/autoRef/" + loginSp.getString("BizId", "") + "/" + loginSp.getString("GroupId", ""));

        String regNo = et_veh_regNo.getText().toString().trim().toUpperCase();

        String _4Digit = CommonMethods.get4digitNum(regNo);

        if (!validate()) {
            btn_Submit.setEnabled(true);
            return;
        }

        regNob = regNo;
        _4Digits = _4Digit;
        autoDBReff = autoDBRef;

        dispatchTakePictureIntent(100);

    }
}
