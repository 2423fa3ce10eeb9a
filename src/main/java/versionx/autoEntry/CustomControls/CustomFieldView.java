/*
 * Builds a data-entry form inside a caller-supplied LinearLayout from field definitions stored in
 * the Firebase Realtime Database under field/BizId/GroupId/mods/autoEntry, with both ids read from
 * the login preferences. The constructor attaches a value listener right away. Each snapshot wipes
 * the layout and every view list, drops hidden and "ent" entries, sorts the rest by order and
 * rebuilds text inputs, dropdowns and image pickers. Each created view carries its FieldInfo as a
 * tag, which validation, data collection, printing and image saving read back. removeListeners
 * detaches the database listener so that rebuilds stop.
 */
package versionx.autoEntry.CustomControls;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import versionx.autoEntry.Firebase.PersistentDatabase;
import versionx.autoEntry.GetterSetter.CustomImage;
import versionx.autoEntry.GetterSetter.FieldInfo;
import versionx.autoEntry.GetterSetter.ImagePath;
import versionx.autoEntry.GetterSetter.RefTable;
import versionx.autoEntry.OfflineDataBase.FirebaseImagePath;
import versionx.autoEntry.R;
import versionx.autoEntry.Util.CommonMethods;

/**
 * Holds the views of one dynamic form; the lists are filled only after the first database snapshot
 * arrives, so they are empty right after construction.
 */
public class CustomFieldView {

    private Context context;
    private LinearLayout ll_parent;
    /**
     * Definitions that survived the hide/ent filter, sorted ascending by order; rebuilt on every
     * snapshot.
     */
    private ArrayList<FieldInfo> fieldInfoArrayList;
    /**
     * One entry per "tb" or "num" field in display order; clearFields, validation, data collection
     * and setPassNumber iterate this list.
     */
    private ArrayList<EditText> editTexts;
    private ArrayList<AutoCompleteTextView> autoCompleteTextViews;
    /**
     * Owned by the caller and cleared and refilled here; an image's position in this list is the
     * index passed to its popup menu.
     */
    private ArrayList<CustomImage> imageViews;
    private SharedPreferences loginSP;
    /**
     * Kept together with fieldRef so that removeListeners can detach exactly the listener added in
     * getCustomFields.
     */
    private ValueEventListener fieldListener;
    private DatabaseReference fieldRef;

    public CustomFieldView(Context context, LinearLayout ll_parent, PopupMenu.OnMenuItemClickListener onMenuItemClickListener, ArrayList<CustomImage> imageViews) {
        this.context = context;
        this.ll_parent = ll_parent;
        fieldInfoArrayList = new ArrayList<>();
        editTexts = new ArrayList<>();
        autoCompleteTextViews = new ArrayList<>();
        this.imageViews = imageViews;
        loginSP = context.getSharedPreferences("LoginSp_AutoEntry", Context.MODE_PRIVATE);
        getCustomFields(onMenuItemClickListener);
    }

