/*
 * Tracks one gesture at a time in three fields that ACTION_DOWN resets: the raw Y where the touch
 * began, the menu wrapper's height at that moment, and whether the finger has passed the touch
 * slop. Once dragging, each move sets the menu height from the start height plus the upward
 * movement, clamped between the closed and full-open heights. Release or cancel hands the final
 * position to the activity's snapping.
 */
package au.gov.priravex.tmr.traffic.util;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.R;

/**
 * Dragging vertically resizes the menu between its closed and fully open heights; on release it
 * snaps to the nearest menu state. Touches that do not drag are left to the view.
 */
public class MenuGestureListener implements View.OnTouchListener {

    private final MainActivity activity;
    /**
     * How far, in pixels, a finger must move before the touch counts as a drag.
     */
    private final int touchSlop;

    private float startY;
    private int startHeight;
    private boolean dragging;

    public MenuGestureListener(MainActivity activity) {
        this.activity = activity;
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getRawY();
                startHeight = activity.findViewById(R.id.overlay_container_wrapper).getHeight();
                dragging = false;
                // Returning false leaves the down event to the view, so taps still work.
                return false;
            case MotionEvent.ACTION_MOVE:
                // Raw Y grows downward, so dy is positive when the finger moves up; moving up 100
                // px from a 300 px menu asks for 400 before clamping.
                float dy = startY - event.getRawY();
                if (!dragging && Math.abs(dy) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    int min = MainActivity.MenuState.CLOSED.getMenuHeight();
                    int max = MainActivity.MenuState.OPEN_FULL.getMenuHeight();
                    activity.setMenuHeight(Math.max(min, Math.min(max, Math.round(startHeight + dy))));
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    activity.snapMenuToNearestValidHeight();
                    return true;
                }
                return false;
            default:
                // Other actions, such as a second pointer, are consumed only during a drag.
                return dragging;
        }
    }
}
