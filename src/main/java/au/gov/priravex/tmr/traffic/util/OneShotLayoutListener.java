package au.gov.priravex.tmr.traffic.util;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Calls wasLaidOut once, on the first global layout after it is added, then removes itself.
 */
public abstract class OneShotLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private final View view;

    public OneShotLayoutListener(View view) {
        this.view = view;
    }

    @Override
    public void onGlobalLayout() {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        wasLaidOut();
    }

    public abstract void wasLaidOut();
}
