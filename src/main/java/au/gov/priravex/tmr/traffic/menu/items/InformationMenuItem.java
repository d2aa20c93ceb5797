/*
 * Two-line row with no icon that is never selectable. It shows a title and an optional subtitle
 * taken from a string, a string resource or a spannable with links. The spannable is kept here
 * instead of being passed to the base class. createView applies it only when neither a subtitle
 * string nor a subtitle resource is set, and when none of the three is set the second line is
 * hidden.
 */
package au.gov.priravex.tmr.traffic.menu.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.R;

public class InformationMenuItem extends TwoLineMenuItem {

    public static final Parcelable.Creator<InformationMenuItem> CREATOR = new SimpleCreator<>(InformationMenuItem.class);

    /**
     * Set only by the SpannableStringBuilder constructor; the Parcel constructor sets it to null,
     * so it does not survive parcelling.
     */
    private SpannableStringBuilder mSpannableSubtitle;

    public InformationMenuItem(Parcel in) {
        super(in);
        mSpannableSubtitle = null;
    }

    public InformationMenuItem(int id, String title, String subTitle) {
        super(id, 0, title, subTitle);
        mSpannableSubtitle = null;
    }

    public InformationMenuItem(int id, String title) {
        super(id, 0, title, null);
        mSpannableSubtitle = null;
    }

    public InformationMenuItem(int id, String title, int textRes) {
        super(id, 0, title, textRes);
        mSpannableSubtitle = null;
    }

    public InformationMenuItem(int id, CharSequence title, String subTitle) {
        // The title is trimmed after toString, so a CharSequence of "  Closed \n" becomes
        // "Closed".
        super(id, 0, title.toString().trim(), subTitle);
        mSpannableSubtitle = null;
    }

    public InformationMenuItem(int id, String title, SpannableStringBuilder subTitle) {
        super(id, 0, title, null);
        mSpannableSubtitle = subTitle;
    }

    @Override
    protected int getViewResource() {
        return R.layout.menu_information_item;
    }

    @Override
    public boolean isSelectable() {
        // Fixed to false, so rows of this type are never selected whatever flag the base class
        // holds.
        return false;
    }

    @Override
    public View createView(View contentView, ViewGroup viewGroup) {
        View view = super.createView(contentView, viewGroup);
        // The string and resource subtitles take priority, so the spannable is used only when both
        // are unset.
        if (subTitle == null && subTitleResource == 0) {
            if (mSpannableSubtitle == null) {
                // Hide the subtitle if there's nothing to show
                View epbText2View = view.findViewById(android.R.id.text2);
                // Setting GONE explicitly also hides a subtitle left visible on a recycled row.
                if (epbText2View != null) {
                    epbText2View.setVisibility(View.GONE);
                }
            } else {
                // Show the spannable subtitle with clickable links
                TextView epbText2View = view.findViewById(android.R.id.text2);
                if (epbText2View != null) {
                    epbText2View.setVisibility(View.VISIBLE);
                    // The movement method lets link spans in the text respond to touches.
                    epbText2View.setMovementMethod(LinkMovementMethod.getInstance());
                    // The SPANNABLE buffer type keeps the spans attached to the displayed text.
                    epbText2View.setText(mSpannableSubtitle, TextView.BufferType.SPANNABLE);
                }
            }
        }
        return view;
    }

}
