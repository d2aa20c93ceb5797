package au.gov.priravex.tmr.traffic.util;

import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;

import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.R;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/**
 * The map point under the centre of the map area the menu leaves visible, and the pin drawn there.
 */
public final class MapMiddlePinUtil {

    private MapMiddlePinUtil() {
    }

    /**
     * Moves the pin so that its bottom tip is on the centre of the visible map area.
     */
    public static void positionMiddlePin(MainActivity activity, ImageView pin) {
        Point centre = getMiddle(activity);
        int[] content = new int[2];
        activity.getView().getLocationInWindow(content);
        int[] location = new int[2];
        pin.getLocationInWindow(location);
        // The window position includes the current translation, which is taken out first.
        float left = location[0] - pin.getTranslationX();
        float top = location[1] - pin.getTranslationY();
        pin.setTranslationX(content[0] + centre.x - pin.getWidth() / 2f - left);
        pin.setTranslationY(content[1] + centre.y - pin.getHeight() - top);
    }

    /**
     * The LatLng under the pin, or null when there is no map yet.
     */
    public static LatLng getSelectedLatLng(MainActivity activity) {
        GoogleMap map = activity.getMap();
        if (map == null) {
            return null;
        }
        return map.getProjection().fromScreenLocation(getMiddle(activity));
    }

    /**
     * In the coordinates of the content view, which the map fills: half way across, and half way
     * between the top and the top of the menu.
     */
    private static Point getMiddle(MainActivity activity) {
        View content = activity.getView();
        View menu = activity.findViewById(R.id.overlay_container_wrapper);
        int[] contentLocation = new int[2];
        content.getLocationInWindow(contentLocation);
        int bottom = content.getHeight();
        if (menu != null && menu.getVisibility() == View.VISIBLE) {
            int[] menuLocation = new int[2];
            menu.getLocationInWindow(menuLocation);
            bottom = Math.min(bottom, menuLocation[1] - contentLocation[1]);
        }
        return new Point(content.getWidth() / 2, bottom / 2);
    }
}
