/*
 * Lists the overdue vehicles for the logged-in business and group, one row per child of the
 * threshold node. The row shows the child's reg value and its formatted in time. onCreate builds a
 * bare ListView with an adapter over an in-memory list, builds the node path from the login
 * preferences and attaches a value listener. Each server change rebuilds that list. onDestroy
 * detaches the same listener from the same reference.
 */
package versionx.autoEntry.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import versionx.autoEntry.Firebase.PersistentDatabase;
import versionx.autoEntry.Util.CommonMethods;
import versionx.autoEntry.Util.Global;

/**
 * Lists, as they change, the overdue vehicles that the alert job writes under
 * autoEntry/threshold/BizId/GroupId: registration and in time.
 */
public class ThresholdActivity extends AppCompatActivity {
    /**
     * Kept in a field, with the listener, so onDestroy can remove the listener from the reference
     * it was added to.
     */
    private DatabaseReference thresholdRef;
    private ValueEventListener thresholdListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        setContentView(list);
        // The adapter wraps this very list, so the listener changes it in place and then notifies.
        // Assigning a new list would leave the adapter showing the old one.
        final List<String> vehicles = new ArrayList<>();
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, vehicles);
        list.setAdapter(adapter);

        SharedPreferences loginSp = getSharedPreferences(Global.LOGIN_SP, MODE_PRIVATE);
        thresholdRef = PersistentDatabase.getDatabase().getReference("autoEntry/threshold/"
                + loginSp.getString(Global.BIZ_ID, "") + "/" + loginSp.getString(Global.GROUP_ID, ""));
        thresholdListener = thresholdRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each callback delivers the whole node, not just what changed, so the list is
                // emptied and refilled. Without the clear, every update would repeat all earlier
                // rows.
                vehicles.clear();
                for (DataSnapshot vehicle : dataSnapshot.getChildren()) {
                    // A child with no in value is shown at time 0 rather than failing on unboxing
                    // null. A child with reg KA01AB1234 becomes "KA01AB1234", two spaces, then the
                    // formatted in time.
                    Long in = vehicle.child("in").getValue(Long.class);
                    vehicles.add(vehicle.child("reg").getValue(String.class) + "  " + CommonMethods.formatDateTime(in == null ? 0L : in));
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the listener would keep refilling the adapter of a destroyed screen.
        thresholdRef.removeEventListener(thresholdListener);
    }
}
