/*
 * Holds process-wide driving and rest start times in static fields, with getters that also return
 * them as epoch seconds.
 */
package au.gov.priravex.tmr.traffic.data.incidents;

import java.util.Date;

public class CitsRestArea {
    private static Date drivingStartTime;
    private static Date restStartTime;

    public static Date getDrivingStartTime() {
        return drivingStartTime;
    }

    /**
     * Milliseconds are truncated to whole seconds, so 1,700,500 ms gives 1700. Calling this before
     * setDrivingStartTime throws NullPointerException.
     */
    public static long getFormattedDrivingStartTime() {
        return drivingStartTime.getTime() / 1000L;
    }

    public static long getFormattedRestStartTimeTime() {
        return restStartTime.getTime() / 1000L;
    }

    public static Date getRestStartTime() {
        return restStartTime;
    }

    public static void setDrivingStartTime(Date startTime) {
        drivingStartTime = startTime;
    }

    public static void setRestStartTime(Date startTime) {
        restStartTime = startTime;
    }
}
