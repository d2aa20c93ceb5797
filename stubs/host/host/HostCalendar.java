// Stands in for the device's calendar provider (CalendarContract, authority com.android.calendar),
// which this host lacks: calendars and event instances kept in an in-memory SQLite database, and
// the Calendars and Instances-by-day URIs answered with the caller's projection, selection and
// sort order. install() registers it (a device whose calendar is empty); addCalendar / addEvent
// put entries in it as the user's calendar app would.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.Time;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

public final class HostCalendar extends ContentProvider {
	private static SQLiteDatabase db;

	public static void install() {
		Robolectric.setupContentProvider(HostCalendar.class, CalendarContract.AUTHORITY);
	}

	/** A visible calendar; returns its id. */
	public static long addCalendar(String name, boolean primary) {
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
		values.put(CalendarContract.Calendars.VISIBLE, 1);
		values.put(CalendarContract.Calendars.IS_PRIMARY, primary ? 1 : 0);
		return db.insert("Calendars", null, values);
	}

	/** A one-off event of the calendar; returns its id. */
	public static long addEvent(long calendarId, String title, String location, long beginMillis, long endMillis) {
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Instances.CALENDAR_ID, calendarId);
		values.put(CalendarContract.Events.TITLE, title);
		values.put(CalendarContract.Events.EVENT_LOCATION, location);
		values.put(CalendarContract.Instances.BEGIN, beginMillis);
		values.put(CalendarContract.Instances.END, endMillis);
		values.put(CalendarContract.Instances.START_DAY, julianDay(beginMillis));
		values.put(CalendarContract.Instances.END_DAY, julianDay(endMillis));
		long id = db.insert("Instances", null, values);
		values.clear();
		values.put(CalendarContract.Instances.EVENT_ID, id);
		db.update("Instances", values, "_id = ?", new String[] { Long.toString(id) });
		return id;
	}

	private static int julianDay(long millis) {
		return Time.getJulianDay(millis, TimeZone.getDefault().getOffset(millis) / 1000);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, visible INTEGER, isPrimary INTEGER)");
		db.execSQL("CREATE TABLE Instances (_id INTEGER PRIMARY KEY, event_id INTEGER, calendar_id INTEGER, title TEXT, description TEXT,"
				+ " eventLocation TEXT, begin INTEGER, \"end\" INTEGER, startDay INTEGER, endDay INTEGER)");
		return true;
	}

	/** content://com.android.calendar/calendars and content://com.android.calendar/instances/whenbyday/startDay/endDay. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// No calendar permission is checked here, whereas the device's calendar provider throws a
		// SecurityException to a caller without READ_CALENDAR.
		List<String> path = uri.getPathSegments();
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		List<String> args = new ArrayList<String>();
		String where = selection;
		if (path.size() == 1 && path.get(0).equals("calendars")) {
			builder.setTables("Calendars");
		} else if (path.size() == 4 && path.get(0).equals("instances") && path.get(1).equals("whenbyday")) {
			builder.setTables("Instances JOIN (SELECT _id AS cal_id, calendar_displayName FROM Calendars) ON cal_id = calendar_id");
			where = "startDay <= ? AND endDay >= ?" + (selection != null ? " AND (" + selection + ")" : "");
			args.add(path.get(3));
			args.add(path.get(2));
		} else {
			throw new IllegalArgumentException("Unknown calendar URI " + uri);
		}
		if (selectionArgs != null) {
			args.addAll(Arrays.asList(selectionArgs));
		}
		return builder.query(db, projection, where, args.toArray(new String[0]), null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Inserting always throws in this stub, and so do deleting and updating below; the
		// device's calendar provider does these for an app that holds WRITE_CALENDAR.
		throw new UnsupportedOperationException("The app only reads the calendar");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app only reads the calendar");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app only reads the calendar");
	}
}
