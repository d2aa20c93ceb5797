/*
 * Keeps the ids of favourite car parks in one shared instance that loads them from app preferences
 * and writes them back after each add or remove. init must run before getInstance returns anything
 * other than null.
 */
package au.gov.priravex.tmr.traffic.model;

import android.content.Context;
import android.content.SharedPreferences;

import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.model.cellar.CarPark;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Favourites
	{
	static Favourites sInstance;
	HashSet<String> mCarParks;
	Context mContext;

	static String CARPARKS = "carparks";

	protected Favourites(Context context)
	{
		mContext = context;
		Set<String> carParks = MoveCellar.getInstance(context).getPreferences().getStringSet(CARPARKS, null);
		// Copies the stored set so later edits never change the set instance returned by the
		// preferences.
		mCarParks = (carParks == null) ? new HashSet<>() : new HashSet<>(carParks);
	}

	public static Favourites getInstance()
	{
		return sInstance;
	}

	public static void init(Context context)
	{
		sInstance = new Favourites(context);
	}

	public void add(CarPark carPark)
	{
		mCarParks.add(carPark.getId());
		save();
	}

	public boolean contains(CarPark carPark)
	{
		return mCarParks.contains(carPark.getId());
	}

	/**
	 * Removes non-favourites from the given list in place through its iterator, so the list must
	 * support removal.
	 */
	public void filter(List<CarPark> carParks) {
		Iterator<CarPark> iterator = carParks.iterator();
		while (iterator.hasNext())
		{
			CarPark carPark = iterator.next();
			if (!contains(carPark))
			{
				iterator.remove();
			}
		}
	}

	public Set<String> getCarParks()
	{
		// Returns the live set; changes made through it are stored only when save runs.
		return mCarParks;
	}

	public void remove(CarPark carPark)
	{
		mCarParks.remove(carPark.getId());
		save();
	}

	public void save()
	{
		SharedPreferences.Editor editor = MoveCellar.getInstance(mContext).getPreferences().edit();
		editor.putStringSet(CARPARKS, mCarParks);
		// apply writes the preferences asynchronously and does not report failure.
		editor.apply();
	}
}
