/*
 * Wraps another menu and presents a fixed back item at position 0, shifting every wrapped position
 * up by one in get, getItemType, size and the iterator. Item type 0 is reserved for the back row.
 * Wrapped types move up by one, so getTypeCount is one larger than the wrapped menu's.
 * Modification events from the wrapped menu are relayed to this menu's listeners with this menu
 * named as the source. Adding, setting and deleting items throw. Only the wrapped menu is
 * parcelled; the back item is rebuilt on unparcelling.
 */
package au.gov.priravex.tmr.traffic.menu.menus;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.menu.items.ViewMenuItem;
import au.gov.priravex.tmr.traffic.util.Observable;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * This menu prepends a 'back' item to the beginning of its wrapped menu.
 */
public final class BackMenu implements Menu, Observable, Observable.ModifiedListener {

    public static final Parcelable.Creator<BackMenu> CREATOR = new SimpleCreator<>(BackMenu.class);

    public final Menu wrapped;
    /**
     * Created on the first non-null listener; null means nobody is listening.
     */
    private transient Collection<ModifiedListener> listeners = null;
    private final BackMenuItem back;

    public BackMenu(Parcel parcel) {
        // Reads the wrapped menu with the MENU_CLASSES class loader, then reuses the main
        // constructor so a fresh back item is created.
        this(parcel.<Menu>readParcelable(MENU_CLASSES.classLoader));
    }

    public BackMenu(Menu wrapped) {
        this.wrapped = wrapped;
        this.back = new BackMenuItem();
    }

    @Override
    public void addItem(int index, MenuItem item) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public synchronized void addModifiedListener(ModifiedListener listener) {
        // This menu subscribes to the wrapped menu on every call, even for a null listener, and
        // not before. Whether repeated calls register it twice depends on the wrapped menu's own
        // listener store.
        if (wrapped instanceof Observable) ((Observable) wrapped).addModifiedListener(this);
        if (listener != null) {
            // A HashSet, so adding the same listener twice keeps one entry.
            if (listeners == null) listeners = new HashSet<>(1);
            listeners.add(listener);
        }
    }

    @Override
    public boolean deleteItem(Object filter) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public MenuItem get(int position) {
        // For example, position 3 maps to wrapped.get(2).
        return position == 0 ? back : wrapped.get(position -1);
    }

    @Override
    public int getItemType(int position) {
        // Wrapped types 0..n-1 map to 1..n, which keeps them distinct from the back row and within
        // getTypeCount of n+1.
        return position == 0 ? 0 : wrapped.getItemType(position - 1) + 1;
    }

    @Override
    public int getTypeCount() { return wrapped.getTypeCount() + 1; }

    @Override
    public Iterator<MenuItem> iterator() {
        return new ItemIterator();
    }

    @Override
    public synchronized boolean onModified(Observable source) {
        boolean changed = false;
        // Listeners see this menu, not the wrapped one, as the changed source.
        if (source == wrapped) source = this;
        // Dispatch runs over a copy, so a listener that adds or removes listeners during the
        // callback causes no ConcurrentModificationException. The result is true if any listener
        // returned true.
        Collection<ModifiedListener> localCopy = listeners == null ? null : new HashSet<>(listeners);
        if (localCopy != null) {
            for (ModifiedListener listener : localCopy) {
                if (listener.onModified(source)) changed = true;
            }
        }
        return changed;
    }

    @Override
    public synchronized boolean removeModifiedListener(ModifiedListener listener) {
        return listeners != null && listeners.remove(listener);
    }

    @Override
    public void setItem(int index, MenuItem item) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public int size() { return wrapped.size() + 1; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The back item is not written.
        out.writeParcelable(wrapped, flags);
    }

    /**
     * The back row: a ViewMenuItem from the back layout whose item id is also its only clickable
     * id.
     */
    public static class BackMenuItem extends ViewMenuItem {

        /**
         * The annotation is there because this field hides ViewMenuItem.CREATOR, and this class
         * needs its own field so unparcelling creates BackMenuItem objects.
         */
        @SuppressWarnings("hiding")
        public static final Parcelable.Creator<BackMenuItem> CREATOR = new SimpleCreator<>(BackMenuItem.class);

        public BackMenuItem() {
            super(R.id.menu_back_check, R.layout.menu_item_back, R.id.menu_back_check);
        }

        public BackMenuItem(Parcel in) {
            super(in);
        }

    }

    /**
     * index counts how many items next has returned, with the back item counted as the first.
     */
    private class ItemIterator implements Iterator<MenuItem> {

        private Iterator<MenuItem> child;
        int index = 0;

        ItemIterator() { child = wrapped.iterator(); }

        @Override
        public MenuItem next() {
            // The first call returns the back item without touching the wrapped iterator.
            MenuItem next = index == 0 ? back : child.next();
            index++;
            return next;
        }

        @Override
        public boolean hasNext() {
            // Index 0 is always true because the back item is always present.
            return index == 0 || child.hasNext();
        }

        @Override
        public void remove() {
            // Index 0 or 1 means nothing yet or only the back item was returned. Here child.remove
            // would have no wrapped element to remove.
            if (index < 2) throw new IllegalStateException("Cannot remove back item");
            child.remove();
        }
    }
}
