/*
 * Implements a menu as an observable list of items that shows a single fallback item while empty
 * and gives each item class its own view type. Items that are themselves observable get this menu
 * as a listener, so their changes are passed on to the menu's own listeners. Item class names
 * recorded on each list change feed getItemType and getTypeCount. The list, the declared type
 * count and the fallback round-trip through a parcel.
 */
package au.gov.priravex.tmr.traffic.menu.menus;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.util.ListSet;
import au.gov.priravex.tmr.traffic.util.Observable;
import au.gov.priravex.tmr.traffic.util.ObservableArrayList;
import au.gov.priravex.tmr.traffic.util.WrappedListSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ListMenu extends ObservableArrayList<MenuItem> implements Menu, Observable.ModifiedListener
{
	public static final Parcelable.Creator<ListMenu> CREATOR = new SimpleCreator<>(ListMenu.class);

	private transient int reportedCount;
	/**
	 * Simple class names of items and the fallback; an item's view type is the index of its class
	 * name here.
	 */
	private final ListSet<String> itemTypes = new WrappedListSet<>();
	/**
	 * Declared number of view types; below 1 means count the recorded class names instead.
	 */
	private final int typeCount;

	private MenuItem fallback;

	public ListMenu(int typeCount, List<MenuItem> items)
	{
		super(items);
		this.typeCount = typeCount;
		// Registers this menu as listener on the initial items that are observable.
		onItemsAdded(this);
	}

	public ListMenu(MenuItem ... items)
	{
		// Passing -1 makes getTypeCount derive the count from the item classes seen.
		this(-1, items);
	}

	/**
	 * Reads the item count, the items, typeCount and the fallback in the order writeToParcel
	 * writes them.
	 */
	public ListMenu(Parcel in)
	{
		int count = in.readInt();
		ensureCapacity(count);
		ClassLoader loader = MenuItem.ITEM_CLASSES.classLoader;
		for (int i = 0; i < count; i++)
		{
			add(in.<MenuItem> readParcelable(loader));
		}
		typeCount = in.readInt();
		fallback = in.readParcelable(loader);
		if (fallback != null)
		{
			itemTypes.add(fallback.getClass().getSimpleName());
		}
	}

	public ListMenu(int typeCount, MenuItem ... items)
	{
		this(typeCount, new ArrayList<>(Arrays.asList(items)));
	}

	@Override
	public void addItem(int position, MenuItem item)
	{
		add(position, item);
	}

	@Override
	public boolean deleteItem(Object data)
	{
		return remove(data);
	}

	@Override
	public MenuItem get(int index)
	{
		// While the real list is empty, every index yields the fallback, matching size() returning
		// 1.
		if (super.size() == 0 && fallback != null)
		{
			return fallback;
		}

		return super.get(index);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public int getItemType(int position)
	{
		return itemTypes.indexOf(get(position).getClass().getSimpleName());
	}

	@Override
	public int getTypeCount()
	{
		// With typeCount -1, two recorded class names and a fallback set, this yields 2 and then
		// returns 3; with typeCount 2 and no fallback it returns 2.
		int count = typeCount;
		if (count < 1)
		{
			count = Math.max(1, itemTypes.size());
		}

		return fallback == null ? count : count + 1;
	}

	@Override
	protected void onItemsAdded(Collection<? extends MenuItem> items)
	{
		super.onItemsAdded(items);

		for (MenuItem item : items)
		{
			if (item instanceof Observable)
			{
				((Observable)item).addModifiedListener(this);
			}
		}
	}

	@Override
	protected void onItemsRemoved(Collection<? extends MenuItem> items)
	{
		super.onItemsRemoved(items);

		for (Object item : items)
		{
			if (item instanceof Observable)
			{
				((Observable)item).removeModifiedListener(this);
			}
		}
	}

	@Override
	protected void onListModified()
	{
		super.onListModified();

		// Records the class name of every current item after each change so getItemType can look
		// it up.
		for (MenuItem item : this)
		{
			itemTypes.add(item.getClass().getSimpleName());
		}
	}

	@Override
	public boolean onModified(Observable observable)
	{
		// Forwards an item's change to this menu's listeners, passing the item that changed.
		notifyListeners(observable);
		return true;
	}

	public ListMenu setFallback(MenuItem fallback)
	{
		this.fallback = fallback;
		// The fallback must not be null, since its class name is read here.
		itemTypes.add(fallback.getClass().getSimpleName());
		return this;
	}

	@Override
	public void setItem(int position, MenuItem item)
	{
		set(position, item);
	}

	@Override
	public int size()
	{
		if (super.size() == 0 && fallback != null)
		{
			return 1;
		}

		return super.size();
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// Writes the real item count, not size(), so a fallback is stored once, in its own slot.
		out.writeInt(super.size());
		for (MenuItem item : this)
		{
			out.writeParcelable(item, flags);
		}
		out.writeInt(typeCount);
		out.writeParcelable(fallback, flags);
	}

	/**
	 * Unwraps one BackMenu, then descends compound menus: into the content when there is a header,
	 * otherwise into the first ListMenu among the content menus. Returns null if no ListMenu is
	 * reached.
	 */
	public static ListMenu getListMenu(Menu menu)
	{
		if (menu instanceof BackMenu)
		{
			menu = ((BackMenu)menu).wrapped;
		}

		while (menu instanceof CompoundMenu)
		{
			CompoundMenu subMenu = (CompoundMenu)menu;
			if (subMenu.hasHeader())
			{
				menu = subMenu.getContent();
			}
			else
			{
				// Try to find a list menu in the content menus:
				for (Menu sub : subMenu.getMenus())
				{
					if (sub instanceof ListMenu)
					{
						menu = sub;
						break;
					}
				}

				// The menu is still the compound menu only when no ListMenu was found, so stop
				// descending.
				if (menu == subMenu)
				{
					// No list menu among the content menus.
					break;
				}
			}
		}

		if (menu instanceof ListMenu)
		{
			return (ListMenu)menu;
		}

		return null;
	}
}
