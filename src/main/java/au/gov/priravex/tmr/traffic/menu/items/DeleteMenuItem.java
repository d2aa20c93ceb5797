/*
 * Simple menu row with a delete icon and its title drawn in the error colour; without arguments it
 * uses the delete_menu_item id and the textDelete string.
 */
package au.gov.priravex.tmr.traffic.menu.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.R;

public class DeleteMenuItem extends SimpleMenuItem {

    public static final Parcelable.Creator<DeleteMenuItem> CREATOR = new SimpleCreator<>(DeleteMenuItem.class);

    public DeleteMenuItem(Parcel in) {
        super(in);
    }

    public DeleteMenuItem() {
        this(R.id.delete_menu_item, R.string.textDelete);
    }

    public DeleteMenuItem(int stringRes) {
        this(R.id.delete_menu_item, stringRes);
    }

    public DeleteMenuItem(int id, int stringRes) {
        super(id, R.drawable.ic_menu_delete, stringRes);
    }

    @Override
    public View createView(View contentView, ViewGroup viewGroup) {
        View view = super.createView(contentView, viewGroup);

        // Runs after super.createView, so the colour applies to both newly inflated and recycled
        // rows; a text1 that is missing or not a TextView is left alone.
        View textView = view.findViewById(android.R.id.text1);

        if (textView instanceof TextView) {
            ((TextView) textView).setTextColor(textView.getResources().getColor(R.color.error));
        }

        return view;
    }

}
