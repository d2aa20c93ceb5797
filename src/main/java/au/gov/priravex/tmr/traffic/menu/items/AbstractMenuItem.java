/*
 * Base for parcelable menu rows. It holds an id and a selectable flag, and writes them to a Parcel
 * in the same order the Parcel constructor reads them. It inflates or reuses a row view from the
 * layout that a subclass names through getViewResource. Subclasses extend createView to fill that
 * view, and call super.writeToParcel before appending their own fields, so each of their Parcel
 * constructors must call super(in) before reading anything of its own.
 */
package au.gov.priravex.tmr.traffic.menu.items;

import android.content.Context;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.gov.priravex.tmr.traffic.fragments.MenuFragment;
import au.gov.priravex.tmr.traffic.menu.menus.Menu;

public abstract class AbstractMenuItem implements ClickableMenuItem {

    protected final int id;
    protected final boolean selectable;

    public AbstractMenuItem(Parcel in) {
        // Reads the id first, then the flag that writeToParcel stores as 1 or 0; any nonzero int
        // counts as true.
        this(in.readInt(), in.readInt() != 0);
    }

    public AbstractMenuItem(int id, boolean selectable) {
        this.id = id;
        this.selectable = selectable;
    }

    /**
     * Text takes priority over res, and a res of 0 means no resource, so with text null and res 0
     * the view is cleared but still shown. A child that is not a TextView is hidden, and a missing
     * child is skipped.
     */
    protected final void assignText(View view, int id, String text, int res) {
        View textView = view.findViewById(id);

        if (textView instanceof TextView) {
            TextView text1 = (TextView) textView;

            if (text != null) {
                text1.setText(text);
            } else if (res != 0) {
                text1.setText(res);
            } else {
                text1.setText(null);
            }

            text1.setVisibility(View.VISIBLE);
        } else if (textView != null) {
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    public View createView(View contentView, ViewGroup viewGroup) {
        // A non-null contentView is a recycled row and is returned as it is, so subclasses reset
        // every child they change.
        if (contentView == null) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            // Passing false inflates with the parent's layout params without attaching the view,
            // which leaves insertion to the caller.
            contentView = inflater.inflate(getViewResource(), viewGroup, false);
        }

        return contentView;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int[] getClickable() {
        // No child view ids by default; LocationMenuItem and RouteTypeMenuItem return their own.
        return new int[0];
    }

    @Override
    public int getId() {
        return id;
    }

    protected abstract int getViewResource();

    @Override
    public boolean isSelectable() {
        return selectable;
    }

    @Override
    public boolean onClick(Context context, MenuFragment menuFragment, Menu menu, View view) {
        // Returning false reports the click as not handled.
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(selectable ? 1 : 0);
    }

}
