/*
 * A SimpleMenuItem with a second line of text placed in text2. The four constructors cover each
 * mix of string or resource for the title and the subtitle. createView lets SimpleMenuItem fill
 * the icon and text1 first, then adds the subtitle. getSubTitle is an overridable hook for the
 * subtitle string. The subtitle fields are parcelled after SimpleMenuItem's data.
 */
package au.gov.priravex.tmr.traffic.menu.items;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.R;

/**
 * A menu item which renders itself as a view containing an icon and two lines of text.
 */
public class TwoLineMenuItem extends SimpleMenuItem {

    public static final Parcelable.Creator<TwoLineMenuItem> CREATOR = new SimpleCreator<>(TwoLineMenuItem.class);

    protected final String subTitle;
    protected final int subTitleResource;

    /**
     * Reads subTitle, then subTitleResource, after SimpleMenuItem's fields, in the order
     * writeToParcel writes them.
     */
    public TwoLineMenuItem(Parcel in) {
        super(in);
        subTitle = in.readString();
        subTitleResource = in.readInt();
    }

    public TwoLineMenuItem(int id, int iconResource, String title, String subTitle) {
        super(id, iconResource, title);
        this.subTitle = subTitle;
        this.subTitleResource = 0;
    }

    public TwoLineMenuItem(int id, int iconResource, int titleResource, String subTitle) {
        super(id, iconResource, titleResource);
        this.subTitle = subTitle;
        this.subTitleResource = 0;
    }

    public TwoLineMenuItem(int id, int iconResource, int titleResource, int subTitleResource) {
        super(id, iconResource, titleResource);
        this.subTitle = null;
        this.subTitleResource = subTitleResource;
    }

    public TwoLineMenuItem(int id, int iconResource, String title, int subTitleResource) {
        super(id, iconResource, title);
        this.subTitle = null;
        this.subTitleResource = subTitleResource;
    }

    @Override
    public View createView(View convertView, ViewGroup parent) {
        View view = super.createView(convertView, parent);
        // The subtitle string comes through getSubTitle, so subclasses can derive it from the
        // parent's Context. The resource id is passed as stored. parent must be non-null here.
        assignText(view, android.R.id.text2, getSubTitle(parent.getContext()), subTitleResource);
        return view;
    }

    /**
     * The base version ignores the context and returns the stored string, which is null when a
     * subtitle resource was given instead.
     */
    protected String getSubTitle(Context context) {
        return subTitle;
    }

    /**
     * Replaces SimpleMenuItem's layout with the two-line one. The createView chain then looks up
     * the icon, text1 and text2 in the resulting view.
     */
    @Override
    protected int getViewResource() {
        return R.layout.menu_two_line_item;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(subTitle);
        out.writeInt(subTitleResource);
    }
}
