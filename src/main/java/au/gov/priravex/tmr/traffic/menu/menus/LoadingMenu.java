/*
 * Provides a list menu holding a single loading title item, for display while content is fetched.
 * The no-argument form declares two view types; the other form takes the type count. Parcel
 * reading is inherited unchanged.
 */
package au.gov.priravex.tmr.traffic.menu.menus;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.menu.items.TitleMenuItem;

public class LoadingMenu extends ListMenu
{
	public static final Parcelable.Creator<LoadingMenu> CREATOR = new SimpleCreator<>(LoadingMenu.class);

	public LoadingMenu(Parcel in)
	{
		super(in);
	}

	public LoadingMenu()
	{
		super(2, new MenuItem[]{new TitleMenuItem(R.id.loading_menu_title, R.string.loading_menu_title)});
	}

	public LoadingMenu(int typeCount)
	{
		super(typeCount, new MenuItem[]{new TitleMenuItem(R.id.loading_menu_title, R.string.loading_menu_title)});
	}
}
