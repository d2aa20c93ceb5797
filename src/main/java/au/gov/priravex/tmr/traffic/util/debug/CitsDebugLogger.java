/*
 * Keeps debug messages in one static list of (success flag, text) pairs, and only when Config
 * reported a debug build at class load. Most entry points pass through checkLastLoggedTime. Only
 * formatCurrentTime moves lastLoggedTime forward, so timestamped entries restart the throttle but
 * addLog(String) does not.
 */
package au.gov.priravex.tmr.traffic.util.debug;

import android.app.Application;
import android.util.Pair;

import au.gov.priravex.tmr.traffic.data.incidents.CitsAlert;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.util.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CitsDebugLogger extends Application {
    public final String TAG = CitsDebugLogger.class.getSimpleName();
    private static final ArrayList<Pair<Boolean, String>> debugLogs = new ArrayList<>();
    private static final String CHECK_PASS = "Pass";
    private static final String CHECK_FAIL = "Fail";
    /**
     * Set at class load, so no throttled entry is accepted until two whole seconds after that.
     */
    private static Date lastLoggedTime = new Date();
    private static final boolean debug = Config.isDebug();


    /**
     * Stores the text as given, marked successful, with no timestamp, and leaves lastLoggedTime
     * unchanged.
     */
    public static void addLog(String log) {
        if (debug && checkLastLoggedTime()) {
            debugLogs.add(new Pair<>(true, log));
        }
    }


    public static void addLog(boolean isSuccess, String log) {
        if (debug && checkLastLoggedTime()) {
            debugLogs.add(new Pair<>(isSuccess, String.format("%s \n%s", formatCurrentTime(), log)));
        }
    }


    public static void logCheck(boolean checkPassed, String text) {
        if (debug && checkLastLoggedTime()) {
            String checkStatus = checkPassed ? CHECK_PASS : CHECK_FAIL;
            debugLogs.add(new Pair<>(checkPassed, String.format("%s \nCheck Status: %s \n%s", formatCurrentTime(), checkStatus, text)));
        }
    }


    /**
     * Not throttled, but its timestamp still restarts the throttle for the other methods.
     */
    public static void logAlertedIncident(Incident citsIncident, CitsAlert citsAlertLevel) {
        if (debug) {
            debugLogs.add(new Pair<>(true, String.format("%s\nCits Incident Type: %s with alert level %s", formatCurrentTime(), citsIncident.getIncidentType().name(), citsAlertLevel.name())));
        }
    }


    private static String formatCurrentTime() {
        Date date = lastLoggedTime = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        return dateFormat.format(date);
    }


    // Throttles logging: the whole seconds since the last timestamped entry must exceed 1.5
    private static boolean checkLastLoggedTime() {
        Date currentDate = new Date();
        // The division truncates before the compare, so 1999 ms gives 1 and is rejected while 2000
        // ms gives 2 and passes.
        return ((int) ((currentDate.getTime() - lastLoggedTime.getTime()) / 1000) > 1.5f);
    }


    /**
     * Returns the same list the methods append to, so later entries appear in it.
     */
    public static ArrayList<Pair<Boolean, String>> getLogs() {
        return debugLogs;
    }
}
