/*
 * Applies one shared pressed-state tint to ImageViews, either to one view or to several found by
 * id under a root.
 */
package au.gov.priravex.tmr.traffic.util;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;

/**
 * Darkens an image button's icon while it is pressed.
 */
public final class ButtonTinter {

    /**
     * The first matching state set wins, so pressed comes first; the empty set matches every other
     * state and gives a fully transparent tint.
     */
    private static final ColorStateList TINT = new ColorStateList(
            new int[][]{{android.R.attr.state_pressed}, {}},
            new int[]{0x40000000, 0x00000000});

    public static void use(View root, int... viewIds) {
        for (int id : viewIds) {
            View v = root.findViewById(id);
            // Ids not found under root are skipped.
            if (v != null) {
                use(v);
            }
        }
    }

    public static void use(View v) {
        // Other view types are left unchanged.
        if (v instanceof ImageView) {
            ((ImageView) v).setImageTintList(TINT);
            ((ImageView) v).setImageTintMode(PorterDuff.Mode.SRC_ATOP);
        }
    }

    private ButtonTinter() {
    }
}
