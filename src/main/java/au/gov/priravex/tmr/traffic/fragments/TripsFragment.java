/*
 * Root trips menu that starts a trip in one of two transport modes. Driving needs confirmation in
 * an alert dialog, while transit starts at once. Each start records an analytics screen and asks
 * the callbacks to turn drive mode on with the chosen mode. Text-to-speech availability is checked
 * when the fragment attaches.
 */
package au.gov.priravex.tmr.traffic.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.Analytics;
import au.gov.priravex.tmr.traffic.data.TTSHelper;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.menu.items.TitleMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.TwoLineMenuItem;
import au.gov.priravex.tmr.traffic.menu.menus.ListMenu;
import au.gov.priravex.tmr.traffic.menu.menus.Menu;
import au.gov.priravex.tmr.traffic.model.TransportMode;

public class TripsFragment extends MenuFragment
{

	private void startDriving(Context context)
	{
		MoveCellar.getInstance(context, Analytics.class).recordScreen("MoveStartDriving");
		getCallbacks().setDriveMode(true, TransportMode.Driving);
	}

	@Override
	protected Menu createMenu(Context context)
	{
		return new ListMenu(new MenuItem[]{
				new TitleMenuItem(R.id.menu_trip_toolbar_title, R.string.title_trips),
				new TwoLineMenuItem(R.id.menu_start_drive,
						R.drawable.ic_menu_start_drive, R.string.menu_item_trip_driving, R.string.menu_item_trip_driving_remind),
				new TwoLineMenuItem(R.id.menu_start_public,
						R.drawable.ic_menu_transit, R.string.menu_item_trip_transit, R.string.menu_item_trip_transit_remind)});
	}

	@Override
	public boolean isRootMenu()
	{
		return true;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Checks speech availability on attach, before the user can start a trip.
		MoveCellar.getInstance(context, TTSHelper.class).checkAvailability(context);
	}

	@Override
	public void onMenuItemSelected(Context context, View view, Menu menu, MenuItem item)
	{
		switch (item.getId())
		{
			case R.id.menu_start_drive:
				// Cancel or dismissing the dialog leaves drive mode unchanged; only OK calls
				// startDriving.
				new AlertDialog.Builder(context).setMessage(R.string.dialog_drive).setCancelable(true)
						.setPositiveButton(android.R.string.ok, (di, i) ->
						{
							if (i == DialogInterface.BUTTON_POSITIVE)
							{
								startDriving(context);
							}
						}).setNegativeButton(android.R.string.cancel, null)
						.show();
				break;
			case R.id.menu_start_public:
				MoveCellar.getInstance(context, Analytics.class).recordScreen("MoveStartTransit");
				// Transit enables drive mode without a confirmation step.
				getCallbacks().setDriveMode(true, TransportMode.Transit);
				break;
			default:
				super.onMenuItemSelected(context, view, menu, item);
				break;
		}
	}

}
