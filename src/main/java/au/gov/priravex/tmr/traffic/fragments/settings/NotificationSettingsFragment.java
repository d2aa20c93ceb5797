package au.gov.priravex.tmr.traffic.fragments.settings;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.PushReceiver;

import java.util.Locale;

public class NotificationSettingsFragment extends Fragment implements TimePickerDialog.OnTimeSetListener {
	public static final String TAG = "NotifSettings";
	private String mPushTimes;
	/**
	 * Push times are stored as "HHMM:HHMM:SMTWTFS": start time at 0-3, end time at 5-8, and one
	 * letter per day from index 10 with Sunday first. An uppercase letter means notifications are
	 * on for that day and lowercase means off, so the default is midnight to 11:59pm on every day.
	 */
	private static final String kDefaultPushTime = "0000:2359:SMTWTFS";
	/**
	 * 4 start digits + ':' + 4 end digits + ':' + 7 day letters = 17.
	 */
	private static final int kPushTimesStrLength = 17;
	/**
	 * Day d (0 = Sunday) is at index d + 10, so Monday is at 11 and Saturday at 16.
	 */
	private static final int kDaysOffset = 10;

	private View mFragmentView;
	private boolean mSelectingTimeFrom = true;

	private String getDisplayTimeString(int hour, int minute) {
		String pos;
		// Converts 24-hour time to 12-hour time: 13:05 gives "1:05pm", 12:00 gives "12:00pm" and
		// 0:30 gives "12:30am".
		if (hour > 11) { // 12+
			pos = "pm";
			if (hour != 12)
				hour -= 12;
		} else {
			pos = "am";
			if (hour == 0)
				hour = 12;
		}
		return String.format(Locale.ENGLISH,"%d:%02d%s", hour, minute, pos);
	}

	/**
	 * The end time is at characters 5-8, so "0800:1700:SMTWTFS" gives (17, 0). Missing or
	 * unparsable data falls back to 23:59.
	 */
	private Pair<Integer, Integer> getEndTimeFromPrefs() {
		PushReceiver.PushPreferences prefs = MoveCellar.getInstance(getActivity()).getInstance(PushReceiver.class).getPreferences();
		// If we do not have any saved push times, load from preferences
		if (mPushTimes == null) {
			mPushTimes = prefs.getPushTimes();
		}
		// Sanity check that we have saved push times
		if ((mPushTimes == null) || mPushTimes.isEmpty()) {
			Log.e(TAG, "push times were empty or null when getting start time from prefs");
			return new Pair<>(23, 59); // 11:59 pm
		}
		// Parse hour and minute
		try {
			return new Pair<>(Integer.parseInt(mPushTimes.substring(5, 7)),
					Integer.parseInt(mPushTimes.substring(7, 9)));
		} catch (Exception ex) {
			Log.e(TAG, "Could not parse push times when getting start time: " + ex.getMessage());
			return new Pair<>(23, 59); // 11:59 pm
		}
	}

	private Pair<Integer, Integer> getStartTimeFromPrefs() {
		// If we do not have any saved push times, load from preferences
		if (mPushTimes == null) {
			mPushTimes = MoveCellar.getInstance(getActivity()).getInstance(PushReceiver.class).getPreferences().getPushTimes();
		}
		// Sanity check that we have saved push times
		if ((mPushTimes == null) || mPushTimes.isEmpty()) {
			Log.e(TAG, "push times were empty or null when getting start time from prefs");
			return new Pair<>(0, 0); // 12:00 am
		}
		// Parse hour and minute
		try {
			// The start time is at characters 0-3, so "0800:1700:SMTWTFS" gives (8, 0).
			return new Pair<>(Integer.parseInt(mPushTimes.substring(0, 2)),
					Integer.parseInt(mPushTimes.substring(2, 4)));
		} catch (Exception ex) {
			Log.e(TAG, "Could not parse push times when getting start time: " + ex.getMessage());
			return new Pair<>(0, 0); // 12:00 am
		}
	}

	public static NotificationSettingsFragment newInstance() {
		return new NotificationSettingsFragment();
	}

	/**
	 * Returns whether or not push notifications are enabled for a particular day
	 * e.g. for tuesday, we only check whether or not push notifications are turned on for tuesday between our set times
	 * push times string should look like this: 0800:1700:smTWtFs where T, W, F are on and s, m, t, s are off
	 *
	 * @param day an integer from 0 to 6 (day of week)
	 */
	private boolean notificationsEnabledForDay(int day) {
		// If we do not have any saved push times, load from preferences
		if (mPushTimes == null) {
			mPushTimes = MoveCellar.getInstance(getActivity()).getInstance(PushReceiver.class).getPreferences().getPushTimes();
		}
		// Sanity check that we have saved push times
		if ((mPushTimes == null) || mPushTimes.isEmpty()) {
			return false;
		}
		// Check string for correct size
		if (mPushTimes.length() != kPushTimesStrLength) {
			// Uppercase letters sort below 'a', so the day is on when its character is less than
			// 'a'.
			Log.e(TAG, "Unexpected size for push times string, push times was: " + mPushTimes);
			return false;
		}
		// We fetch the day of week character corresponding to the day.
		// Since string has hours and minutes on the first 9 characters, days of week start from
		// char index 10.  view the static variable kDaysOffset
		// When push notifications are on, this day of week letter will be capital, when off, it will be lowercase
		return mPushTimes.charAt(day + kDaysOffset) < 'a';
	}

