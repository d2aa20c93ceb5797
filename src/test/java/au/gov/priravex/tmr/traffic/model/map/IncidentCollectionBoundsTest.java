/*
 * Checks that an incident collection's bounds cover the centres of its incidents, skip public
 * transport entries and incidents without a centre, and pad a lone point into a small box.
 */
package au.gov.priravex.tmr.traffic.model.map;

import static au.gov.priravex.tmr.traffic.model.cellar.IncidentRulesTest.incident;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IncidentCollectionBoundsTest {

	@Test
	public void boundsFitIncidentCentresSkipPublicTransportAndBufferASinglePoint() {
		// An empty collection as it comes back from a parcel (no MainActivity needed).
		Parcel parcel = Parcel.obtain();
		// The values must match, in order and type, what CREATOR reads back: an int, two
		// parcelables and another int, all empty here.
		parcel.writeInt(0);
		parcel.writeParcelable(null, 0);
		parcel.writeParcelable(null, 0);
		parcel.writeInt(0);
		parcel.setDataPosition(0);
		IncidentCollection incidents = IncidentCollection.CREATOR.createFromParcel(parcel);
		// No incidents, or only ones without a centre, give null bounds.
		assertNull(incidents.getBounds());
		incidents.add(incident("incident_type", "TMRh"));
		assertNull(incidents.getBounds());

		incidents.add(incident("incident_type", "TMRc", "centre_x", 153.0, "centre_y", -27.5));
		LatLngBounds single = incidents.getBounds();
		// One centre gives the same box bufferBounds makes, 0.0023 of latitude and 0.0026 of
		// longitude either way.
		assertEquals(Displayable.Util.bufferBounds(new LatLng(-27.5, 153.0)), single);
		assertEquals(-27.5023, single.southwest.latitude, 1e-6);
		assertEquals(153.0026, single.northeast.longitude, 1e-6);

		// The ptb incident's distant centre leaves the bounds unchanged.
		incidents.add(incident("incident_type", "ptb", "centre_x", 150.0, "centre_y", -20.0));
		assertEquals(single, incidents.getBounds());

		incidents.add(incident("incident_type", "TMRh", "centre_x", 153.2, "centre_y", -27.3));
		// With two centres the bounds are exactly their corners, with no padding.
		assertEquals(new LatLngBounds(new LatLng(-27.5, 153.0), new LatLng(-27.3, 153.2)), incidents.getBounds());

		// A null point gives null bounds rather than throwing.
		assertNull(Displayable.Util.bufferBounds(null));
	}
}
