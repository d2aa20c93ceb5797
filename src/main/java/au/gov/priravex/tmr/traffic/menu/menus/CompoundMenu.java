/*
 * Concatenates several menus into one flat menu. Positions, item types and sizes are resolved by
 * walking the parts in list order and offsetting by the earlier parts. In header mode there are
 * exactly two parts: a SingletonMenu holding the header and a content menu. Each Observable part
 * gets this menu as a listener when constructed, and its events are re-sent to this menu's own
 * listeners with this menu as the source. The parcel holds the header flag, the part count, then
 * each part.
 */
package au.gov.priravex.tmr.traffic.menu.menus;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.util.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * A menu composed from a list of other menus, in order.
 * If this compound menu has a header then it contains exactly two menus,
 * the first being the header and the second being the content.
 */
public class CompoundMenu implements Menu, Observable, Observable.ModifiedListener {

    public static final Parcelable.Creator<CompoundMenu> CREATOR = new SimpleCreator<>(CompoundMenu.class);

    /**
     * Created on the first non-null listener; null means nobody is listening.
     */
    private transient Collection<ModifiedListener> listeners = null;
    /**
     * The parts are copied into a new list, so later changes to the caller's collection do not
     * affect this menu.
     */
    private final List<Menu> menus;
    private final boolean hasHeader;

    public CompoundMenu(MenuItem header) {
        // The cast makes Arrays.asList infer List<Menu>. The collection constructor then sets
        // hasHeader to true, since there are two parts and the first is a SingletonMenu. The
        // content part starts as an empty ListMenu.
        this(Arrays.asList((Menu)new SingletonMenu(header), new ListMenu()));
    }

    public CompoundMenu(Menu... menus) {
        this(Arrays.asList(menus));
    }

    public CompoundMenu(Collection<? extends Menu> menus) {
        this.menus = new ArrayList<>(menus);
        // Subscribes to every observable part so its changes reach onModified.
        for (Menu menu : this.menus) {
            if (menu instanceof Observable) {
                ((Observable)menu).addModifiedListener(this);
            }
        }
        // Decided from the argument's shape, not from which constructor was used. (SingletonMenu,
        // ListMenu) gives true, and any three parts give false.
        hasHeader = menus.size() == 2 && menus.iterator().next() instanceof SingletonMenu;
    }

    public CompoundMenu(Parcel in) {
        // The flag is restored from the parcel rather than recomputed, in the order writeToParcel
        // writes it: flag, count, parts.
        hasHeader = in.readInt() != 0;
        int count = in.readInt();
        menus = new ArrayList<>(count);
        ClassLoader loader = MENU_CLASSES.classLoader;
        // Runs count times; a count of 0 gives an empty list of parts.
        while (count-- > 0) {
            Menu menu = in.readParcelable(loader);
            menus.add(menu);
            if (menu instanceof Observable) {
                ((Observable)menu).addModifiedListener(this);
            }
        }
    }

