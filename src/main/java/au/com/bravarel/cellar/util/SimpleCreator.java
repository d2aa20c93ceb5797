package au.com.bravarel.cellar.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;

/**
 * A {@link Parcelable.Creator} for any class with a public constructor taking a {@link Parcel}.
 */
public class SimpleCreator<T> implements Parcelable.Creator<T> {
	private final Class<T> klazz;

	public SimpleCreator(Class<T> klazz) {
		this.klazz = klazz;
	}

	@Override
	public T createFromParcel(Parcel in) {
		try {
			return klazz.getConstructor(Parcel.class).newInstance(in);
		} catch (Exception e) {
			throw new RuntimeException("Unable to create " + klazz.getName() + " from parcel", e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public T[] newArray(int size) {
		return (T[]) Array.newInstance(klazz, size);
	}
}
