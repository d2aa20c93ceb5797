/*
 * Inflates the app's layouts under AppTheme and checks that each view id the code looks up is
 * present with the expected type. Where the code relies on click handlers it does not set itself,
 * the test checks that the layout provides them. find() does the lookup and the type check
 * together. The onboarding pages, the terms dialog and a SimpleMenuItem row are also inflated: the
 * pages only have to inflate, while the dialog's text and the row's title and icon are checked.
 */
package au.gov.priravex.tmr.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import au.com.bravarel.PathosMenu;
import au.gov.priravex.tmr.traffic.menu.items.SimpleMenuItem;
import au.gov.priravex.tmr.traffic.view.DotsProgressBar;
import au.gov.priravex.tmr.traffic.view.HtmlTextView;
import au.gov.priravex.tmr.traffic.view.TabButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	/**
	 * A missing id gives null, which fails isInstance, so both absence and a wrong type fail with
	 * the id's resource entry name as the message.
	 */
	private static View find(View root, int id, Class<?> type) {
		View view = root.findViewById(id);
		assertTrue(root.getResources().getResourceEntryName(id), type.isInstance(view));
		return view;
	}

	@Test
	public void layoutsHoldTheViewsTheCodeLooksUp() {
		// The themed context lets theme attributes in the layouts resolve; without it, inflation
		// could fail.
		ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
		LayoutInflater inflater = LayoutInflater.from(context);

		View main = inflater.inflate(R.layout.activity_main, null);
		find(main, R.id.map_menu_layer, PathosMenu.class);
		// The map is not in activity_main itself: the stub inflates map_fragment later.
		assertEquals(R.layout.map_fragment, ((ViewStub) find(main, R.id.map_stub, ViewStub.class)).getLayoutResource());
		find(main, R.id.overlay_container, FrameLayout.class);
		find(main, R.id.overlay_container_whole, FrameLayout.class);
		ViewGroup tabs = (ViewGroup) find(main, R.id.flip_view_browsing, ViewGroup.class);
		for (int tab : new int[] {R.id.ft_home, R.id.ft_plan, R.id.ft_drive}) {
			// Each tab button must be a direct child of flip_view_browsing.
			assertEquals(tabs, find(main, tab, TabButton.class).getParent());
		}
		find(main, R.id.default_op_pin, ImageView.class);
		for (int id : new int[] {R.id.activity_loading, R.id.overlay_container_wrapper, R.id.apply_selection, R.id.cancel_selection,
				R.id.map_pin_wrapper, R.id.map_buttons_wrapper_left, R.id.back_btn, R.id.search_layout, R.id.search_layout_text_view}) {
			find(main, id, View.class);
		}
		// buttons MainActivity.onClick handles without registering a listener
		for (int id : new int[] {R.id.map_compass, R.id.map_mute, R.id.flip_view_driving, R.id.ft_settings, R.id.ft_drive_settings,
				R.id.map_my_location}) {
			// A handler set in the layout with android:onClick counts as a listener here.
			assertTrue(find(main, id, View.class).hasOnClickListeners());
		}
		find(main, R.id.map_mute, ImageButton.class);
		find(main, R.id.map_compass, ImageButton.class);

		find(inflater.inflate(R.layout.activity_onboard, null), R.id.container, FrameLayout.class);
		View launch = inflater.inflate(R.layout.fragment_initial_launch, null);
		// Any Checkable passes, not only a CheckBox.
		find(launch, R.id.checkbox_swiss, Checkable.class);
		assertTrue(find(launch, R.id.close_tour, View.class).hasOnClickListeners());
		assertTrue(find(launch, R.id.terms, View.class).hasOnClickListeners());
		View walkthrough = inflater.inflate(R.layout.fragment_walkthrough, null);
		find(walkthrough, R.id.onscreen_pager, ViewPager.class);
		find(walkthrough, R.id.progress_bar, DotsProgressBar.class);
		assertTrue(find(walkthrough, R.id.walkthrough_next, View.class).hasOnClickListeners());
		assertTrue(find(walkthrough, R.id.close_walkthrough, View.class).hasOnClickListeners());
		for (int page : new int[] {R.layout.fragment_onboard_1, R.layout.fragment_onboard_2, R.layout.fragment_onboard_3,
				R.layout.fragment_onboard_4, R.layout.fragment_onboard_5}) {
			// The pages are not searched; they only have to inflate without error.
			inflater.inflate(page, null);
		}
		// the terms dialog shows the HTML asset named in the layout
		HtmlTextView terms = (HtmlTextView) ((ViewGroup) inflater.inflate(R.layout.dialog_onboard_terms, null)).getChildAt(0);
		// The dialog's first child shows the HTML asset's text, which starts with "Terms of use".
		assertTrue(terms.getText().toString().startsWith("Terms of use"));

		// a menu row, inflated by the menu item from its layout number
		View row = new SimpleMenuItem(R.id.cameras, R.drawable.cctv, R.string.cameras).createView(null, new ListView(context));
		// The row's title is the string given to the item.
		assertEquals(context.getString(R.string.cameras), ((TextView) find(row, android.R.id.text1, TextView.class)).getText().toString());
		assertEquals(View.VISIBLE, find(row, android.R.id.icon, ImageView.class).getVisibility());
	}
}
