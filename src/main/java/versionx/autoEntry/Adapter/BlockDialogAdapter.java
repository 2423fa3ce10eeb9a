/*
 * Shows a list of vehicles as two-line rows, with the registration on top and "Blocked" or "Not
 * blocked" below, taken from each vehicle's blocked flag. The list is held by reference, so a
 * caller that changes it must notify the adapter. Its Row holder is reused by the exit chooser's
 * adapter.
 */
package versionx.autoEntry.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import versionx.autoEntry.GetterSetter.AutoModel;

/**
 * Rows of the block dialog: each known vehicle that shares the typed four digits, and whether it
 * is blocked.
 */
public class BlockDialogAdapter extends RecyclerView.Adapter<BlockDialogAdapter.Row> {
    private final Context context;
    /**
     * Held, not copied, so position i of this list is row i.
     */
    private final ArrayList<AutoModel> vehicles;

    public BlockDialogAdapter(Context context, ArrayList<AutoModel> vehicles) {
        this.context = context;
        this.vehicles = vehicles;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return Row.inflate(context, parent);
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        AutoModel vehicle = vehicles.get(position);
        row.reg.setText(vehicle.getRegNo());
        row.detail.setText(vehicle.isBlk() ? "Blocked" : "Not blocked");
    }

    @Override
    public int getItemCount() {
        return vehicles.size();
    }

    /** A two-line row: the registration and a detail. */
    static class Row extends RecyclerView.ViewHolder {
        final TextView reg, detail;

        private Row(View view) {
            super(view);
            reg = view.findViewById(android.R.id.text1);
            detail = view.findViewById(android.R.id.text2);
        }

        /**
         * Uses the platform two-line item layout, whose text1 and text2 views the constructor
         * looks up. It inflates with attachToRoot false because the RecyclerView attaches the row
         * itself.
         */
        static Row inflate(Context context, ViewGroup parent) {
            return new Row(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false));
        }
    }
}
