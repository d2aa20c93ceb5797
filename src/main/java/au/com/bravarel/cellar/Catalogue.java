/*
 * Turns generic key-value maps into typed Bottle objects. The constructor registers three Bottle
 * subclasses under their simple class names; taste reads the map's type with Bottle.getType, hands
 * the map to the Taster registered for that key, and falls back to a plain Bottle when none is
 * registered or it returns null. Keys of registered File subclasses are also kept in fileTypes for
 * isFileType.
 */
package au.com.bravarel.cellar;

import android.util.Log;

import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.types.EnvironmentConfiguration;
import au.com.bravarel.cellar.types.File;
import au.com.bravarel.cellar.types.Image;
import au.com.bravarel.cellar.util.CL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Catalogue {

	private Map<String, Taster<?>> types;

	private Set<String> fileTypes;

	public Catalogue() {
		types =
				new HashMap<>();
		fileTypes =
				new HashSet<>();
		register(EnvironmentConfiguration.class);
		register(File.class);
		register(Image.class);
	}

	public boolean isFileType(String type) {
		return fileTypes.contains(type);
	}

	/**
	 * A null map yields null, while any non-null map yields a Bottle.
	 */
	public Bottle taste(Map<Object, Object> map) {
		if (map == null)
			return null;
		String type =
				Bottle.getType(map);
		Bottle b =
				null;
		if (types.containsKey(type)) {
			b =
					types.get(type).taste(map);
		}
		// fall back to a plain Bottle when no registered type matches
		return (b == null) ? new Bottle(map) : b;
	}

	/**
	 * Returns null both when the map is null and when the resulting Bottle is not a clazz.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Bottle> T taste(Class<T> clazz, Map<Object, Object> map) {
		Bottle b =
				taste(map);
		if (!clazz.isInstance(b))
			return null;
		return (T) b;
	}

	/**
	 * A null collection gives an empty list; a null element gives a null entry, keeping result
	 * positions aligned with the input.
	 */
	public List<Bottle> tasteAll(Collection<? extends Map<Object, Object>> maps) {
		List<Bottle> result =
				(maps == null) ? new ArrayList<>()
						: new ArrayList<>(maps.size());
		if (maps == null)
			return result;
		for (Map<Object, Object> map : maps) {
			result.add(taste(map));
		}
		return result;
	}

	/**
	 * Unlike the untyped form, entries that are null or not a clazz are dropped, so the result can
	 * be shorter than the input.
	 */
	public <T extends Bottle> List<T> tasteAll(Class<T> clazz, Collection<? extends Map<Object, Object>> maps) {
		List<T> result =
				(maps == null) ? new ArrayList<>()
						: new ArrayList<>(maps.size());
		if (maps == null)
			return result;
		for (Map<Object, Object> map : maps) {
			Bottle b =
					taste(map);
			if (clazz.isInstance(b)) {
				result.add(clazz.cast(b));
			}
		}
		return result;
	}

	public <T extends Bottle> boolean register(Class<T> clazz) {
		return register(clazz.getSimpleName(), clazz);
	}

	/**
	 * The Taster is built before put, so when its constructor throws IllegalArgumentException
	 * nothing is stored and false is returned; a repeated key replaces the earlier Taster.
	 */
	public <T extends Bottle> boolean register(String key, Class<T> clazz) {
		try {
			types.put(key, new Taster<>(key, clazz));
			if (File.class.isAssignableFrom(clazz)) {
				fileTypes.add(key);
			}
			return true;
		} catch (IllegalArgumentException e) {
			CL.log(Log.ERROR, "Could not add class: " + clazz.getSimpleName());
			return false;
		}
	}

}
