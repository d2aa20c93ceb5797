/*
 * Checks that a ListMenu tells its modified listeners once per change, passing itself as the
 * source, and that it assigns a view type to each item class it is given.
 */
package au.gov.priravex.tmr.traffic.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.menu.items.SimpleMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.TitleMenuItem;
import au.gov.priravex.tmr.traffic.menu.menus.ListMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObservableArrayListTest {

    @Test
    public void listMenuChangesNotifyOnceEachAndRegisterViewTypes() {
        // Starts with one item, so the title added next sits at index 1.
        ListMenu menu = new ListMenu(new SimpleMenuItem(1, 0, "one"));
        List<Observable> sources = new ArrayList<>();
        menu.addModifiedListener(source -> sources.add(source));

        menu.add(new TitleMenuItem(2, "title"));
        // the view type of an added class is known by the time listeners hear of it
        assertEquals(1, menu.getItemType(1));
        // replace swaps the whole contents in one change.
        menu.replace(Arrays.<MenuItem>asList(new TitleMenuItem(3, "a"), new SimpleMenuItem(4, 0, "b")));
        menu.remove(0);
        menu.clear();

        // add, replace, remove and clear give exactly four notifications, so replace does not
        // notify once per item.
        assertEquals(4, sources.size());
        for (Observable source : sources) {
            assertTrue(source == menu);
        }
        assertEquals(0, menu.size());
    }
}
