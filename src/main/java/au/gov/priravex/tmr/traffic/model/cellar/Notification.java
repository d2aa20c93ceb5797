/*
 * Read-only view of a notification record held in a Bottle map. It exposes the title (also
 * returned as the name), the sent time, the id and type of the incident it refers to, and the
 * route document ids it concerns.
 */
package au.gov.priravex.tmr.traffic.model.cellar;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.util.SimpleCreator;

import java.util.Date;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class Notification extends Bottle {

	private static final String INCIDENT = "incident";
	public static final String INCIDENT_TYPE = "incident_type";
	private static final String ROUTES = "route_docids";
	private static final String SENT = "sent_timestamp";
	private static final String TITLE = "title";

	public static final Parcelable.Creator<Notification> CREATOR = new SimpleCreator<Notification>(Notification.class);

	public Notification(Map<Object, Object> map) {
		super(map);
	}
	
	public Notification(Parcel parcel) {
		super(parcel);
	}
	
	public String getIncidentId() {
	    // Looks up the key path incident, then docid.
	    return getString(INCIDENT, "docid");
	}
	
	public String getIncidentType() {
		return getString(INCIDENT_TYPE);
	}
	
	@Override
	public String getName() {	
		return getTitle();
	}

	public List<String> getRoutes() {
		// Reads the route_docids entry as a list of strings.
		return getList(String.class, new Object[]{ROUTES});
	}

	public Date getSent() {
		return getDate(SENT);
	}
	
	public String getTitle() {
		return getString(TITLE);
	}
}
