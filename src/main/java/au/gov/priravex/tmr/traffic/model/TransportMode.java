/*
 * Lists travel modes and converts them to and from ints and strings, falling back to Other for
 * unknown input. ordinals and valuesOf turn a collection into an int array and back, and two flags
 * split Driving and Bicycling from the other modes.
 */
package au.gov.priravex.tmr.traffic.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public enum TransportMode
{
	Driving, Walking, Bicycling, Transit, Other;

	private static final TransportMode[] lookup = TransportMode.values();

	/**
	 * Out-of-range indexes such as -1 or 5 give Other rather than throwing.
	 */
	public static TransportMode valueOf(int index)
	{
		return (index < 0 || index >= lookup.length) ? Other : lookup[index];
	}

	public static TransportMode fromString(String string)
	{
		if (string != null)
		{
			// Input is lowercased to match toString, so "WALKING" finds Walking; null or unmatched
			// text gives Other.
			string = string.toLowerCase(Locale.ROOT);

			for (final TransportMode transportMode : lookup)
			{
				if (transportMode.toString().equals(string))
				{
					return transportMode;
				}
			}
		}

		return Other;
	}

	public static int[] ordinals(final Collection<TransportMode> transportModes)
	{
		final int[] ordinals = new int[transportModes.size()];

		int i = 0;

		for (final TransportMode transportMode : transportModes)
		{
			ordinals[i++] = transportMode.ordinal();
		}

		return ordinals;
	}

	public static Collection<TransportMode> valuesOf(final int[] ordinals)
	{
		final List<TransportMode> transportModes = new ArrayList<>(ordinals.length);

		for (int ordinal : ordinals)
		{
			// Ordinals at or past the mode count are dropped, so [0, 7, 3] gives Driving, Transit.
			if (ordinal < lookup.length)
			{
				transportModes.add(lookup[ordinal]);
			}
		}

		return transportModes;
	}

	/**
	 * Driving and Bicycling return false here and true from voiceNotifications; every other mode
	 * is the reverse.
	 */
	public boolean allowInteraction()
	{
		switch (this)
		{
			case Driving:
			case Bicycling:

				return false;

			default:

				return true;
		}
	}

	@Override
	public String toString()
	{
		return name().toLowerCase();
	}

	public boolean voiceNotifications()
	{
		switch (this)
		{
			case Driving:
			case Bicycling:

				return true;

			default:

				return false;
		}
	}
}
