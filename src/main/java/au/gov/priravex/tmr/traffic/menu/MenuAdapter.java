package au.gov.priravex.tmr.traffic.menu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.menu.items.ClickableMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.menu.menus.Menu;
import au.gov.priravex.tmr.traffic.util.Observable;

import java.lang.ref.WeakReference;

/**
 * Shows a Menu in a ListView, one row per item, each row built by its item.
 */
public class MenuAdapter extends BaseAdapter implements Observable.ModifiedListener
{
	public interface Callbacks extends View.OnClickListener
	{
		/** Called after an item has built its row */
		void onItemViewCreated(MenuItem item, View view);
	}

	private final Callbacks callbacks;
	private final Menu menu;
	private final boolean showDividers;

	public MenuAdapter(Callbacks callbacks, Menu menu, boolean showDividers)
	{
		this.callbacks = callbacks;
		this.menu = menu;
		this.showDividers = showDividers;
	}

	@Override public int getCount() { return menu.size(); }

	/**
	 * The row showing the item with this id, or null when it is not on screen.
	 */
	public View getExistingView(ListView listView, int itemId)
	{
		final int first = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
		for (int i = 0; i < listView.getChildCount(); i++)
		{
			final int position = first + i;
			if (position >= 0 && position < getCount() && getItem(position).getId() == itemId) return listView.getChildAt(i);
		}
		return null;
	}

	@Override public MenuItem getItem(int position) { return menu.get(position); }

	@Override public long getItemId(int position) { return getItem(position).getId(); }

	@Override public int getItemViewType(int position) { return menu.getItemType(position); }

	public Menu getMenu() { return menu; }

	/**
	 * Each clickable child of a ClickableMenuItem carries the item, weakly, under the tag that
	 * MenuFragment.onClick reads.
	 */
	@Override public View getView(int position, View convertView, ViewGroup parent)
	{
		// Dividers belong to the list, so without them the list draws none.
		if (!showDividers && parent instanceof ListView && ((ListView)parent).getDividerHeight() != 0) ((ListView)parent).setDividerHeight(0);

		final MenuItem item = getItem(position);
		final View view = item.createView(convertView, parent);
		if (item instanceof ClickableMenuItem)
		{
			final int[] clickable = ((ClickableMenuItem)item).getClickable();
			if (clickable != null) for (int id : clickable)
			{
				final View v = view.findViewById(id);
				if (v == null) continue;
				v.setTag(R.id.menu_item_click_tag, new WeakReference<>(item));
				v.setOnClickListener(callbacks);
			}
		}
		callbacks.onItemViewCreated(item, view);
		return view;
	}

	@Override public int getViewTypeCount() { return Math.max(1, menu.getTypeCount()); }

	@Override public boolean isEnabled(int position) { return getItem(position).isSelectable(); }

	@Override public boolean areAllItemsEnabled() { return false; }

	/**
	 * Only a change to the menu itself changes the rows; an item's own change, such as typing into
	 * it, is left to its row.
	 */
	@Override public boolean onModified(Observable source)
	{
		if (source != menu) return false;
		notifyDataSetChanged();
		return true;
	}
}
