/*
 * Defines the contract every menu follows: an indexed, parcelable, iterable sequence of menu items
 * with view types for display. Util searches a menu for an item by id, and Wrapper lets any menu
 * travel as a parcelable field.
 */
package au.gov.priravex.tmr.traffic.menu.menus;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.util.ClassLoaderHack;

public interface Menu extends Parcelable, Iterable<MenuItem>
{
	@SuppressWarnings("unchecked")
	public static final ClassLoaderHack<Menu> MENU_CLASSES = new ClassLoaderHack<>(Menu.class, BackMenu.class, CompoundMenu.class, ListMenu.class, LoadingMenu.class, SingletonMenu.class);

	public abstract void addItem(int position, MenuItem item);

	public abstract boolean deleteItem(Object data);

	public abstract MenuItem get(int index);

	public abstract int getItemType(int position);

	public abstract int getTypeCount();

	public abstract void setItem(int position, MenuItem item);

	public abstract int size();

	public static final class Util
	{
		private Util()
		{
			// Disable construction.
		}

		/**
		 * Linear search that returns the first item with the id, or null when none matches.
		 */
		public static MenuItem find(Menu menu, int itemId)
		{
			for (MenuItem item : menu)
			{
				if (item.getId() == itemId)
				{
					return item;
				}
			}

			return null;
		}

		/**
		 * Needs both the id and the class to match, so an item with the right id but another class
		 * is skipped and the search continues.
		 */
		public static <T> T find(Menu menu, int itemId, Class<T> viewClass)
		{
			for (MenuItem item : menu)
			{
				if (item.getId() == itemId && viewClass.isAssignableFrom(item.getClass()))
				{
					return viewClass.cast(item);
				}
			}

			return null;
		}
	}

	public static final class Wrapper implements Parcelable
	{
		public static final Parcelable.Creator<Wrapper> CREATOR = new SimpleCreator<>(Wrapper.class);

		public final Menu wrapped;

		public Wrapper(Menu wrapped)
		{
			this.wrapped = wrapped;
		}

		public Wrapper(Parcel in)
		{
			// Uses the menu class loader so any listed menu implementation can be rebuilt.
			wrapped = in.readParcelable(Menu.MENU_CLASSES.classLoader);
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			out.writeParcelable(wrapped, flags);
		}

		public static Menu unwrap(Wrapper wrapper)
		{
			// Returns null for a null wrapper, so callers can unwrap an optional extra directly.
			return wrapper == null ? null : wrapper.wrapped;
		}
	}
}
