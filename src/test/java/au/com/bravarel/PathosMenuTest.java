/*
 * Robolectric tests for PathosMenu that read its fields mArcLength, mStartAngle, mAngleDelta,
 * mOpen and mViewRects directly. They either inflate the main activity layout or build the menu in
 * code, add items with an empty click callback, and force a 400 by 400 layout through layOut. They
 * then check the layout attributes, which children are visible, and where the centre button sits.
 */
package au.com.bravarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import au.gov.priravex.tmr.traffic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PathosMenuTest {

	@Test
	public void layoutAttributesReachTheMenu() {
		android.content.Context context = RuntimeEnvironment.getApplication();
		View root = LayoutInflater.from(context).inflate(R.layout.activity_main, null);
		PathosMenu menu = root.findViewById(R.id.map_menu_layer);

		float density = context.getResources().getDisplayMetrics().density;
		// Expected arc length is 80 dp converted to pixels and rounded, for example 80 at density
		// 1.0 or 120 at 1.5.
		assertEquals(Math.round(80 * density), menu.mArcLength, 0.5);
		// Angles are in radians: the start is π/2 and each step is π/6.
		assertEquals(Math.PI / 2, menu.mStartAngle, 1e-9);
		assertEquals(Math.PI / 6, menu.mAngleDelta, 1e-9);
		assertFalse(menu.getAnimate());

		// the centre button carries the image and toggles the menu when tapped
		ImageView button = (ImageView) menu.getChildAt(0);
		menu.addView(new View(context), v -> { });
		layOut(menu);
		assertNotNull(button.getDrawable());
		// A single ACTION_DOWN at (1, 1) is expected to be enough to open the menu.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(menu.mOpen);
	}

	@Test
	public void aMenuBuiltInCodeLaysOutItsItems() {
		PathosMenu menu = new PathosMenu(RuntimeEnvironment.getApplication());
		View centre = new View(menu.getContext());
		menu.addView(centre, v -> { });
		menu.addView(new View(menu.getContext()), v -> { });
		layOut(menu);
		// without a centre button the first item takes the centre, and the closed menu hides the rest
		assertEquals(View.VISIBLE, centre.getVisibility());
		assertEquals(View.INVISIBLE, menu.getChildAt(1).getVisibility());
	}

	@Test
	public void anItemAddedAfterLayoutLeavesTheButtonInTheCentre() {
		android.content.Context context = RuntimeEnvironment.getApplication();
		// Inflated from the same layout, so child 0 is the centre button, as in the first test.
		PathosMenu menu = (PathosMenu) LayoutInflater.from(context).inflate(R.layout.activity_main, null).findViewById(R.id.map_menu_layer);
		ImageView button = (ImageView) menu.getChildAt(0);
		menu.addView(new View(context), v -> { });
		layOut(menu);
		View added = new View(context);
		// This item arrives after a layout pass; the second layOut must place it without moving
		// the button out of the centre.
		menu.addView(added, v -> { });
		layOut(menu);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(View.INVISIBLE, added.getVisibility());
		// The first recorded rect is expected to match the button's laid-out frame exactly.
		assertEquals(menu.mViewRects.get(0), new android.graphics.Rect(button.getLeft(), button.getTop(), button.getRight(), button.getBottom()));
	}

	private static void layOut(PathosMenu menu) {
		// EXACTLY specs and a layout at the origin give the same 400 by 400 frame on every run, so
		// positions can be compared.
		menu.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		menu.layout(0, 0, 400, 400);
	}
}
