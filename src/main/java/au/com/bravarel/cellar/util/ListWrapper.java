/*
 * Implements List by passing every call to the list returned by getWrapped, so a subclass can add
 * behaviour around a list. equals, hashCode and toString are also routed through it. Only
 * ensureCapacity and trimToSize read the field directly.
 */
package au.com.bravarel.cellar.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

public class ListWrapper<T> implements List<T> {
	private final List<T> wrapped;

	public ListWrapper(List<T> wrapped) {
		// A null list becomes the immutable empty list, so reads succeed and any change throws
		// UnsupportedOperationException.
		this.wrapped = wrapped == null ? Collections.<T>emptyList() : wrapped;
	}

	@Override
	public void add(int index, T object) {
		getWrapped().add(index, object);
	}

	@Override
	public boolean addAll(int index, Collection<? extends T> collection) {
		return getWrapped().addAll(index, collection);
	}

	@Override
	public ListIterator<T> listIterator() {
		return getWrapped().listIterator();
	}

	@Override
	public T remove(int index) {
		return getWrapped().remove(index);
	}

	@Override
	public <T1> T1[] toArray(T1[] array) {
		return getWrapped().toArray(array);
	}

	@Override
	public boolean add(T object) {
		return getWrapped().add(object);
	}

	@Override
	public boolean addAll(Collection<? extends T> collection) {
		return getWrapped().addAll(collection);
	}

	@Override
	public ListIterator<T> listIterator(int location) {
		return getWrapped().listIterator(location);
	}

	@Override
	public boolean remove(Object object) {
		return getWrapped().remove(object);
	}

	@Override
	public Object[] toArray() {
		return getWrapped().toArray();
	}

	/**
	 * Leaves the field null, so delegating calls fail with a NullPointerException unless
	 * getWrapped is overridden to supply a list.
	 */
	protected ListWrapper() {
		wrapped = null;
	}

	@Override
	public void clear() {
		getWrapped().clear();
	}

	@Override
	public boolean contains(Object object) {
		return getWrapped().contains(object);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		return getWrapped().containsAll(collection);
	}

	public void ensureCapacity(int minimumCapacity) {
		// Does nothing unless the wrapped list is an ArrayList.
		if (wrapped instanceof ArrayList) {
			((ArrayList<T>) wrapped).ensureCapacity(minimumCapacity);
		}
	}

	@Override
	public boolean equals(Object object) {
		// Unwraps another wrapper, so two wrappers of equal lists are equal, and a wrapper also
		// equals a plain list with the same elements.
		if (object instanceof ListWrapper) {
			return getWrapped().equals(((ListWrapper<?>) object).getWrapped());
		}
		return getWrapped().equals(object);
	}

	@Override
	public T get(int location) {
		return getWrapped().get(location);
	}

	protected List<T> getWrapped() {
		return wrapped;
	}

	@Override
	public int hashCode() {
		return getWrapped().hashCode();
	}

	@Override
	public int indexOf(Object object) {
		return getWrapped().indexOf(object);
	}

	@Override
	public boolean isEmpty() {
		return getWrapped().isEmpty();
	}

	@Override
	public Iterator<T> iterator() {
		return getWrapped().iterator();
	}

	@Override
	public int lastIndexOf(Object object) {
		return getWrapped().lastIndexOf(object);
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		return getWrapped().removeAll(collection);
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		return getWrapped().retainAll(collection);
	}

	@Override
	public T set(int location, T object) {
		return getWrapped().set(location, object);
	}

	@Override
	public int size() {
		return getWrapped().size();
	}

	@Override
	public List<T> subList(int start, int end) {
		// The view comes straight from the wrapped list, so changes made through it skip any
		// overridden methods of this wrapper.
		return getWrapped().subList(start, end);
	}

	@Override
	public String toString() {
		// Uses the runtime class name, so wrapping [a, b] prints "ListWrapper([a, b])".
		return String.format(Locale.ENGLISH, "%s(%s)", getClass().getSimpleName(), getWrapped().toString());
	}

	public void trimToSize() {
		if (wrapped instanceof ArrayList) {
			((ArrayList<T>) wrapped).trimToSize();
		}
	}
}
