/*
 * Checks CachingDataSource over two MemoryDataSource instances. Reads fall through to the source
 * and copy what they find into the cache. Batch reads keep the requested order, with null for
 * unknown ids. Puts land in the cache only.
 */
package au.com.bravarel.cellar.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import au.com.bravarel.cellar.types.Bottle;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CachingDataSourceTest {

	@Test
	public void readsThroughAndCachesFromTheSource() {
		MemoryDataSource cache = new MemoryDataSource();
		MemoryDataSource source = new MemoryDataSource();
		source.put(new Bottle("{\"docid\":\"CarPark|1\",\"type\":\"CarPark\",\"name\":\"One\"}"));
		source.put(new Bottle("{\"docid\":\"CarPark|2\",\"type\":\"CarPark\",\"name\":\"Two\"}"));
		CachingDataSource caching = new CachingDataSource(cache, source);
		// Set before any read; the assertions that follow expect the cache to be filled by the
		// time each call returns.
		caching.setContinueInBackground(false);

		assertFalse(cache.containsId("CarPark|1"));
		assertEquals("One", caching.get("CarPark|1").getName());
		assertTrue(cache.containsId("CarPark|1"));

		// Results follow the requested order; index 1 is CarPark|9, which neither store holds, so
		// it comes back as null.
		List<Bottle> all = caching.getAll(Arrays.asList("CarPark|2", "CarPark|9", "CarPark|1"));
		assertEquals("Two", all.get(0).getName());
		assertNull(all.get(1));
		assertTrue(cache.containsId("CarPark|2"));

		// writes go to the cache only
		caching.put(new Bottle("{\"docid\":\"CarPark|3\",\"type\":\"CarPark\",\"name\":\"Three\"}"));
		assertTrue(cache.containsId("CarPark|3"));
		assertFalse(source.containsId("CarPark|3"));
	}
}
