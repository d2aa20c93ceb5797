/*
 * A menu item that renders an arbitrary layout resource and carries a list of view ids that
 * getClickable returns. createView reuses the given view only if its id equals this item's id.
 * Otherwise it inflates a fresh view and stamps it with that id. On every call it passes the view
 * and the id list to ContentDescriber.use, remembers the view for getView, and notifies an
 * optional listener. Only the layout id and the id list are parcelled; the remembered view and the
 * listener are not.
 */
package au.gov.priravex.tmr.traffic.menu.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import au.com.bravarel.cellar.util.ContentDescriber;
import au.com.bravarel.cellar.util.SimpleCreator;

/**
 * A menu item which renders itself as a custom view resource.
 */
public class ViewMenuItem extends AbstractMenuItem {

    public static final Parcelable.Creator<ViewMenuItem> CREATOR = new SimpleCreator<>(ViewMenuItem.class);

    protected final int viewResource;
    private final int[] clickable;
    private View mView;

    private OnViewMenuItemCreatedListener mViewCreatedListener;

    public ViewMenuItem(int id, int viewResource, int... clickable) {
        super(id, false);
        this.viewResource = viewResource;
        // A varargs parameter is null only when a null array is passed explicitly. It is replaced
        // with an empty array so getClickable and ContentDescriber.use do not receive null from
        // this constructor.
        this.clickable = clickable == null ? new int[0] : clickable;
    }

    public ViewMenuItem(Parcel in) {
        super(in);
        viewResource = in.readInt();
        // Reads the layout id, then the id array, after the superclass's data, matching
        // writeToParcel.
        clickable = in.createIntArray();
    }

    @Override
    public View createView(View convertView, ViewGroup parent) {
        View view = convertView;
        int id = getId();
        // Views made here carry this item's id, so a recycled view from an item with a different
        // id fails this check and is rebuilt rather than reused.
        if (view == null || view.getId() != id) {
            int layoutRes = getViewResource();
            // A layout id of 0 yields an empty placeholder View instead of inflating.
            if (layoutRes == 0) {
                view = new View(parent.getContext());
            } else {
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                // attachToRoot is false, so parent only supplies layout params and the caller
                // decides where the view is added.
                view = layoutInflater.inflate(layoutRes, parent, false);
            }
            view.setId(id);
        }
        // This runs for reused views as well as new ones.
        ContentDescriber.use(view, clickable);
        // getView returns null until createView has run once, and it holds only the most recent
        // view.
        mView = view;
        // The listener fires on every createView call, including when the view was reused.
        if (mViewCreatedListener != null) mViewCreatedListener.onViewCreated(view);
        return view;
    }

    @Override
    public int[] getClickable() {
        return clickable;
    }

    public View getView() {
        return mView;
    }

    @Override
    protected int getViewResource() {
        return viewResource;
    }

    public void setViewCreatedListener(OnViewMenuItemCreatedListener viewCreatedListener) {
        mViewCreatedListener = viewCreatedListener;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(viewResource);
        out.writeIntArray(clickable);
    }

    public interface OnViewMenuItemCreatedListener {
        void onViewCreated(View view);
    }

}
