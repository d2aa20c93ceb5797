/*
 * Turns each (Boolean, String) log pair into a row built from list_item_cits_debug_log and held by
 * a CitsItemHolder. The adapter keeps the list it is given, so getItemCount reads that list's
 * current size.
 */
package au.gov.priravex.tmr.traffic.fragments.debug;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import au.gov.priravex.tmr.traffic.R;

public class CitsItemAdapter extends RecyclerView.Adapter<CitsItemHolder> {
    private Context mContext;
    private final ArrayList<Pair<Boolean, String>> mItems;

    public CitsItemAdapter(Context context, ArrayList<Pair<Boolean, String>> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public void onBindViewHolder(CitsItemHolder viewHolder, int i) {
        // True picks the pass colour and false the incident red text colour. The value is a
        // resource id that ContextCompat.getColor turns into a colour. A null Boolean would throw
        // NullPointerException when unboxed.
        int colour = (mItems.get(i).first) ? R.color.cits_debug_pass : R.color.incident_red_alert_text;

        viewHolder.mBorderView.setBackgroundColor(
                ContextCompat.getColor(mContext, colour)
        );

        String item = mItems.get(i).second;
        viewHolder.mTextView.setText(item);
    }

    @Override
    public
    CitsItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches rows itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_cits_debug_log, parent, false);
        return new CitsItemHolder(v);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

}
