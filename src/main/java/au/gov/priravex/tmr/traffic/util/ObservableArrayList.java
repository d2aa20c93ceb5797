/*
 * Wraps an ArrayList and, after each change made through the overridden methods, runs the subclass
 * hook and then notifies every registered ModifiedListener with this list as the source. Listeners
 * live in a lazily created HashSet guarded by the list's monitor. Notification copies them under
 * the lock and calls them outside it, so a listener may add or remove listeners while it is being
 * called. set and replace call the removal hook directly and notify once, after the addition hook.
 */
package au.gov.priravex.tmr.traffic.util;

import au.com.bravarel.cellar.util.ListWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * An ArrayList-backed list that tells its listeners after every change. Subclasses hook into
 * onItemsAdded, onItemsRemoved and onListModified; the constructors call none of them.
 */
public class ObservableArrayList<T> extends ListWrapper<T> implements Observable {

    /**
     * Null until the first listener is added; being a HashSet, registering the same listener twice
     * keeps one entry. Being transient, it is left out of Java serialization.
     */
    private transient Collection<ModifiedListener> listeners = null;

    public ObservableArrayList() {
        super(new ArrayList<T>());
    }

    public ObservableArrayList(int capacity) {
        super(new ArrayList<T>(capacity));
    }

    public ObservableArrayList(Collection<? extends T> items) {
        super(new ArrayList<T>(items));
    }

    @Override
    public synchronized void addModifiedListener(ModifiedListener listener) {
        if (listener != null) {
            // Null listeners are ignored.
            if (listeners == null) listeners = new HashSet<>(1);
            listeners.add(listener);
        }
    }

    @Override
    public synchronized boolean removeModifiedListener(ModifiedListener listener) {
        // Gives false when nothing was ever registered or the listener was not present.
        return listeners != null && listeners.remove(listener);
    }

    protected void notifyListeners(Observable source) {
        Collection<ModifiedListener> localCopy;
        synchronized (this) {
            // The copy is taken under the lock so that changes to the set during the loop below do
            // not affect this pass.
            localCopy = listeners == null ? null : new ArrayList<>(listeners);
        }
        if (localCopy != null) {
            for (ModifiedListener listener : localCopy) {
                listener.onModified(source);
            }
        }
    }

    /**
     * Both default hooks funnel into onListModified, so a subclass can override just that one.
     */
    protected void onItemsAdded(Collection<? extends T> items) {
        onListModified();
    }

    protected void onItemsRemoved(Collection<? extends T> items) {
        onListModified();
    }

    protected void onListModified() {
    }

    private void added(Collection<? extends T> items) {
        onItemsAdded(items);
        notifyListeners(this);
    }

    private void removed(Collection<? extends T> items) {
        onItemsRemoved(items);
        notifyListeners(this);
    }

    @Override
    public boolean add(T object) {
        boolean result = super.add(object);
        added(Collections.singleton(object));
        return result;
    }

    @Override
    public void add(int index, T object) {
        super.add(index, object);
        added(Collections.singleton(object));
    }

    @Override
    public boolean addAll(Collection<? extends T> collection) {
        boolean result = super.addAll(collection);
        // Listeners are told only when the list changed; adding an empty collection notifies no
        // one.
        if (result) added(collection);
        return result;
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> collection) {
        boolean result = super.addAll(index, collection);
        if (result) added(collection);
        return result;
    }

    @Override
    public T remove(int index) {
        T result = super.remove(index);
        removed(Collections.singleton(result));
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean remove(Object object) {
        boolean result = super.remove(object);
        // Removing an object that is not present notifies no one.
        if (result) removed(Collections.singleton((T) object));
        return result;
    }

    @Override
    public T set(int location, T object) {
        T result = super.set(location, object);
        // The removal hook runs without its own notification, so listeners hear about the swap
        // once, after the addition hook.
        onItemsRemoved(Collections.singleton(result));
        added(Collections.singleton(object));
        return result;
    }

    @Override
    public void clear() {
        // The snapshot is taken before clearing so the removal hook still sees the old elements.
        Collection<T> old = new ArrayList<>(getWrapped());
        super.clear();
        removed(old);
    }

    /**
     * Swaps the whole contents and tells the listeners once.
     */
    public void replace(Collection<? extends T> items) {
        Collection<T> old = new ArrayList<>(getWrapped());
        // Working on the wrapped list directly bypasses this class's overrides, so no per-item
        // hooks or notifications fire during the swap.
        getWrapped().clear();
        getWrapped().addAll(items);
        onItemsRemoved(old);
        added(items);
    }
}
