/*
 * Loads up to ten upcoming calendar event instances that have a location which can be geocoded,
 * covering a week from today. It first queries the device's visible primary calendars. Then, for
 * each calendar, it queries instances by Julian day range in begin order, geocodes each location
 * through GoogleClient, and keeps only the instances that resolve to coordinates. Results go into
 * a TreeSet, so CalendarInstance's ordering decides both the order and which entries count as
 * duplicates, and the set is then cut to its first ten. An exception during the queries is
 * printed, and the instances gathered so far are still returned.
 */
package au.gov.priravex.tmr.traffic.loaders;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import au.com.bravarel.cellar.util.BasicLoader;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.GoogleClient;
import au.gov.priravex.tmr.traffic.model.CalendarInstance;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

public class CalendarLoader extends BasicLoader<List<CalendarInstance>> {
    public CalendarLoader(Context context) {
        // Cached, because the operation is fairly expensive
        super(context, 120);
    }

    public static final String[] CALENDARS_PROJECTION = new String[] {
            CalendarContract.Calendars._ID
    };

    public static final String[] INSTANCES_PROJECTION = CalendarInstance.REQUIRED_FIELDS;

    /**
     * Caps both the located instances kept per calendar and the length of the final list.
     */
    public static final int INSTANCES_MAX_NUMBER = 10;

    /**
     * Keeps only calendars that are both visible and marked primary; 1 is the true value of these
     * integer columns.
     */
    public static final String CALENDARS_SELECTION = String.format(Locale.ENGLISH, "%s = 1 AND %s = 1", CalendarContract.Calendars.VISIBLE, CalendarContract.Calendars.IS_PRIMARY);
    /**
     * Bound to one calendar ID per query in the loop below.
     */
    public static final String INSTANCES_SELECTION = CalendarContract.Instances.CALENDAR_ID + " = ?";

    @Override
    public List<CalendarInstance> loadInBackground() {
        return loadInBackgroundICS();
    }

    @TargetApi(14)
    public static Uri makeInstancesUri(int startDay, int endDay) {
        Uri.Builder uriBuilder = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
        ContentUris.appendId(uriBuilder, startDay);
        ContentUris.appendId(uriBuilder, endDay);
        return uriBuilder.build();
    }

    @TargetApi(14)
    public List<CalendarInstance> loadInBackgroundICS() {
        TreeSet<CalendarInstance> events = new TreeSet<>();
        Cursor cur = null;
        //noinspection TryFinallyCanBeTryWithResources
        try {
            ContentResolver cr = getContext().getContentResolver();

            // get the list of valid (visible, primary, etc.) calendars
            cur = cr.query(CalendarContract.Calendars.CONTENT_URI, CALENDARS_PROJECTION, CALENDARS_SELECTION, null, null);
            int validCalendarsCnt = cur.getCount();
            // Sized from the row count, so each row's calendar ID fills one slot in cursor order.
            long[] calendarList = new long[validCalendarsCnt];
            for (int ix = 0; cur.moveToNext(); ix ++) {
                calendarList[ix] = cur.getLong(0);
            }

            // Closed here because cur is reassigned in the loop, and the finally block only sees
            // the last cursor.
            cur.close();

            // Request the instances for the coming week
            long now = System.currentTimeMillis();
            // Adding the default zone's offset at this instant to UTC milliseconds makes the
            // Julian day number that of the local date, not the UTC date.
            int startDay = (int) org.joda.time.DateTimeUtils.toJulianDayNumber(now + TimeZone.getDefault().getOffset(now));
            int endDay = startDay + 7;
            for (int ix = 0; ix < validCalendarsCnt; ix ++) {
                String[] selectionArgs = {Long.toString(calendarList[ix])};
                cur = cr.query(makeInstancesUri(startDay, endDay), INSTANCES_PROJECTION, INSTANCES_SELECTION, selectionArgs, CalendarContract.Instances.BEGIN);
                int resultsForThisCalendarCnt = 0;
                // The count check runs after moveToNext, so the cursor moves once more before
                // stopping at ten; rows with blank locations or failed geocoding don't count
                // toward the ten.
                while (cur.moveToNext() && resultsForThisCalendarCnt < INSTANCES_MAX_NUMBER) {
                    String location = cur.getString(CalendarInstance.COL_LOCATION);
                    if (location != null && location.length() > 0) {
                        GoogleClient c = MoveCellar.getInstance(getContext(), GoogleClient.class);
                        LatLng latlng = c.getLocationFromGeocoding(location);
                        if (latlng != null) {
                            // CalendarInstance reads its fields from the cursor's current row; an
                            // instance comparing equal to one already in the set is not added
                            // again.
                            events.add(new CalendarInstance(cur, latlng));
                            resultsForThisCalendarCnt ++;
                        }
                    }
                }
                cur.close();
            }
        } catch (Exception e) {
            // Any exception, including one from geocoding, skips every remaining calendar, but the
            // events already collected are still trimmed and returned.
            e.printStackTrace();
        } finally {
            // Closes a cursor left open when an exception skipped the close inside the loop.
            if (cur != null) cur.close();
        }
        List<CalendarInstance> instances;
        // Trims across all calendars: three calendars giving 10, 4 and 2 instances fill the set
        // with up to 16, and only the first ten in set order are kept.
        if (events.size() > INSTANCES_MAX_NUMBER) {
            // trim list to specified length
            instances = new ArrayList<>(INSTANCES_MAX_NUMBER);
            Iterator<CalendarInstance> iterator = events.iterator();
            // Take the first x instances
            while (iterator.hasNext()) {
                instances.add(iterator.next());
                if (instances.size() >= INSTANCES_MAX_NUMBER) {
                    break;
                }
            }
        } else {
            instances = new ArrayList<>(events);
        }
        return instances;
    }

    public static final int ID = R.id.calendar_instance_loader_id;
}
