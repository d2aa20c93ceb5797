/*
 * Implements a fixed menu of exactly one item: the index is ignored, the size and type count are
 * always 1, and adding, deleting or setting items throws UnsupportedOperationException. Listener
 * registration goes straight to the item when it is observable, so listeners hear the item's own
 * changes. Only the item is written to the parcel.
 */
package au.gov.priravex.tmr.traffic.menu.menus;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.util.Observable;

import java.util.Collections;
import java.util.Iterator;

public class SingletonMenu implements Observable, Menu
{
	public static final Parcelable.Creator<SingletonMenu> CREATOR = new SimpleCreator<>(SingletonMenu.class);

	private final MenuItem item;

	public SingletonMenu(MenuItem item)
	{
		this.item = item;
	}

	public SingletonMenu(Parcel in)
	{
		item = in.readParcelable(MenuItem.ITEM_CLASSES.classLoader);
	}

	@Override
	public void addItem(int position, MenuItem item)
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void addModifiedListener(ModifiedListener listener)
	{
		// Does nothing when the item is not observable, so such a menu never reports changes.
		if (item instanceof Observable)
		{
			((Observable)item).addModifiedListener(listener);
		}
	}

	@Override
	public boolean deleteItem(Object data)
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public MenuItem get(int index)
	{
		// Any index, including out-of-range ones, returns the single item.
		return item;
	}

	@Override
	public int getItemType(int position)
	{
		return 0;
	}

	@Override
	public int getTypeCount()
	{
		return 1;
	}

	@Override
	public Iterator<MenuItem> iterator()
	{
		return Collections.singleton(item).iterator();
	}

	@Override
	public boolean removeModifiedListener(ModifiedListener listener)
	{
		if (item instanceof Observable)
		{
			// Reports whether the item actually removed the listener; a non-observable item gives
			// false.
			return ((Observable)item).removeModifiedListener(listener);
		}
			
		return false;
	}

	@Override
	public void setItem(int position, MenuItem item)
	{
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public int size()
	{
		return 1;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeParcelable(item, flags);
	}
}