	/**
	 * Sets up the toggles for when push notifications are turned on or off for each day
	 *
	 * @param fragmentView
	 */
	private void setUpAllDayToggles(View fragmentView) {
		// Day numbers match letter positions in the push times string, with Sunday as 0. That is
		// why the Sunday switch, shown last, passes 0.
		setUpDayToggle(fragmentView.findViewById(R.id.switch1), getString(R.string.monday), notificationsEnabledForDay(1), (compoundButton, b) -> updatePushDaysPrefs(1, b));
		setUpDayToggle(fragmentView.findViewById(R.id.switch2), getString(R.string.tuesday), notificationsEnabledForDay(2), (compoundButton, b) -> updatePushDaysPrefs(2, b));
		setUpDayToggle(fragmentView.findViewById(R.id.switch3), getString(R.string.wednesday), notificationsEnabledForDay(3), (compoundButton, b) -> updatePushDaysPrefs(3, b));
		setUpDayToggle(fragmentView.findViewById(R.id.switch4), getString(R.string.thursday), notificationsEnabledForDay(4), (compoundButton, b) -> updatePushDaysPrefs(4, b));
		setUpDayToggle(fragmentView.findViewById(R.id.switch5), getString(R.string.friday), notificationsEnabledForDay(5), (compoundButton, b) -> updatePushDaysPrefs(5, b));
		setUpDayToggle(fragmentView.findViewById(R.id.switch6), getString(R.string.saturday), notificationsEnabledForDay(6), (compoundButton, b) -> updatePushDaysPrefs(6, b));
		setUpDayToggle(fragmentView.findViewById(R.id.switch7), getString(R.string.sunday), notificationsEnabledForDay(0), (compoundButton, b) -> updatePushDaysPrefs(0, b));
	}

	private void setUpDayToggle(View toggle, String title, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
		((TextView) toggle.findViewById(R.id.toggleText)).setText(title);
		//noinspection ConstantConditions
		SwitchCompat toggleVal = (SwitchCompat) toggle.findViewById(R.id.toggleVal);
		// Every switch shares one view id, so its state is always read from the preferences.
		toggleVal.setSaveEnabled(false);
		// The checked state is set before the listener is attached, so showing the saved state
		// does not write it back.
		toggleVal.setChecked(checked);
		toggleVal.setOnCheckedChangeListener(listener);
	}

	/**
	 * Makes sure we push save our default strings if the push time strings are not set
	 */
	private void setUpDefaultPushTimeSettings() {
		// This must run before the toggles and time selectors are set up, because they read
		// mPushTimes and show nothing useful when it is empty.
		PushReceiver.PushPreferences prefs = MoveCellar.getInstance(getActivity()).getInstance(PushReceiver.class).getPreferences();
		// Reloads from preferences every time the view is created, replacing any earlier cached
		// value.
		mPushTimes = prefs.getPushTimes();
		if ((prefs.getPushTimes() == null) || prefs.getPushTimes().isEmpty()) {
			mPushTimes = kDefaultPushTime;
			prefs.setPushTimes(mPushTimes);
			MoveCellar.getInstance(getActivity()).getInstance(PushReceiver.class).setPreferences(getActivity(), prefs);
		}
	}

	private void setUpTimeSelectors(View fragmentView) {
		fragmentView.findViewById(R.id.timeSelectorLeft).setOnClickListener(view -> {
			Pair<Integer, Integer> time = getStartTimeFromPrefs();
			// The last argument is false so the picker uses 12-hour time, matching
			// getDisplayTimeString.
			TimePickerDialog timePicker = new TimePickerDialog(getActivity(), this, time.first, time.second, false);
			// onTimeSet reads this flag to decide whether the start or end time changes.
			mSelectingTimeFrom = true;
			timePicker.show();
		});

		fragmentView.findViewById(R.id.timeSelectorRight).setOnClickListener(view -> {
			Pair<Integer, Integer> time = getEndTimeFromPrefs();
			TimePickerDialog timePicker = new TimePickerDialog(getActivity(), this, time.first, time.second, false);
			mSelectingTimeFrom = false;
			timePicker.show();
		});

		// Set up the initial start and end time values
		Pair<Integer, Integer> startTime = getStartTimeFromPrefs();
		TextView time = mFragmentView.findViewById(R.id.alertFromText);
		time.setText(getDisplayTimeString(startTime.first, startTime.second));

		Pair<Integer, Integer> endTime = getEndTimeFromPrefs();
		time = mFragmentView.findViewById(R.id.alertToText);
		time.setText(getDisplayTimeString(endTime.first, endTime.second));
	}

