/*
 * Represents one route endpoint as address text, a coordinate, a flag for the user's current
 * location, or a mix of these. Instances come from the constructors, from parse on typed text, or
 * from a Parcel, and setLocation can replace the coordinate later. getApiValue prefers the
 * coordinate over the address, while getDisplayName tries a fixed chain of labels. equals and
 * hashCode cover all three fields, so a setLocation call changes both.
 */
package au.gov.priravex.tmr.traffic.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.PlacesManager;

import com.google.android.gms.maps.model.LatLng;

public class RouteLocation implements Parcelable, Routable
{
	public static final Parcelable.Creator<RouteLocation> CREATOR = new SimpleCreator<>(RouteLocation.class);

	/**
	 * Null when built from a coordinate alone.
	 */
	public final String address;

	private LatLng location;
	public final boolean myLocation;

	/**
	 * Reads address, flag and coordinate in the same order writeToParcel writes them; the two
	 * methods must change together.
	 */
	public RouteLocation(final Parcel in)
	{
		address = in.readString();
		// Any nonzero int reads as true.
		myLocation = (in.readInt() != 0);
		location = in.readParcelable(RouteLocation.class.getClassLoader());
	}

	public void setLocation(final LatLng location)
	{
		this.location = location;
	}

	public void setLocation(final android.location.Location location)
	{
		// A null Location clears the coordinate.
		this.location = (location == null) ? null : new LatLng(location.getLatitude(), location.getLongitude());
	}

	public RouteLocation(String address)
	{
		this(address, null, false);
	}

	public RouteLocation(LatLng location)
	{
		this(location, false);
	}

	public RouteLocation(android.location.Location location, boolean myLocation)
	{
		this((location == null) ? null : new LatLng(location.getLatitude(), location.getLongitude()), myLocation);
	}

	public RouteLocation(LatLng location, boolean myLocation)
	{
		this(null, location, myLocation);
	}

	public RouteLocation(String address, LatLng location, boolean myLocation)
	{
		this.address = address;
		this.location = location;
		this.myLocation = myLocation;
	}

	/**
	 * Two comma-separated numbers become a coordinate: "-27.47,153.02" gives latitude -27.47 and
	 * longitude 153.02. "Queen St, Brisbane" fails to parse and "a,b,c" has three parts, so both
	 * become addresses.
	 */
	public static RouteLocation parse(final String input)
	{
		final String[] parts = input.split(",");

		if (parts.length == 2)
		{
			try
			{
				return new RouteLocation(new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1])));
			}
			catch (final RuntimeException free)
			{
			}
		}

		// The whole input, commas included, is kept as the address.
		return new RouteLocation(input);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}

		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		RouteLocation that = (RouteLocation) o;

		if (myLocation != that.myLocation)
		{
			return false;
		}

		if (address != null ? !address.equals(that.address) : that.address != null)
		{
			return false;
		}

		// Two null coordinates count as equal.
		return !(location != null ? !location.equals(that.location) : that.location != null);
	}

	public String getApiValue(final Context context)
	{
		// When this has a coordinate (my location included), the formatted coordinate is sent
		// instead of the address.
		return (location != null) ? context.getString(R.string.format_route_location_api, location.latitude, location.longitude) : address;
	}

	@Override
	public String getDisplayName(final Context context)
	{
		// Labels are tried in order: the my-location string, a saved place name for the
		// coordinate, the address up to its first comma, then the formatted coordinate.
		String displayName = null;

		if (myLocation)
		{
			displayName = context.getString(R.string.my_location);
		}
		else
		{
			if (location != null)
			{
				final PlacesManager placesManager = MoveCellar.getInstance(context, PlacesManager.class);

				displayName = placesManager.getName(location);
			}

			if (displayName == null)
			{
				if (address != null)
				{
					final int index = address.indexOf(',');

					// "12 Main St, Town" gives "12 Main St"; a leading comma (index 0) or no comma
					// keeps the whole address.
					displayName = (index > 0) ? address.substring(0, index) : address;
				}
				else if (location != null)
				{
					displayName = context.getString(R.string.format_latlng, location.latitude, location.longitude);
				}
			}
		}

		// Null when this is not my location and there is neither an address nor a coordinate.
		return displayName;
	}

	public LatLng getLocation()
	{
		return location;
	}

	@Override
	public RouteLocation getRouteLocation()
	{
		return this;
	}

	public boolean hasLocation()
	{
		return location != null;
	}

	@Override
	public int hashCode()
	{
		// Uses the same fields as equals, so equal objects hash alike.
		int result = (address != null ? address.hashCode() : 0);
		result = 31 * result + (myLocation ? 1 : 0);
		result = 31 * result + (location != null ? location.hashCode() : 0);

		return result;
	}

	@Override
	public String toString()
	{
		// Prefers the my-location label, then the address, then the coordinate's text.
		return (myLocation) ? "My location" : ((address != null) ? address : location.toString());
	}

	@Override
	public void writeToParcel(final Parcel parcel, final int flags)
	{
		parcel.writeString(address);
		parcel.writeInt(myLocation ? 1 : 0);
		parcel.writeParcelable(location, flags);
	}
}
