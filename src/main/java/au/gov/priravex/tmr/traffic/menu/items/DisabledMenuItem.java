/*
 * Simple menu row shown greyed out. After the base view is built, the title text and the icon are
 * tinted with the disabled colour. The item reports itself as not selectable whatever flag it was
 * built or parcelled with.
 */
package au.gov.priravex.tmr.traffic.menu.items;

import android.graphics.PorterDuff;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.R;

public class DisabledMenuItem extends SimpleMenuItem {

    public static final Parcelable.Creator<DisabledMenuItem> CREATOR = new SimpleCreator<>(DisabledMenuItem.class);

    public DisabledMenuItem(int id, int imageRes, int titleRes) {
        super(id, imageRes, titleRes);
    }

    public DisabledMenuItem(Parcel in) {
        super(in);
    }

    @Override
    public View createView(View contentView, ViewGroup viewGroup) {
        View view = super.createView(contentView, viewGroup);

        // One colour is read once and used for both the text and the icon.
        int disabledColour = view.getResources().getColor(R.color.disabled);

        View textView = view.findViewById(android.R.id.text1);

        if (textView instanceof TextView) {
            ((TextView) textView).setTextColor(disabledColour);
        }

        View iconView = view.findViewById(android.R.id.icon);

        // SRC_ATOP keeps the icon's shape and alpha but replaces its colours with the disabled
        // colour.
        if (iconView instanceof ImageView) {
            ((ImageView) iconView).setColorFilter(disabledColour, PorterDuff.Mode.SRC_ATOP);
        }

        return view;
    }

    @Override
    public boolean isSelectable() {
        // Ignores the stored selectable flag, so the flag read from a Parcel has no effect here.
        return false;
    }

}