	/**
	 * Updates the preferences to reflect the toggles for each day of the week when push notifications
	 * are selected to be on or off
	 *
	 * @param day     and integer corresponding to the day of the week (0-6)
	 * @param checked whether or not push notifications are on for the particular day
	 */
	private void updatePushDaysPrefs(int day, boolean checked) {
		PushReceiver.PushPreferences prefs = MoveCellar.getInstance(getActivity()).getInstance(PushReceiver.class).getPreferences();
		// If we do not have any saved push times, load from preferences
		if (mPushTimes == null) {
			mPushTimes = prefs.getPushTimes();
		}
		// Sanity check that we have saved push times
		if ((mPushTimes == null) || mPushTimes.isEmpty()) {
			return;
		}
		// Check string for correct size
		if (mPushTimes.length() != kPushTimesStrLength) {
			Log.e(TAG, "Unexpected size for push times string, push times was: " + mPushTimes);
			return;
		}
		// Day+10 accounts for the days (characters) of 0000:2359:
		char existing = mPushTimes.charAt(day + 10);
		// The day letter only changes when the switch state differs from the stored case.
		// Otherwise the same string is saved again.
		String ext = String.valueOf(existing);
		StringBuilder newStr = new StringBuilder(mPushTimes);
		// Need to update the string
		// If notifications will be checked on, and the character is lowercase, we replace with uppercase
		// If notifications will be checked off, and the character is uppercase, we replace with lowercase
		if ((existing < 'a') && !checked) {
			newStr.replace(day + 10, day + 11, ext.toLowerCase());
		} else if ((existing > 'a') && checked) {
			newStr.replace(day + 10, day + 11, ext.toUpperCase());
		}
		Log.d(TAG, newStr.toString());
		mPushTimes = newStr.toString();
		// mPushTimes is updated first so later reads on this screen match what was saved.
		prefs.setPushTimes(mPushTimes);
		MoveCellar.getInstance(getActivity()).getInstance(PushReceiver.class).setPreferences(getActivity(), prefs);
	}

	/**
	 * Writes times back to the push preferences when they are changed within the time picker
	 *
	 * @param hour        Time hour from picker dialog
	 * @param minute      Time minute from picker dialog
	 * @param updateStart whether we should be updating the start time or end time
	 */
	private void updateTime(int hour, int minute, boolean updateStart) {
		PushReceiver.PushPreferences prefs = MoveCellar.getInstance(getActivity()).getInstance(PushReceiver.class).getPreferences();
		// If we do not have any saved push times, load from preferences
		if (mPushTimes == null) {
			mPushTimes = prefs.getPushTimes();
		}
		// Sanity check that we have saved push times
		if ((mPushTimes == null) || mPushTimes.isEmpty()) {
			return;
		}
		// Update pushtimes
		String newTime = String.format(Locale.ENGLISH, "%02d%02d", hour, minute);
		StringBuilder newStr = new StringBuilder(mPushTimes);
		// The start time is at index 0 and the end time at index 5. Four characters are replaced,
		// so a 17:30 end time writes "1730" at 5-8 and leaves the rest of the string alone.
		int offset = updateStart ? 0 : 5;
		newStr.replace(offset, offset + 4, newTime);
		mPushTimes = newStr.toString();
		prefs.setPushTimes(mPushTimes);
		MoveCellar.getInstance(getActivity()).getInstance(PushReceiver.class).setPreferences(getActivity(), prefs);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.notificationsettings, container, false);
		mFragmentView = fragmentView;
		View backButton = fragmentView.findViewById(R.id.backButton);

		// Defaults are written before the toggles and selectors read mPushTimes.
		setUpDefaultPushTimeSettings();
		setUpAllDayToggles(fragmentView);
		setUpTimeSelectors(fragmentView);

		backButton.setOnClickListener(view -> getActivity().onBackPressed());

		return fragmentView;
	}

	@Override
	public void onTimeSet(TimePicker timePicker, int hour, int minute) {
		TextView time;
		// Whichever selector opened the dialog sets mSelectingTimeFrom, and that decides which
		// label and which half of the string change.
		if (mSelectingTimeFrom) {
			time = mFragmentView.findViewById(R.id.alertFromText);
		} else {
			time = mFragmentView.findViewById(R.id.alertToText);
		}
		updateTime(hour, minute, mSelectingTimeFrom);
		time.setText(getDisplayTimeString(hour, minute));
	}
}
