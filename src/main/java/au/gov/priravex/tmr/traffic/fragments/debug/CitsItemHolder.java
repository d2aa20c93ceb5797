/*
 * Caches the border and text views of one log row, so CitsItemAdapter can set the colour and text
 * without looking them up on every bind.
 */
package au.gov.priravex.tmr.traffic.fragments.debug;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.gov.priravex.tmr.traffic.R;

public class CitsItemHolder extends RecyclerView.ViewHolder {
    public View mBorderView;
    public TextView mTextView;

    public CitsItemHolder(View view) {
        super(view);
        mBorderView = view.findViewById(R.id.itemBorder);
        mTextView = (TextView) view.findViewById(R.id.itemText);
    }
}