    @Override
    public void addItem(int index, MenuItem item) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public synchronized void addModifiedListener(ModifiedListener listener) {
        if (listener != null) {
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
        // Subtracts each part's size until the position falls inside a part. For example, with
        // sizes [1, 3], position 2 becomes 1 and returns the second part's item 1. Past the end it
        // returns null.
        for (Menu delegate : menus) {
            int count = delegate.size();
            if (position < count) return delegate.get(position);
            position -= count;
        }
        return null;
    }

    public Menu getContent() {
        // Both header accessors throw unless the menu was built in header mode.
        if (!hasHeader) throw new UnsupportedOperationException("Not constructed with a header");
        return menus.get(1);
    }

    public MenuItem getHeader() {
        if (!hasHeader) throw new UnsupportedOperationException("Not constructed with a header");
        // The header is the single item of the first part.
        return menus.get(0).get(0);
    }

    @Override
    public int getItemType(int position) {
        // Each part's types are offset by the type counts of earlier parts. With parts having 1
        // and 2 types, the second part's type 1 becomes 2. A position past the end gives 0.
        int typeOffset = 0;
        for (Menu menu : menus) {
            int count = menu.size();
            if (position < count) return typeOffset + menu.getItemType(position);
            position -= count;
            typeOffset += menu.getTypeCount();
        }
        return 0;
    }

    /**
     * Finds the part holding the given item: first by id, then by scanning the ListMenu parts. It
     * returns null for a null item and this menu when no part matches.
     */
    public Menu getMenuForItem(MenuItem item) {
        if (item == null) {
            return null;
        }

        // Id 0 skips the id search. For other ids, a part counts only when the item it finds is
        // this same instance.
        if (item.getId() != 0) {
            // Look the item up by its id in each part
            for (Menu menu : menus) {
                if (Menu.Util.find(menu, item.getId()) == item) return menu;
            }
        }

        for (Menu menu : menus) {
            // Only ListMenu parts are scanned here. indexOf is tried first, then an identity scan
            // over the same part.
            if (menu instanceof ListMenu) {
                // Check for a matching menu item first
                if (((ListMenu) menu).indexOf(item) >= 0) {
                    return menu;
                } else {
                    // Check for identical items
                    for (MenuItem thisItem : menu) {
                        if (thisItem == item) return menu;
                    }
                }
            }
        }
        // The fallback is this compound menu, not null.
        return this;
    }

    public List<Menu> getMenus() {
        // The list is read-only, but the parts in it can still change.
        return Collections.unmodifiableList(menus);
    }

    @Override
    public int getTypeCount() {
        int result = 0;
        for (Menu delegate : menus) {
            result += delegate.getTypeCount();
        }
        return result;
    }

    public boolean hasHeader() { return hasHeader; }

    @Override
    public Iterator<MenuItem> iterator() {
        // Iterates every part in order, skipping empty ones.
        return new ConcatIterator<>(menus);
    }

    @Override
    public boolean onModified(Observable source) {
        boolean changed = false;
        // Only a source that is one of the parts is replaced; any other source is passed on
        // unchanged.
        if (menus.contains(source)) source = this;
        // Dispatch runs over a copy so listeners may change the set during callbacks. The result
        // is true if any listener returned true.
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
    public int size() {
        int result = 0;
        for (Menu delegate : menus) {
            result += delegate.size();
        }
        return result;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Order: header flag, part count, then each part; the Parcel constructor reads them back
        // in the same order.
        out.writeInt(hasHeader ? 1 : 0);
        out.writeInt(menus.size());
        for (Menu menu : menus) {
            out.writeParcelable(menu, flags);
        }
    }

    /**
     * Simple iterator to loop over the contents of more than one iterable in sequence.
     */
    private static class ConcatIterator<T> implements Iterator<T> {

        /**
         * master yields one iterator per part. current is either a non-empty iterator or null.
         */
        private final Iterator<Iterator<T>> master;
        private Iterator<T> current;

        public ConcatIterator(Collection<? extends Iterable<T>> source) {
            // All part iterators are created up front, when the ConcatIterator is constructed.
            List<Iterator<T>> children = new ArrayList<>(source.size());
            for (Iterable<T> iterable : source) {
                children.add(iterable.iterator());
            }
            master = children.iterator();
        }

        private boolean ensureCurrent() {
            // Advances past empty parts. With part sizes [0, 2], the first is dropped and current
            // becomes the second.
            while (current == null) {
                if (master.hasNext()) {
                    current = master.next();
                    if (!current.hasNext()) current = null; // never hold on to an empty iterator
                } else {
                    break;
                }
            }
            return current != null;
        }

        @Override
        public boolean hasNext() {
            return ensureCurrent() && current.hasNext();
        }

        @Override
        public T next() {
            // When exhausted, this returns null rather than throwing NoSuchElementException.
            T result = null;
            if (ensureCurrent()) {
                result = current.next();
                // Clearing an exhausted iterator makes the next call move on to the following
                // part.
                if (!current.hasNext()) current = null;
            }
            return result;
        }

        @Override
        public void remove() {
            // Removal is not supported through the combined view.
            throw new UnsupportedOperationException();
        }
    }
}
