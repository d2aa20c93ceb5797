/*
 * Runs first-launch onboarding in one container: a launch screen where the user agrees to the
 * terms and chooses whether to share location data, then a five-page swipeable walkthrough, then
 * MainActivity. Progress is kept in shared preferences as an agreed terms version and a
 * completed-tutorial flag. startIfNeeded reads those two values to decide whether to launch this
 * activity at all. Button clicks from every screen come to the activity's onClick by view id,
 * which writes the preferences and swaps fragments. A static flag is used only when ProductConfig
 * forces the flow, so it appears at most once per process.
 */
package au.gov.priravex.tmr.traffic;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import au.gov.priravex.tmr.traffic.data.Analytics;
import au.gov.priravex.tmr.traffic.data.LocationReporter;
import au.gov.priravex.tmr.traffic.fragments.HomeFragment;
import au.gov.priravex.tmr.traffic.util.ProductConfig;
import au.gov.priravex.tmr.traffic.view.DotsProgressBar;

public class OnboardActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Holds no state; it only inflates the first-launch layout, whose buttons are handled by the
     * activity's onClick.
     */
    public static final class InitialLaunchFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_initial_launch, container, false);
        }
    }

    /**
     * The fragment is also the listener for its only button, so pressing Close just dismisses the
     * dialog.
     */
    public static final class TermsFragment extends DialogFragment implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dismiss();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Activity activity = getActivity();
            return new AlertDialog.Builder(activity)
                    .setView(activity.getLayoutInflater().inflate(R.layout.dialog_onboard_terms, null, false))
                    .setNeutralButton(R.string.close, this)
                    .create();
        }
    }

    public static final class WalkthroughFragment extends Fragment implements ViewPager.OnPageChangeListener {

        /**
         * Bundle key under which currentPage survives recreation.
         */
        private static final String INT_PAGE = "current_page";
        /**
         * The order here is the page order; its length sets both the adapter's page count and the
         * number of progress dots.
         */
        private static final int[] PAGES = {
                R.layout.fragment_onboard_1,
                R.layout.fragment_onboard_2,
                R.layout.fragment_onboard_3,
                R.layout.fragment_onboard_4,
                R.layout.fragment_onboard_5,
        };

        private DotsProgressBar progressBar;
        /**
         * Index of the selected page, changed only by onPageSelected and restored in onCreate, so
         * rotating the screen keeps the user on the same page.
         */
        private int currentPage = 0;

        /**
         * Does nothing before the view exists. On the last page (index 4), next is 5, which is not
         * below 5, so it is ignored. Otherwise the pager scrolls with animation, and currentPage
         * is updated afterwards by onPageSelected, not here.
         */
        public void next() {
            View v = getView();
            if (v != null) {
                View pager = v.findViewById(R.id.onscreen_pager);
                int next = currentPage + 1;
                if (next < PAGES.length) {
                    ((ViewPager) pager).setCurrentItem(next, true);
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The current value is the default, so a bundle without the key leaves page 0.
            if (savedInstanceState != null) {
                currentPage = savedInstanceState.getInt(INT_PAGE, currentPage);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_walkthrough, container, false);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Drops the reference to a view from the destroyed hierarchy; onViewCreated looks it
            // up again.
            progressBar = null;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the dots and the saved index in step with every page change, including swipes.
            progressBar.setSelectedIndex(position);
            currentPage = position;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt(INT_PAGE, currentPage);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            (progressBar = view.findViewById(R.id.progress_bar)).setDotCount(PAGES.length);
            // The progress bar gets one dot per layout in PAGES before the pager is filled.
            ViewPager pager = view.findViewById(R.id.onscreen_pager);
            // Pages are inflated only when the pager asks for them. The inflated View is itself
            // the key object, so isViewFromObject is a plain identity check and destroyItem
            // removes that same view.
            pager.setAdapter(new PagerAdapter() {
                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    if (object instanceof View) {
                        container.removeView((View) object);
                    }
                }
                @Override
                public int getCount() {
                    return PAGES.length;
                }
                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    View view = LayoutInflater.from(container.getContext())
                            .inflate(PAGES[position], container, false);
                    container.addView(view);
                    return view;
                }
                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }
            });
            pager.setOnPageChangeListener(this);
            // Jumps to the restored page without animation, so a recreated fragment shows it at
            // once.
            pager.setCurrentItem(currentPage, false);
        }
    }

    /**
     * Preference keys for the two pieces of onboarding progress.
     */
    private static final String BOOL_DONE_TUTORIAL = "completed_tutorial";
    private static final String INT_TERMS_VERSION = "agreed_terms_version";
    /**
     * Compared against the stored version; a stored value below this number sends the user through
     * the terms again.
     */
    private static final int TERMS_VERSION = 1;
    /**
     * Static, so it lasts only as long as the process; it is read only in forced mode, where
     * preferences are ignored.
     */
    private static boolean completedOnce = false;

    /**
     * Returns true only if it started the activity, so the caller knows onboarding has taken over.
     * A non-null FORCE_TERMS wins. For example, FORCE_TERMS=false never shows onboarding, even on
     * a fresh install.
     */
    public static boolean startIfNeeded(Activity activity) {
        boolean show = false;
        if (ProductConfig.FORCE_TERMS != null) {
            show = ProductConfig.FORCE_TERMS && !completedOnce;
        } else {
            SharedPreferences prefs = MoveCellar.getInstance(activity).getPreferences();
            // The default of -1 stands for "never agreed", so a fresh install gives -1 < 1 and
            // shows onboarding.
            show = prefs.getInt(INT_TERMS_VERSION, -1) < TERMS_VERSION
                    || !prefs.getBoolean(BOOL_DONE_TUTORIAL, false);
        }
        if (show) {
            activity.startActivity(new Intent(activity, OnboardActivity.class));
        }
        return show;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_tour:
                // The checkbox's state both switches location reporting and is recorded as an
                // analytics event; if the view is missing or not Checkable, both steps are
                // skipped.
                View shareDataCheckbox = findViewById(R.id.checkbox_swiss);
                if (shareDataCheckbox instanceof Checkable) {
                    boolean isChecked = ((Checkable) shareDataCheckbox).isChecked();
                    MoveCellar.getInstance(this, LocationReporter.class).setEnabled(this, isChecked);
                    MoveCellar.getInstance(this, Analytics.class).recordEvent("OnboardAnonData", isChecked);
                }
                // commit writes synchronously, so the agreed version is stored before the
                // walkthrough replaces this screen.
                MoveCellar.getInstance(view.getContext()).getPreferences().edit()
                        .putInt(INT_TERMS_VERSION, TERMS_VERSION)
                        .commit();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new WalkthroughFragment())
                        .commit();
                break;
            case R.id.close_walkthrough:
                MoveCellar.getInstance(this, Analytics.class).recordEvent("OnboardFinishedWalkthrough");
                MoveCellar.getInstance(view.getContext()).getPreferences().edit()
                        .putBoolean(BOOL_DONE_TUTORIAL, true)
                        .commit();
                // Stops forced mode from showing onboarding again in this process.
                completedOnce = true;
                Intent main = new Intent(this, MainActivity.class);
                main.setAction("au.gov.priravex.tmr.traffic.tab");
                // The URI's scheme-specific part is HomeFragment's fully qualified class name,
                // sent with the tab action.
                main.setData(Uri.fromParts("au.gov.priravex.tmr.traffic", HomeFragment.class.getName(), null));
                startActivity(main);
                // Finishing removes onboarding from the back stack, so Back from MainActivity does
                // not return here.
                finish();
                break;
            case R.id.terms:
                new TermsFragment().show(getSupportFragmentManager(), TermsFragment.class.getSimpleName());
                break;
            case R.id.walkthrough_next:
                // Acts only while the walkthrough is in the container; from any other screen the
                // click is ignored.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (fragment instanceof WalkthroughFragment) {
                    ((WalkthroughFragment) fragment).next();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboard);
        // On recreation the fragment manager restores the existing fragment, so adding one again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            SharedPreferences prefs = MoveCellar.getInstance(this).getPreferences();
            // Only a user who has both agreed to the current terms and finished the tutorial goes
            // straight to the walkthrough; this happens when forced mode reopens it. Everyone
            // else, including someone who agreed but never finished, starts at the launch screen.
            if (prefs.getInt(INT_TERMS_VERSION, -1) >= TERMS_VERSION && prefs.getBoolean(BOOL_DONE_TUTORIAL, false)) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, new WalkthroughFragment())
                        .commit();
            } else {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, new InitialLaunchFragment())
                        .commit();
            }
        }
        getWindow().setBackgroundDrawableResource(R.drawable.background_launch_screen);
    }
}
