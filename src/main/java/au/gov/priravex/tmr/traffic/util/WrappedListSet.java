/*
 * Enforces uniqueness on top of ListWrapper by checking contains before each insertion, which is a
 * linear scan on an ArrayList backing. Only the add and addAll overrides apply the check.
 */
package au.gov.priravex.tmr.traffic.util;

import au.com.bravarel.cellar.util.ListWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A ListSet over a backing list; elements already present are skipped on add.
 */
public class WrappedListSet<T> extends ListWrapper<T> implements ListSet<T> {

    public WrappedListSet() {
        this(new ArrayList<T>());
    }

    public WrappedListSet(List<T> backing) {
        super(backing);
    }

    @Override
    public boolean add(T object) {
        // A duplicate makes contains true, so false is returned without touching the list.
        return !contains(object) && super.add(object);
    }

    @Override
    public void add(int index, T object) {
        // A duplicate is dropped without signal and indices stay unchanged.
        if (!contains(object)) super.add(index, object);
    }

    @Override
    public boolean addAll(Collection<? extends T> collection) {
        boolean changed = false;
        // Each element goes through add, so duplicates inside the collection are dropped too:
        // adding [a, b, a] to an empty set adds a and b.
        for (T object : collection) {
            if (add(object)) changed = true;
        }
        return changed;
    }
}
