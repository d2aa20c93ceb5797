/*
 * A header row holding one line of text in text1, taken from either a literal string or a string
 * resource id. Unlike SimpleMenuItem, it passes false to the superclass constructor and has no
 * icon.
 */
package au.gov.priravex.tmr.traffic.menu.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.R;

/**
 * A simple menu item that consists of a single header string.
 */
public class TitleMenuItem extends AbstractMenuItem {

    public static final Parcelable.Creator<TitleMenuItem> CREATOR = new SimpleCreator<>(TitleMenuItem.class);

    private final int titleResource;
    private final String title;

    /**
     * Reads titleResource, then title, after the superclass's data, matching writeToParcel. Note
     * that this order differs from SimpleMenuItem's layout.
     */
    public TitleMenuItem(Parcel in) {
        super(in);
        titleResource = in.readInt();
        title = in.readString();
    }

    public TitleMenuItem(int id, int titleResource) {
        super(id, false);
        this.titleResource = titleResource;
        this.title = null;
    }

    public TitleMenuItem(int id, String title) {
        super(id, false);
        this.titleResource = 0;
        this.title = title;
    }

    @Override
    public View createView(View convertView, ViewGroup parent) {
        View view = super.createView(convertView, parent);
        assignText(view, android.R.id.text1, title, titleResource);
        return view;
    }

    @Override
    protected int getViewResource() {
        return R.layout.menu_title_item;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(titleResource);
        out.writeString(title);
    }
}
