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
		assertEquals(Math.round(80 * density), menu.mArcLength, 0.5);
		assertEquals(Math.PI / 2, menu.mStartAngle, 1e-9);
		assertEquals(Math.PI / 6, menu.mAngleDelta, 1e-9);
		assertFalse(menu.getAnimate());

		// the centre button carries the image and toggles the menu when tapped
		ImageView button = (ImageView) menu.getChildAt(0);
		menu.addView(new View(context), v -> { });
		menu.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		menu.layout(0, 0, 400, 400);
		assertNotNull(button.getDrawable());
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(menu.mOpen);
	}
}
