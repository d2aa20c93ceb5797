package au.gov.priravex.tmr.traffic.menu.items;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.ReadDocumentManager;
import au.gov.priravex.tmr.traffic.fragments.MenuFragment;
import au.gov.priravex.tmr.traffic.fragments.incidents.ViewIncidentFragment;
import au.gov.priravex.tmr.traffic.menu.menus.Menu;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;

public class IncidentMenuItem extends TwoLineMenuItem {

    public static final Parcelable.Creator<IncidentMenuItem> CREATOR = new SimpleCreator<>(IncidentMenuItem.class);

    private final Incident incident;

    /**
     * Reads the incident after the base fields, matching writeToParcel. The class loader from
     * Incident.SUBCLASSES is used to unparcel the concrete incident type.
     */
    public IncidentMenuItem(Parcel in) {
        super(in);

        incident = in.readParcelable(Incident.SUBCLASSES.classLoader);
    }

    /**
     * The id is always 0. The subtitle is the alert message when there is one, otherwise the short
     * details.
     */
    public IncidentMenuItem(Incident incident) {
        super(0, incident.getMenuIcon(), incident.getTypeLabel(), incident.getAlertMessage() != null ?
                incident.getAlertMessage() : incident.getShortDetails());
        this.incident = incident;
    }

    @Override
    public View createView(View contentView, ViewGroup viewGroup) {
        View view = super.createView(contentView, viewGroup);

        // Red alerts get their own background and text colours. Every colour is set on each bind,
        // so a reused row doesn't keep another incident's look.
        view.setBackgroundResource(incident.isRedAlert() ? R.color.incident_red_alert_background : R.color.incident_background);

        View textView = view.findViewById(android.R.id.text1);

        if (textView instanceof TextView) {
            TextView text1 = (TextView) textView;

            text1.setTextColor(ContextCompat.getColor(view.getContext(), incident.isRedAlert() ?
                    R.color.incident_red_alert_text : R.color.incident_title_text));

            // Unread incidents get a bold title. The read state is looked up by incident id on
            // each bind.
            boolean unread = !MoveCellar.getInstance(view.getContext(), ReadDocumentManager.class).isRead(incident.getId());
            text1.setTypeface(text1.getTypeface(), unread ? Typeface.BOLD : Typeface.NORMAL);
        }

        View text2View = view.findViewById(android.R.id.text2);

        if (text2View instanceof TextView) {
            ((TextView)text2View).setTextColor(ContextCompat.getColor(view.getContext(), incident.isRedAlert() ?
                    R.color.incident_red_alert_text : R.color.incident_subtitle_text));
        }

        return view;
    }

    public Incident getIncident() {
        return incident;
    }

    @Override
    public boolean onClick(Context context, MenuFragment menuFragment, Menu menu, View view) {
        // The tag includes the incident id, so each incident's fragment has its own tag.
        menuFragment.getCallbacks().pushFragment(menuFragment, ViewIncidentFragment.createInstance(incident),
                ViewIncidentFragment.class.getName() + incident.getId());

        View textView = view.findViewById(android.R.id.text1);

        if (textView instanceof TextView) {
            TextView title = (TextView) textView;
            // Shows the title as read straight away, without waiting for a rebind.
            title.setTypeface(title.getTypeface(), Typeface.NORMAL);
        }

        return true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeParcelable(incident, flags);
    }

}
