/*
 * Pins the display text for distances, speeds, bearings, durations and date ranges. It runs as
 * plain JUnit without Robolectric, and Calendar.getInstance builds the dates in the JVM's default
 * time zone.
 */
package au.gov.priravex.tmr.traffic.util;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;

import org.joda.time.Period;
import org.junit.Test;

public class DisplayFormatTest {

    @Test
    public void distancesSpeedsAndBearingsAsTheAlertsUseThem() {
        // Under a kilometre rounds to whole metres, 349.6 to 350; above it, kilometres to one
        // decimal, 1234 to 1.2.
        assertEquals("350 m", SpeedUtils.formattedDistance(349.6f));
        assertEquals("1.2 km", SpeedUtils.formattedDistance(1234f));
        // Metres per second times 3.6: 10 m/s is 36 km/h.
        assertEquals(36f, SpeedUtils.convertToKMH(10f), 0.001f);
        // headings west of north come out as 180..360, not negative
        assertEquals(270, LocationUtils.bearingToCoordinates(new LatLng(-27.5, 153.0), new LatLng(-27.5, 152.9)), 0.1);
        // Due east gives 90 degrees.
        assertEquals(90, LocationUtils.bearingToCoordinates(new LatLng(-27.5, 152.9), new LatLng(-27.5, 153.0)), 0.1);
    }

    @Test
    public void durationsAndDateRanges() {
        // 65 min 59 s prints as 1 hr 5 min, so the seconds are dropped, not rounded up to 6 min.
        assertEquals("1 hr 5 min", DateTimeFormat.printPeriod(65 * 60 * 1000L + 59 * 1000L));
        assertEquals("12 min", DateTimeFormat.printPeriod(12 * 60 * 1000L));
        // "updated ... ago" keeps only the largest unit
        assertEquals("2 hours", DateTimeFormat.printPeriod(new Period(0, (2 * 60 + 10) * 60 * 1000L), true));
        // 300 ms is below every unit shown, so the largest unit comes out as 0 seconds.
        assertEquals("0 seconds", DateTimeFormat.printPeriod(new Period(0, 300L), true));

        Calendar begin = Calendar.getInstance();
        // Seconds and milliseconds keep the current time's values; only fields down to the minute
        // are printed.
        begin.set(2026, Calendar.DECEMBER, 15, 9, 0);
        Calendar end = (Calendar) begin.clone();
        end.set(Calendar.HOUR_OF_DAY, 10);
        // Within one day, the date is shown once, followed by both times.
        assertEquals("Tue 15 Dec 9:00 AM - 10:00 AM", DateTimeFormat.printDateRange(begin.getTimeInMillis(), end.getTimeInMillis()));
        // The days-only form gives one date when both ends fall on the same day.
        assertEquals("15 Dec 2026", DateTimeFormat.printDateRangeDaysOnly(begin.getTimeInMillis(), end.getTimeInMillis()));
        end.add(Calendar.DAY_OF_MONTH, 5);
        // Five days later the two dates differ, so both are printed.
        assertEquals("15 Dec 2026 - 20 Dec 2026", DateTimeFormat.printDateRangeDaysOnly(begin.getTimeInMillis(), end.getTimeInMillis()));
    }
}
