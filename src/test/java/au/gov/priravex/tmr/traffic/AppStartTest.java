/*
 * Starts the app through AppHost as a first-time user and lands on the Home tab. It draws the
 * window's decor view into a bitmap, which needs Robolectric's native graphics mode, and saves it
 * as start-screen.png. It then prints each Home row and checks the resumed state, the map, the
 * Home menu, the hidden compass, where Settings sits and the three expected menu items.
 */
package au.gov.priravex.tmr.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import au.gov.priravex.tmr.traffic.fragments.HomeFragment;
import au.gov.priravex.tmr.traffic.menu.menus.Menu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import androidx.lifecycle.Lifecycle;

/** The start command: launches the app as a first-time user, saves a screenshot and prints the Home tab. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppHost {

    @Test
    public void startsOnTheHomeTabWithTheMapReady() throws Exception {
        MainActivity activity = startAtHome();

        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // The PNG goes two folders above the directory that holds robolectric.properties on the
        // test classpath.
        File png = new File(new File(getClass().getClassLoader().getResource("robolectric.properties").toURI()).getParentFile().getParentFile(), "start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        List<String> rows = rows();
        System.out.println("Home tab:");
        for (String row : rows) {
            System.out.println("  " + row);
        }

        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertNotNull("onMapReady ran on a RecordingMap", map());
        assertTrue(menu() instanceof HomeFragment);
        assertFalse("the drive-only buttons are hidden while browsing", activity.findViewById(R.id.map_compass).isShown());
        int[] settings = new int[2];
        int[] panel = new int[2];
        activity.findViewById(R.id.ft_settings).getLocationInWindow(settings);
        activity.findViewById(R.id.overlay_container_wrapper).getLocationInWindow(panel);
        // getLocationInWindow fills index 1 with the top y, so Settings' top plus its height,
        // which is its bottom edge, must not pass below the panel's top.
        assertTrue("Settings shows above the panel", settings[1] + activity.findViewById(R.id.ft_settings).getHeight() <= panel[1]);
        for (int id : new int[] {R.id.incidents_nearby, R.id.all_incidents, R.id.cameras}) {
            // The printed rows are the failure message, so a missing item shows what the Home menu
            // held instead.
            assertNotNull(rows.toString(), Menu.Util.find(menu().getMenu(), id));
        }
    }
}
