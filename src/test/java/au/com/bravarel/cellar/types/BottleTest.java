/*
 * Checks that a MutableBottle keeps its id, type, name, millisecond date and string list after
 * JSON serialisation into a Bottle, and that this Bottle then passes through an Android Parcel to
 * the same JSON.
 */
package au.com.bravarel.cellar.types;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BottleTest {

	@Test
	public void jsonRoundTripKeepsContentAndDates() {
		MutableBottle route = new MutableBottle("Route");
		route.setName("To work");
		route.setDate("start_timestamp", new Date(1700000123456L));
		route.put("roads", Arrays.asList("M1", "Bruce Hwy"));

		Bottle back = new Bottle(route.toJSONString());
		assertEquals(route.getId(), back.getId());
		assertEquals("Route", back.getType());
		assertEquals("To work", back.getName());
		// The date's last three digits, 456, show it is kept to the millisecond and not rounded to
		// seconds.
		assertEquals(1700000123456L, back.getDate("start_timestamp").getTime());
		assertEquals(Arrays.asList("M1", "Bruce Hwy"), back.getStringList("roads"));

		Parcel parcel = Parcel.obtain();
		back.writeToParcel(parcel, 0);
		// The Parcel must be rewound to the start before createFromParcel can read back what was
		// written.
		parcel.setDataPosition(0);
		assertEquals(back.toJSONString(), MutableBottle.CREATOR.createFromParcel(parcel).toJSONString());
	}
}
