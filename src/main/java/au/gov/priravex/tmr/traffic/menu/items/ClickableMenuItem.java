/*
 * A menu item that handles clicks: getClickable gives child view ids, and onClick returns true
 * when it handled the click.
 */
package au.gov.priravex.tmr.traffic.menu.items;

import android.content.Context;
import android.view.View;

import au.gov.priravex.tmr.traffic.fragments.MenuFragment;
import au.gov.priravex.tmr.traffic.menu.menus.Menu;

public interface ClickableMenuItem extends MenuItem {

    public int[] getClickable();

    public boolean onClick(Context context, MenuFragment menuFragment, Menu menu, View view);

}
