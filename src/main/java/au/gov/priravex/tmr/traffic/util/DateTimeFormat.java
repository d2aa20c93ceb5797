package au.gov.priravex.tmr.traffic.util;

import org.joda.time.DurationFieldType;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Durations and date ranges as shown in the UI.
 */
public final class DateTimeFormat {

    private static final String RANGE = "%s - %s";

    private DateTimeFormat() {
    }

    /**
     * A duration in hours and minutes, e.g. "1 hr 5 min" or "12 min"; seconds are dropped.
     */
    public static String printPeriod(long millis) {
        long minutes = millis / 60000;
        if (minutes < 60) {
            return String.format(Locale.ENGLISH, "%d min", minutes);
        }
        return String.format(Locale.ENGLISH, "%d hr %d min", minutes / 60, minutes % 60);
    }

    /**
     * The period in words, e.g. "5 minutes"; with largestFieldOnly only its largest non-zero
     * field is kept ("2 hours" for 2 hours 10 minutes).
     */
    public static String printPeriod(Period period, boolean largestFieldOnly) {
        period = period.withMillis(0);
        if (largestFieldOnly) {
            for (DurationFieldType type : period.getFieldTypes()) {
                int value = period.get(type);
                if (value != 0) {
                    period = Period.ZERO.withField(type, value);
                    break;
                }
            }
        }
        if (period.equals(Period.ZERO)) {
            // Under a second reads "0 seconds".
            period = new Period(0L, PeriodType.standard().withMillisRemoved());
        }
        return PeriodFormat.wordBased(Locale.ENGLISH).print(period);
    }

    /**
     * Start and end date and time; the end date is left out when both are on the same day, e.g.
     * "Tue 15 Dec 9:00 am - 10:30 am".
     */
    public static String printDateRange(long beginMillis, long endMillis) {
        SimpleDateFormat dateTime = new SimpleDateFormat("EEE d MMM h:mm a", Locale.ENGLISH);
        SimpleDateFormat time = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
        String end = sameDay(beginMillis, endMillis) ? time.format(new Date(endMillis)) : dateTime.format(new Date(endMillis));
        return String.format(Locale.ENGLISH, RANGE, dateTime.format(new Date(beginMillis)), end);
    }

    /**
     * Start and end dates only, e.g. "15 Dec 2026 - 20 Dec 2026"; one date when both are the same
     * day.
     */
    public static String printDateRangeDaysOnly(long beginMillis, long endMillis) {
        SimpleDateFormat date = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
        String begin = date.format(new Date(beginMillis));
        if (sameDay(beginMillis, endMillis)) {
            return begin;
        }
        return String.format(Locale.ENGLISH, RANGE, begin, date.format(new Date(endMillis)));
    }

    private static boolean sameDay(long first, long second) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(first);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
