package au.gov.priravex.tmr.traffic.util;

import java.util.Locale;

/**
 * Speed and distance conversions for display.
 */
public final class SpeedUtils {

    private SpeedUtils() {
    }

    public static float convertToKMH(float metresPerSecond) {
        return metresPerSecond * 3.6f;
    }

    /**
     * Whole metres below one kilometre ("350 m"), else kilometres to one decimal ("1.2 km").
     */
    public static String formattedDistance(float metres) {
        if (metres < 1000) {
            return String.format(Locale.ENGLISH, "%d m", Math.round(metres));
        }
        return String.format(Locale.ENGLISH, "%.1f km", metres / 1000f);
    }
}
