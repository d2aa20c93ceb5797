/*
 * Stores a locally built MutableBottle and a Bottle parsed from JSON in a MemoryDataSource. It
 * checks lookup by id, the list of types and the modified set. It then writes the store to a
 * Parcel, reads a copy back, and removes an entry from the copy.
 */
package au.com.bravarel.cellar.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.types.MutableBottle;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemoryDataSourceTest {

	@Test
	public void storesReportsChangesAndParcels() {
		MemoryDataSource source = new MemoryDataSource();
		// Only the type is given; the test reads the place's id back with getId instead of writing
		// one out.
		MutableBottle place = new MutableBottle("Place");
		place.setName("Home");
		source.put(place);
		source.put(new Bottle("{\"docid\":\"Route|r1\",\"type\":\"Route\",\"name\":\"Work\"}"));

		assertEquals("Home", source.get(place.getId()).getName());
		assertTrue(source.getTypes().contains("Route"));
		// only the locally changed place counts as modified
		assertEquals(1, source.getModified(new Date(0), "user_content").size());

		Parcel parcel = Parcel.obtain();
		source.writeToParcel(parcel, 0);
		// Rewinding to position 0 lets createFromParcel read from the start of what writeToParcel
		// wrote.
		parcel.setDataPosition(0);
		MemoryDataSource copy = MemoryDataSource.CREATOR.createFromParcel(parcel);
		assertEquals("Work", copy.get("Route|r1").getName());
		// Removal is checked on the copy, which must therefore be a working store and not just a
		// snapshot.
		copy.remove("Route|r1");
		assertNull(copy.get("Route|r1"));
	}
}
