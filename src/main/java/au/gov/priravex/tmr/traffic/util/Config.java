package au.gov.priravex.tmr.traffic.util;

import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;

import au.gov.priravex.tmr.traffic.RightMove;

import com.google.android.gms.maps.GoogleMap;

/**
 * Build-wide switches and small helpers shared by the app.
 */
public final class Config {

    private static final String TAG = "Config";

    /**
     * The menu keeps fixed heights and the tabs are plain buttons; true makes it draggable.
     */
    public static final boolean DYNAMIC_MENU = false;

    public static final boolean ALLOW_CALENDAR = true;

    /**
     * Idle time in ms before a trip asks whether the user is still travelling; null never asks.
     */
    public static final Long AUTO_TRIP_TIMEOUT = 20 * 60 * 1000L;

    /**
     * {startHour, endHour} of the quiet window for notifications; null has none.
     */
    public static final int[] QUIET_TIME = null;

    private Config() {
    }

    /**
     * True when the installed app is a debuggable build.
     */
    public static boolean isDebug() {
        RightMove app = RightMove.getInstance();
        return app != null && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static Bundle hack(Class<?> cls, Bundle bundle) {
        bundle.setClassLoader(cls.getClassLoader());
        return bundle;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * One-time map set-up: the my-location layer (so onMyLocationChange is called) without the
     * map's own button, which the app draws itself.
     */
    public static void configure(GoogleMap map) {
        try {
            map.setMyLocationEnabled(true);
        } catch (SecurityException e) {
            Log.w(TAG, "No location permission for the my-location layer", e);
        }
        map.getUiSettings().setMyLocationButtonEnabled(false);
    }

    /**
     * Turns back on what drive mode switches off.
     */
    public static void configureGestures(GoogleMap map) {
        map.getUiSettings().setAllGesturesEnabled(true);
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setScrollGesturesEnabled(true);
    }
}
