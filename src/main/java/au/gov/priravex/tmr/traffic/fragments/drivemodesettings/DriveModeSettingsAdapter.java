/*
 * Supplies RecyclerView rows for a list of alert and on/off pairs. onCreateViewHolder inflates one
 * list item layout per holder, and onBindViewHolder hands the pair at that position, plus the one
 * shared click listener, to the holder's bind. The constructor keeps the caller's list by
 * reference, so the row count and contents follow that list.
 */
package au.gov.priravex.tmr.traffic.fragments.drivemodesettings;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.incidents.CitsAlert;
import au.gov.priravex.tmr.traffic.interfaces.OnItemClickListener;

import java.util.ArrayList;

public class DriveModeSettingsAdapter extends RecyclerView.Adapter<DriveModeSettingsHolder> {

    /**
     * Each pair holds an alert and whether it is switched on, and the rows follow the list order.
     */
    private final ArrayList<Pair<CitsAlert, Boolean>> mItems;
    private final OnItemClickListener mOnClickListener;

    @Override
    public void onBindViewHolder (DriveModeSettingsHolder holder, int position) {
        final Pair<CitsAlert, Boolean> info = mItems.get(position);
        holder.bind(info.first, info.second, mOnClickListener);
    }

    @Override
    public DriveModeSettingsHolder onCreateViewHolder (ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.drive_mode_settings_list_item, parent, false);

        return new DriveModeSettingsHolder(view);
    }

    public DriveModeSettingsAdapter(ArrayList<Pair<CitsAlert, Boolean>> mItems, OnItemClickListener onItemClickListener) {
        this.mItems = mItems;
        this.mOnClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