    /**
     * Inflates a floating-label input and appends it to the parent; the field's definition is
     * stored as the view tag for later reads.
     */
    private void addEditText(final FieldInfo fieldInfo) {
        View view = LayoutInflater.from(context).inflate(R.layout.float_label_edit_text, null, false);
        FloatLabeledEditText floatLabeledEditText = view.findViewById(R.id.float_label);
        floatLabeledEditText.setHint(fieldInfo.getNm());
        final EditText editText = view.findViewById(R.id.editText);
        editText.setTag(fieldInfo);
        // The type check here ignores case, but addCustomFields only routes the exact lowercase
        // "tb" and "num" to this method.
        if (fieldInfo.getTyp().equalsIgnoreCase("tb")) {
            editText.setSingleLine(true);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            if (fieldInfo.getKey().equalsIgnoreCase("psn"))
                editText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.qr), null);
        } else if (fieldInfo.getTyp().equalsIgnoreCase("num")) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Limits a "mob" key to 10 characters; other numeric fields have no length limit.
            if (fieldInfo.getKey().equalsIgnoreCase("mob"))
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        }
        editTexts.add(editText);
        // A release counts as a scan request only when it lands within the icon's width of the right
        // edge. The listener returns false, so normal focus and cursor handling still run.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (fieldInfo.getKey().equalsIgnoreCase("psn") && event.getAction() == MotionEvent.ACTION_UP) {
                    // getCompoundDrawables returns left, top, right, bottom, so index 2 is the QR
                    // icon set above for "psn" fields.
                    final int DRAWABLE_RIGHT = 2;
                    if (event.getRawX() >= (editText.getRight() - editText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        // Writes TYPE=1 into the login preferences, then starts the scan; the cast
                        // requires the context to be an Activity.
                        loginSP.edit().putInt("TYPE", 1).apply();
                        CommonMethods.scanBarCode((Activity) context);
                    }
                }
                return false;
            }
        });
        ll_parent.addView(view);
    }

    /**
     * Creates a floating-label AutoCompleteTextView whose suggestions are the option labels of the
     * field.
     */
    private void addDropDownSearchable(FieldInfo fieldInfo) {
        View view = LayoutInflater.from(context).inflate(R.layout.float_label_autocompletetext, null, false);
        FloatLabeledEditText floatLabeledEditText = view.findViewById(R.id.autocomplete_floatLable);
        floatLabeledEditText.setHint(fieldInfo.getNm());
        final AutoCompleteTextView autoCompleteTextView = view.findViewById(R.id.autocompletetxt);

        // "srch" and "st" accept typing and filter the suggestions; AutoCompleteTextView treats a
        // threshold of 0 as 1.
        if (fieldInfo.getTyp().equalsIgnoreCase("srch") || fieldInfo.getTyp().equalsIgnoreCase("st")) {
            autoCompleteTextView.setFocusable(true);
            autoCompleteTextView.setCursorVisible(true);
            autoCompleteTextView.setThreshold(0);
        } else {
            // "dd" cannot take focus, and a threshold of 256 keeps typing from filtering, so
            // values come only from the list opened on touch.
            autoCompleteTextView.setFocusable(false);
            autoCompleteTextView.setCursorVisible(false);
            autoCompleteTextView.setThreshold(256);
        }

        ArrayList<String> strings = new ArrayList<>();
        // Option keys are the labels shown; their values are the ids that getCustomFieldData looks
        // up. Display order follows the map's iteration order.
        strings.addAll(fieldInfo.getOptions().keySet());

        ArrayAdapter<String> autoCompleteAdapter = new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, strings);
        autoCompleteTextView.setAdapter(autoCompleteAdapter);

        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Clears the "mandatory" error that validateFields may have set once a value is
                // picked.
                autoCompleteTextView.setError(null);
            }
        });

        autoCompleteTextView.setTag(fieldInfo);

        autoCompleteTextViews.add(autoCompleteTextView);

        // Every touch event opens the full list and takes focus; returning false leaves the normal
        // touch handling in place.
        autoCompleteTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                autoCompleteTextView.showDropDown();
                autoCompleteTextView.requestFocus();
                return false;
            }
        });
        ll_parent.addView(view);
    }

    /**
     * Empties only the text fields; image selections and their label colours stay as they are.
     */
    public void clearFields(){
        for (EditText editText : editTexts) {
            editText.getText().clear();
        }
        for (AutoCompleteTextView autoCompleteTextView : autoCompleteTextViews) {
            autoCompleteTextView.getText().clear();
        }
    }

    /**
     * Appends views in the order given, so callers pass an already sorted list; the switch matches
     * types case-sensitively.
     */
    public void addCustomFields(List<FieldInfo> fieldInfos, PopupMenu.OnMenuItemClickListener onMenuItemClickListener) {
        for (FieldInfo fieldInfo : fieldInfos) {
            // Types other than these five add no view. An "img" field re-binds the click listener
            // of every image collected so far.
            switch (fieldInfo.getTyp()) {
                case "tb":
                case "num":
                    addEditText(fieldInfo);
                    break;
                case "srch":
                case "st":
                case "dd":
                    addDropDownSearchable(fieldInfo);
                    break;
                case "img":
                    addImage(fieldInfo);
                    setCustomImageClickListener(onMenuItemClickListener);
                    break;
            }
        }
    }

    /**
     * Adds a horizontal row with the field name at 0.3 weight and a camera icon at 0.7 weight. The
     * CustomImage starts with a null path, which means no image is chosen.
     */
    private void addImage(FieldInfo fieldInfo) {

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.gravity = Gravity.RIGHT;
        rowParams.setMargins(0, 8, 16, 8);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.RIGHT);
        linearLayout.setLayoutParams(rowParams);

        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.7f);
        imageParams.setMargins(8, 0, 16, 0);
        imageParams.gravity = Gravity.END;

        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.3f);
        labelParams.setMargins(16, 0, 0, 0);

        TextViewOpenSans textViewOpenSans = new TextViewOpenSans(context);
        textViewOpenSans.setTextColor(Color.parseColor("#404040"));
        textViewOpenSans.setLayoutParams(labelParams);
        textViewOpenSans.setGravity(Gravity.CENTER);
        textViewOpenSans.setGravity(Gravity.CENTER_VERTICAL);
        textViewOpenSans.setText(fieldInfo.getNm());
        textViewOpenSans.setTextSize(2.1311653E09F);

        ImageView imageView = new ImageView(context);
        // The definition is tagged under R.id.fieldInfo, not the default tag, and validateFields
        // and saveCustomImages read it from there.
        imageView.setTag(R.id.fieldInfo, fieldInfo);
        imageView.setId(View.generateViewId());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(imageParams);
        imageView.setImageResource(R.drawable.cam2);

        linearLayout.addView(textViewOpenSans);
        linearLayout.addView(imageView);

        ll_parent.addView(linearLayout);

        imageViews.add(new CustomImage(imageView, null, textViewOpenSans));

        // This final call sets the label size to 20 dip.
        textViewOpenSans.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

    }


    /**
     * Re-binds every image collected so far, so after the last "img" field each image has one
     * listener with its own index.
     */
    private void setCustomImageClickListener(final PopupMenu.OnMenuItemClickListener onMenuItemClickListener) {
        for (int i = 0; i < imageViews.size(); i++) {
            final int finalI = i;
            imageViews.get(i).getImageView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The path is read at click time, so the popup always sees the image's latest
                    // selection.
                    PopupMenu popupMenu = CommonMethods.showCustomImagePopUp(context, view, finalI, imageViews.get(finalI).getPath());
                    popupMenu.setOnMenuItemClickListener(onMenuItemClickListener);
                    popupMenu.show();
                }
            });
        }
    }

    /**
     * Checks every field without stopping at the first failure, so all errors show at once. Focus
     * ends on the last failing text input. Example: two text fields, one dropdown and one
     * mandatory image with a null path give four slots {true, true, true, false}, so the result is
     * false. With no fields at all, size is 0 and the result is true.
     */
    public boolean validateFields() {
        int size = editTexts.size() + autoCompleteTextViews.size() + imageViews.size();
        boolean[] bool = new boolean[size];
        int i = 0;
        for (EditText editText : editTexts) {
            FieldInfo fieldInfo = (FieldInfo) editText.getTag();
            if (fieldInfo.isMandatory() && editText.getText().toString().trim().isEmpty()) {
                editText.requestFocus();
                editText.setError("field is mandatory...");
                bool[i] = false;
            } else {
                bool[i] = true;
                editText.setError(null);
            }
            i++;
        }

        for (AutoCompleteTextView autoCompleteTextView : autoCompleteTextViews) {
            FieldInfo fieldInfo = (FieldInfo) autoCompleteTextView.getTag();
            if (fieldInfo.isMandatory() && autoCompleteTextView.getText().toString().trim().isEmpty()) {
                // Removes whitespace-only input so that the field is really empty when the error
                // is shown.
                autoCompleteTextView.getText().clear();
                autoCompleteTextView.requestFocus();
                autoCompleteTextView.setError("field is mandatory...");
                bool[i] = false;

            } else {
                autoCompleteTextView.setError(null);
                bool[i] = true;
            }
            i++;
        }

        for (CustomImage customImage : imageViews){
            FieldInfo fieldInfo = (FieldInfo) customImage.getImageView().getTag(R.id.fieldInfo);
            if (fieldInfo.isMandatory() && customImage.getPath() == null)
            {
                // An image has no error popup; the label is turned red instead, and it goes back
                // to text_color once the field is valid.
                customImage.getErrorTextView().setTextColor(Color.RED);

                bool[i] = false;
            }
            else{
                customImage.getErrorTextView().setTextColor(ContextCompat.getColor(context, R.color.text_color));
                bool[i] = true;
            }

            i++;
        }

        // Combines the per-field slots: a single false slot makes the whole form invalid.
        boolean isFinalValid = true;
        for (int j = 0; j < size; j++) {
            if (!bool[j]) {
                isFinalValid = false;
                break;
            }
        }
        return isFinalValid;
    }

    /**
     * Attaches a persistent listener, so the form is rebuilt whenever the remote definitions
     * change, not only once.
     */
    public void getCustomFields(final PopupMenu.OnMenuItemClickListener onMenuItemClickListener) {
        fieldRef = PersistentDatabase.getDatabase().getReference("field").child(loginSP.getString("BizId", "")).child(loginSP.getString("GroupId", ""))
                .child("mods").child("autoEntry");

        fieldListener = fieldRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A rebuild discards every existing view, so values the user has already typed are
                // lost when the definitions change.
                ll_parent.removeAllViews();
                fieldInfoArrayList.clear();
                editTexts.clear();
                autoCompleteTextViews.clear();
                imageViews.clear();

                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    // Skips entries whose "hide" flag is true, and also those whose "ent" flag is
                    // true; entries without these children are kept.
                    if (!(ds.hasChild("hide") && ds.child("hide").getValue(Boolean.class))) {
                        if (!(ds.hasChild("ent") && ds.child("ent").getValue(Boolean.class)))
                            fieldInfoArrayList.add(FieldInfo.addField(ds));
                    }
                }

                // Ascending order: definitions with order 1, 3 and 2 are laid out as 1, 2, 3.
                Collections.sort(fieldInfoArrayList, new Comparator<FieldInfo>() {
                    @Override
                    public int compare(FieldInfo fieldInfo, FieldInfo t1) {
                        return fieldInfo.getOrder() - t1.getOrder();
                    }
                });

                addCustomFields(fieldInfoArrayList, onMenuItemClickListener);

            }

            // Errors are ignored, so the form keeps whatever it last built.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Stops further rebuilds; call it when the hosting screen is done with the form.
     */
    public void removeListeners() {

        if (fieldRef != null && fieldListener != null)
            fieldRef.removeEventListener(fieldListener);

    }

    /**
     * Returns a map keyed by field key for all image fields. Remote URLs are stored as values
     * directly, unchosen images map to null, and local files are queued for upload through
     * firebaseImagePath.
     */
    public HashMap<String, Object> saveCustomImages(String hisKey, FirebaseImagePath firebaseImagePath, String rootPath, List<RefTable> list) {
        HashMap<String, Object> customFieldImages = new HashMap<>();
        for (final CustomImage customImage : imageViews) {
            final ImagePath imagePath = new ImagePath();
            final FieldInfo fieldInfo = (FieldInfo) customImage.getImageView().getTag(R.id.fieldInfo);
            String key = fieldInfo.getKey();
            final String fieldName = fieldInfo.getNm();
            imagePath.setKey(key);
            imagePath.setHisKey(hisKey);
            imagePath.setType("custom");
            imagePath.setLocalPath(customImage.getPath());
            imagePath.setStoragePath(rootPath);
            imagePath.setIs_custom(true);
            // Records the month of the current time so the upload entry can be tied to month-based
            // references.
            imagePath.setMonth(CommonMethods.getMonth(System.currentTimeMillis()) + "");

            if (customImage.getPath() != null && customImage.getPath().startsWith("http")) {
                // Remote image: store its URL directly
                customFieldImages.put(key, new HashMap<String, Object>() {{
                    put("nm", fieldName);
                    put("o", fieldInfo.getOrder());
                    put("val", customImage.getPath());
                }});
            } else if (customImage.getPath() == null) {
                //no image is selected.
                customFieldImages.put(key, null);
            } else if (customImage.getPath() != null) {
                // No "val" is written for a local file; the upload target paths built below point
                // at that missing "val" child.
                customFieldImages.put(key, new HashMap<String, Object>() {{
                    put("nm", fieldName);
                    put("o", fieldInfo.getOrder());
                }});

                // Copies each RefTable before extending it, so the caller's list keeps its
                // original paths. Example: ref "a/b" with hisKey "h1" and key "k" becomes
                // "a/b/h1/k/val/".
                List<RefTable> refList = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    RefTable refTable = new RefTable(list.get(i).getDatabase_ref(), list.get(i).isMonth_ref());
                    refTable.setDatabase_ref(refTable.getDatabase_ref().concat("/" + imagePath.getHisKey() + "/" + imagePath.getKey() + "/val/"));
                    refList.add(refTable);
                }
                imagePath.setDatabasePath(refList);

                firebaseImagePath.createCustomImageEntry(imagePath);
            }
        }
        return customFieldImages;
    }

    /**
     * Collects non-empty values keyed by field key. Text inputs give {nm, val: text}. Dropdowns
     * give {nm, val: {id: label}}, with the id taken from the pId tag for "st" fields and from the
     * options map otherwise.
     */
    public HashMap<String, HashMap<String, Object>> getCustomFieldData() {
        HashMap<String, HashMap<String, Object>> printObj = new HashMap<>();
        for (EditText editText : editTexts) {
            final FieldInfo fieldInfo = (FieldInfo) editText.getTag();
            String nm = fieldInfo.getNm();
            final String fieldValue = editText.getText().toString().trim();
            HashMap<String, Object> mapObject = new HashMap<>();
            mapObject.put("nm", nm);
            mapObject.put("val", fieldValue);

            if (!fieldValue.isEmpty()) {
                printObj.put(fieldInfo.getKey(), mapObject);
            }
        }
        for (AutoCompleteTextView autoCompleteTextView : autoCompleteTextViews) {
            final FieldInfo fieldInfo = (FieldInfo) autoCompleteTextView.getTag();
            if (!autoCompleteTextView.getText().toString().trim().isEmpty()) {
                final String nm = fieldInfo.getNm();
                final String fieldValue = autoCompleteTextView.getText().toString().trim();
                HashMap<String, Object> mapObject = new HashMap<>();
                mapObject.put("nm", nm);
                if (fieldInfo.getTyp().equalsIgnoreCase("st")) {
                    final String staffKey = (String) autoCompleteTextView.getTag(R.id.pId);
                    mapObject.put("val", new HashMap<String, Object>() {{
                        // Falls back to "0" when no staff id was tagged on the view.
                        put(staffKey == null ? "0" : staffKey, fieldValue);
                    }});
                } else {
                    // Example: with options {"Blue": "c2"}, "Blue" gives val {"c2": "Blue"}, while
                    // free text "Teal" has no id and gives {"0": "Teal"}.
                    final String fieldKey = fieldInfo.getOptions().get(fieldValue);
                    mapObject.put("val", new HashMap<String, Object>() {{
                        put(fieldKey == null ? "0" : fieldKey, fieldValue);
                    }});
                }
                // A dropdown whose key matches a text field's key overwrites that entry, because
                // dropdowns are processed second.
                printObj.put(fieldInfo.getKey(), mapObject);
            }
        }
        return printObj;
    }

    /**
     * Returns the tagged FieldInfo objects themselves, not copies, with their value set; only
     * non-empty fields flagged for printing are included.
     */
    public List<FieldInfo> getPrintingFieldsData() {
        List<FieldInfo> printObj = new ArrayList<>();
        for (EditText editText : editTexts) {
            final FieldInfo fieldInfo = (FieldInfo) editText.getTag();
            String nm = fieldInfo.getNm();
            final String fieldValue = editText.getText().toString().trim();

            if (!fieldValue.isEmpty()) {
                if (fieldInfo.isPrint()) {
                    // Reassigns the name the object already has; only setValue changes its state.
                    fieldInfo.setNm(nm);
                    fieldInfo.setValue(fieldValue);
                    printObj.add(fieldInfo);
                }
            }
        }
        for (AutoCompleteTextView autoCompleteTextView : autoCompleteTextViews) {
            final FieldInfo fieldInfo = (FieldInfo) autoCompleteTextView.getTag();
            if (!autoCompleteTextView.getText().toString().trim().isEmpty()) {
                if(fieldInfo.isPrint()) {
                    final String nm = fieldInfo.getNm();
                    final String fieldValue = autoCompleteTextView.getText().toString().trim();
                    fieldInfo.setNm(nm);
                    fieldInfo.setValue(fieldValue);
                    printObj.add(fieldInfo);
                }
            }
        }

        return printObj;
    }

    /**
     * Splits the scanned text on a literal "|" and writes the second segment into every "psn"
     * field. Example: "A|B|C" puts "B" there. Input without a "|" has no second segment, and the
     * index access throws.
     */
    public void setPassNumber(String passData){

       String[] passDataArray = passData.split("\\|");

        for (int i = 0; i < editTexts.size(); i++) {
            if (((FieldInfo) editTexts.get(i).getTag()).getKey().equals("psn")) {
                editTexts.get(i).setText(passDataArray[1]);
            }
        }
    }
}
