/*
 * A menu row that shows an optional icon beside a title, where the title comes either from a
 * literal string or from a string resource id. createView lets the superclass build the view from
 * the layout that getViewResource names. It then shows or hides the icon slot and fills text1
 * through assignText. The Parcel constructor reads this class's fields right after the
 * superclass's data, in the order writeToParcel writes them.
 */
package au.gov.priravex.tmr.traffic.menu.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.R;

/**
 * A menu item which renders itself as a view containing an image and some text.
 */
public class SimpleMenuItem extends AbstractMenuItem {

    public static final Parcelable.Creator<SimpleMenuItem> CREATOR = new SimpleCreator<>(SimpleMenuItem.class);

    protected final String title;
    protected final int titleResource;
    protected final int iconResource;

    /**
     * Reads titleResource, iconResource, then title, after the superclass's data, which is the
     * order writeToParcel at the bottom writes them.
     */
    public SimpleMenuItem(Parcel in) {
        super(in);
        titleResource = in.readInt();
        iconResource = in.readInt();
        title = in.readString();
    }

    public SimpleMenuItem(int id, int iconResource, String title) {
        super(id, true);
        this.title = title;
        // Only one of title and titleResource is set by each constructor; the unused one stays
        // null or 0.
        this.titleResource = 0;
        this.iconResource = iconResource;
    }

    public SimpleMenuItem(int id, int iconResource, int titleResource) {
        super(id, true);
        this.title = null;
        this.titleResource = titleResource;
        this.iconResource = iconResource;
    }

    @Override
    public View createView(View convertView, ViewGroup parent) {
        View view = super.createView(convertView, parent);
        View icon = view.findViewById(android.R.id.icon);
        // The icon shows only when the slot is an ImageView and a non-zero icon id was given.
        // Visibility is set on both branches, so a reused view that once showed an icon is hidden
        // again.
        if (icon instanceof ImageView && iconResource != 0) {
            icon.setVisibility(View.VISIBLE);
            ((ImageView) icon).setImageResource(iconResource);
        } else if (icon != null) {
            icon.setVisibility(View.GONE);
        }
        assignText(view, android.R.id.text1, title, titleResource);
        return view;
    }

    @Override
    protected int getViewResource() {
        return R.layout.menu_simple_item;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(titleResource);
        out.writeInt(iconResource);
        out.writeString(title);
    }
}
