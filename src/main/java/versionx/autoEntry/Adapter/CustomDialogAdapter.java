/*
 * Lists open entries as rows of registration and in time, and on a tap marks that entry out in the
 * database and closes the given dialog. The tap first reads the entry's record under the day's
 * sync path. Only if that record exists does it write the out time to the month history and then
 * delete the sync record, the four-digit index record and the threshold record. Business and group
 * come from the login preferences and scope every path.
 */
package versionx.autoEntry.Adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import versionx.autoEntry.Firebase.PersistentDatabase;
import versionx.autoEntry.GetterSetter.AutoModel;
import versionx.autoEntry.Util.Common;
import versionx.autoEntry.Util.CommonMethods;
import versionx.autoEntry.Util.Global;

/**
 * Rows of the exit chooser: the open entries that share the typed four digits. A tap takes that
 * entry out the way the exit screen takes out a single match.
 */
public class CustomDialogAdapter extends RecyclerView.Adapter<BlockDialogAdapter.Row> {
    private final Context context;
    private final ArrayList<AutoModel> entries;
    private final AlertDialog dialog;

    public CustomDialogAdapter(Context context, ArrayList<AutoModel> entries, AlertDialog dialog) {
        this.context = context;
        this.entries = entries;
        this.dialog = dialog;
    }

    @Override
    public BlockDialogAdapter.Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return BlockDialogAdapter.Row.inflate(context, parent);
    }

    @Override
    public void onBindViewHolder(BlockDialogAdapter.Row row, int position) {
        // The row shows the key's part before its last underscore, so "KA01AB1234_1500000000000"
        // shows "KA01AB1234". A key with no underscore gives lastIndexOf -1, which is clamped to
        // 0, so an empty registration is shown rather than an exception.
        final AutoModel entry = entries.get(position);
        // The index key is the registration, "_", then the in time.
        row.reg.setText(entry.getRegNo().substring(0, Math.max(0, entry.getRegNo().lastIndexOf('_'))));
        row.detail.setText(CommonMethods.formatDateTime(entry.getDt()));
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit(entry);
            }
        });
    }

    private void exit(final AutoModel entry) {
        final SharedPreferences loginSp = context.getSharedPreferences(Global.LOGIN_SP, Context.MODE_PRIVATE);
        final String scope = loginSp.getString(Global.BIZ_ID, "") + "/" + loginSp.getString(Global.GROUP_ID, "");
        final DatabaseReference db = PersistentDatabase.getDatabase().getReference("autoEntry");
        final DatabaseReference syncRef = db.child("sync/autoHistory/" + scope + "/" + CommonMethods.getOnlyDate(entry.getDt()) + "/" + entry.getKey());
        // Built before the read, so the out time is the moment of the tap, not the moment the
        // database answers.
        final Map<String, Object> entryHisMap = new HashMap<>();
        entryHisMap.put("out", System.currentTimeMillis());
        entryHisMap.put("o", Global.MANNUAL_ENTRY);
        syncRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // An entry already taken out has no sync record, so a second tap on it only shows
                // the toast and writes nothing.
                if (!dataSnapshot.exists()) {
                    Common.showToast(context, "Vehicle Reg number not found");
                    return;
                }
                Map<String, Object> dev = new HashMap<>();
                dev.put("o", loginSp.getString(Global.DEVICE_NAME, ""));
                // The history is keyed by the month of the in time and the sync record by its day,
                // both taken from the entry's in time, so an exit after midnight still finds both.
                DatabaseReference history = db.child("autoHistory/" + scope + "/" + CommonMethods.getMonth(entry.getDt()) + "/" + entry.getKey());
                history.updateChildren(entryHisMap);
                history.child("dev").updateChildren(dev);
                // The writes and removals are not awaited; the success toast and the dismissal
                // follow at once.
                syncRef.removeValue();
                db.child("autoRef/" + scope + "/" + entry.get_4DigReg() + "/" + entry.getRegNo()).removeValue();
                db.child("threshold/" + scope + "/" + entry.getKey()).removeValue();
                Common.showToast(context, "Vehicle Out Successfully");
                dialog.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }
}
