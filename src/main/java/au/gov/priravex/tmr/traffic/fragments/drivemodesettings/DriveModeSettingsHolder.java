/*
 * Holds one settings row made of an icon, a title and an on/off button. bind fills the row from an
 * alert and its saved state, and attaches the same click handler to the button and to the whole
 * row. Each click flips a local copy of the state, redraws the button, and then reports the alert
 * to the listener. In the settings screen that listener inverts the saved preference and rebuilds
 * the rows.
 */
package au.gov.priravex.tmr.traffic.fragments.drivemodesettings;

import android.util.Pair;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.incidents.CitsAlert;
import au.gov.priravex.tmr.traffic.interfaces.OnItemClickListener;

public class DriveModeSettingsHolder extends RecyclerView.ViewHolder {

    public ImageView mImageView; // item image
    public TextView mTextView; // title
    public ImageButton mImageButton; // on/off switch
    /**
     * This is a local mirror of the saved state. It is reset on every bind, so a recycled holder
     * never keeps another row's state.
     */
    private boolean mIsChecked; // state of the switch

    public DriveModeSettingsHolder (View itemView) {
        super(itemView);
        mImageView = itemView.findViewById(R.id.image_view_saved_incident);
        mTextView = itemView.findViewById(R.id.text_view_saved_title);
        mImageButton = itemView.findViewById(R.id.imageButton_drive_mode_setting);
    }

    /**
     * The state flips before the listener is notified, so the icon changes at once. The listener
     * receives only the alert, not the new value, so it must work out the new value itself.
     */
    private void onClickSettings (OnItemClickListener onItemClickListener, CitsAlert incident) {
        mIsChecked = !mIsChecked;
        mImageButton.setImageResource(mIsChecked ? R.drawable.ic_settings_on : R.drawable.ic_settings_off);
        onItemClickListener.onItemClick(incident);
    }

    public void bind (CitsAlert alert, boolean isChecked, OnItemClickListener onItemClickListener) {
        // selection state analog
        mIsChecked = isChecked;
        // loading a title & icon
        Pair<Integer, Integer> iconAndTitle = alert.iconAndTitle(false);

        // iconAndTitle returns resource ids: first is the drawable for the icon, second is the
        // string for the title.
        mImageView.setImageResource(iconAndTitle.first);
        mTextView.setText(iconAndTitle.second);

        // The button shows the saved state, using the on drawable when it is true and the off
        // drawable when it is false.
        int imageResourceId = mIsChecked ? R.drawable.ic_settings_on : R.drawable.ic_settings_off;
        // The listeners below are set again on each bind, so a recycled row reports the alert it
        // now shows.
        mImageButton.setImageResource(imageResourceId);
        // selection button click listener
        mImageButton.setOnClickListener(v -> onClickSettings(onItemClickListener, alert) );
        // selection whole card click listener
        itemView.setOnClickListener(v -> onClickSettings(onItemClickListener, alert));
    }
}
