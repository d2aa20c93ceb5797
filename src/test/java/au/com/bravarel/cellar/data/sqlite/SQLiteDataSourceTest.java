/*
 * Builds an SQLiteDataSource from the app's schema asset plus an extra list field, stores four
 * Incident bottles, and queries them with predicates parsed from JSON. The ids helper runs find
 * over the Incident type into a SummaryList and sorts by name, so expected lists are alphabetical.
 * Incident d is marked deleted and appears in no result, even where its fields would match, as in
 * the first two queries.
 */
package au.com.bravarel.cellar.data.sqlite;

import static org.junit.Assert.assertEquals;

import au.com.bravarel.cellar.Cellar;
import au.com.bravarel.cellar.SummaryList;
import au.com.bravarel.cellar.query.IPredicate;
import au.com.bravarel.cellar.query.PredicateParser;
import au.com.bravarel.cellar.types.Bottle;

import java.io.FileInputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQLiteDataSourceTest {

	private static Bottle bottle(String json) {
		return new Bottle(json);
	}

	private static List<String> ids(SQLiteDataSource source, String predicateJson) throws Exception {
		// The first query shows that entries of the top-level array must all hold: c is active but
		// fails the type test and is left out.
		IPredicate predicate = PredicateParser.parse((List<?>) Cellar.parse(predicateJson));
		SummaryList found = new SummaryList();
		source.find(Collections.singleton("Incident"), predicate, found);
		found.sortByName();
		return found.getAllIds();
	}

	@Test
	public void putThenFindWithParsedPredicates() throws Exception {
		// the app's own schema asset, plus a list field for the list operators
		Schema schema = new Schema(1, new FileInputStream("src/main/assets/schema.xml"));
		// A LIST field is added on top of the schema asset so that the contains and intersects
		// operators have a field to test.
		schema.get("Incident").add(new Field("roads", Field.Type.LIST, false));
		SQLiteDataSource source = new SQLiteDataSource(RuntimeEnvironment.getApplication(), "test.sqlite", schema);

		source.put(bottle("{\"docid\":\"Incident|a\",\"type\":\"Incident\",\"name\":\"a\",\"incident_type\":\"Crash\","
				+ "\"incident_active\":true,\"start_timestamp\":1700000000.5,\"roads\":[\"M1\",\"Bruce Hwy\"]}"));
		source.put(bottle("{\"docid\":\"Incident|b\",\"type\":\"Incident\",\"name\":\"b\",\"incident_type\":\"Roadworks\","
				+ "\"incident_active\":false,\"start_timestamp\":1700000100,\"roads\":[\"M1\"]}"));
		source.put(bottle("{\"docid\":\"Incident|c\",\"type\":\"Incident\",\"name\":\"c\",\"incident_type\":\"Flooding\","
				+ "\"incident_active\":true,\"start_timestamp\":1700000200,\"roads\":[\"Cunningham Hwy\"],\"deleted\":false}"));
		source.put(bottle("{\"docid\":\"Incident|d\",\"type\":\"Incident\",\"name\":\"d\",\"incident_type\":\"Crash\","
				+ "\"incident_active\":true,\"deleted\":true}"));

		assertEquals("Crash", source.get("Incident|a").getString("incident_type"));
		// The stored 1700000000.5 seconds reads back as 1700000000500 milliseconds, so the
		// fraction is kept.
		assertEquals(1700000000500L, source.get("Incident|a").getDate("start_timestamp").getTime());
		assertEquals(Collections.singletonList("Incident|a"),
				ids(source, "[{\"column_name\":\"incident_active\",\"operator\":\"__eq__\",\"value\":true},"
						+ "{\"column_name\":\"incident_type\",\"operator\":\"__ilike__\",\"value\":\"cra\"}]"));
		// c passes through its start time, 1700000200 > 1700000150, and a through its Crash type;
		// b, at 1700000100 and Roadworks, passes neither.
		assertEquals(java.util.Arrays.asList("Incident|a", "Incident|c"),
				ids(source, "[{\"operator\":\"__or__\",\"value\":["
						+ "{\"column_name\":\"start_timestamp\",\"operator\":\"__gt__\",\"value\":1700000150},"
						+ "{\"column_name\":\"incident_type\",\"operator\":\"__in__\",\"value\":[\"Crash\",\"Hail\"]}]}]"));
		// contains tests whether one value is in the list: a and b both list M1.
		assertEquals(java.util.Arrays.asList("Incident|a", "Incident|b"),
				ids(source, "[{\"column_name\":\"roads\",\"operator\":\"__contains__\",\"value\":\"M1\"}]"));
		// intersects needs one shared value: a shares Bruce Hwy and c shares Cunningham Hwy. The
		// @var entry is a time 60 seconds before the current clock, and both stored timestamps are
		// expected to be at or before it.
		assertEquals(java.util.Arrays.asList("Incident|a", "Incident|c"),
				ids(source, "[{\"column_name\":\"roads\",\"operator\":\"__intersects__\",\"value\":[\"Bruce Hwy\",\"Cunningham Hwy\"]},"
						+ "{\"column_name\":\"start_timestamp\",\"operator\":\"__le__\",\"value\":{\"@var\":\"now\",\"minus\":60}}]"));
		// Closes the database opened by the constructor.
		source.close();
	}
}
