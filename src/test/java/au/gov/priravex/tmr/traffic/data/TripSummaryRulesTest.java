/*
 * Drives a TripService directly with hand-made fixes. It checks which fixes the trip summary
 * accepts and how the summary derives distance, speed, refresh delay and overview points, then
 * round-trips the summary through a Parcel. Fixes differ only in provider, latitude, elapsed time
 * and accuracy. Longitude is fixed at 153.0, so every distance comes from latitude alone.
 */
package au.gov.priravex.tmr.traffic.data;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TripSummaryRulesTest {

	/**
	 * Builds a fix at the given elapsed milliseconds since boot; wall-clock time is always now,
	 * and when accuracy is null it is left unset, so hasAccuracy() stays false.
	 */
	private static Location fix(String provider, double lat, long millis, Float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(153.0);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(millis * 1000000L);
		if (accuracy != null) {
			location.setAccuracy(accuracy);
		}
		return location;
	}

	@Test
	public void fixesAreFilteredThenSummarisedIntoSpeedAndRefreshDelay() {
		// Robolectric runs the service's onCreate without binding or starting it.
		TripService service = Robolectric.buildService(TripService.class).create().get();
		String gps = LocationManager.GPS_PROVIDER, network = LocationManager.NETWORK_PROVIDER;

		service.onLocationChanged(fix(network, -27.5, 0, 80f));   // worse than 50 m
		service.onLocationChanged(fix(network, -27.5, 0, null));  // no accuracy, not GPS
		// Neither rejected fix is counted.
		assertEquals(0, service.getSummary().getCount());
		service.onLocationChanged(fix(network, -27.5, 0, 30f));   // network counts until GPS has a fix
		service.onLocationChanged(fix(gps, -27.50003, 2300, null)); // GPS without accuracy is taken
		service.onLocationChanged(fix(network, -27.4, 2400, 5f)); // network ignored once GPS has a fix
		TripService.Summary summary = service.getSummary();
		assertEquals(2, summary.getCount());
		// The two accepted fixes are 0.00003 degrees of latitude apart, about 3 m, so no speed is
		// derived.
		assertEquals(0f, summary.getSpeed(), 0);         // under 10 m travelled
		// The last fix is at 2300 ms elapsed; the next whole second is 3000 ms, which is 700 ms
		// away.
		assertEquals(700, summary.getUpdateDelay());     // next whole second

		service.onLocationChanged(fix(gps, -27.491, 150000, 10f));
		// From -27.50003 to -27.491 is about 0.009 degrees of latitude, close to 1.00 km, within
		// 0.01 km.
		assertEquals(1.0, summary.getDistance(), 0.01);  // km
		// Speed is km per hour: 150000 ms is 150000 / 3600000 h, so km × 3600000 / 150000 gives
		// about 24 km/h for 1 km.
		assertEquals(summary.getDistance() * 3600000f / 150000f, summary.getSpeed(), 1e-4);
		// At 150000 ms (2.5 min) the next whole minute is at 180000 ms, 30000 ms later.
		assertEquals(30000, summary.getUpdateDelay());   // next whole minute, one spare
		// Three fixes have been counted, but the overview keeps only two points.
		assertEquals(2, summary.getOverview().size());   // the 3 m step stays inside 50 m

		Parcel parcel = Parcel.obtain();
		summary.writeToParcel(parcel, 0);
		// Rewinds the parcel so reading starts where writing began.
		parcel.setDataPosition(0);
		TripService.Summary copy = TripService.Summary.CREATOR.createFromParcel(parcel);
		assertEquals(summary.getSpeed(), copy.getSpeed(), 0);
		assertEquals(summary.getDuration(), copy.getDuration());
		assertEquals(3, copy.getCount());
		assertEquals(new LatLng(-27.5, 153.0), copy.getOrigin());
		assertEquals(summary.getOverview(), copy.getOverview());
		// Nearby holds nothing in this test, and the copy keeps it empty.
		assertEquals(0, copy.getNearby().size());
	}
}
