/*
 * Represents one occurrence of a calendar event, read from a calendar provider cursor together
 * with a location supplied by the caller, and shows it as a map pin. The same values travel
 * through a parcel in a fixed field order. Equality and hashing use begin time, title and calendar
 * name; ordering uses begin time and then title. The marker added to the map is kept so
 * removeFromMap can take it off again.
 */
package au.gov.priravex.tmr.traffic.model;

import com.google.android.gms.maps.GoogleMap;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import com.google.maps.android.data.geojson.GeoJsonLayer;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.model.map.Displayable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.joda.time.format.DateTimeFormat;

import java.util.Arrays;
import java.util.Locale;

public class CalendarInstance implements Displayable, Comparable<CalendarInstance>
	{
	/**
	 * Column set for calendar queries; the cursor constructor reads these columns by name.
	 */
	public static final String[] REQUIRED_FIELDS = new String[]
	{
		CalendarContract.Instances.EVENT_ID,
		CalendarContract.Events.TITLE,
		CalendarContract.Events.DESCRIPTION,
		CalendarContract.Events.EVENT_LOCATION,
		CalendarContract.Instances.BEGIN,
		CalendarContract.Instances.END,
		CalendarContract.Instances.CALENDAR_DISPLAY_NAME
	};
	/**
	 * Position of the event location in REQUIRED_FIELDS, which is 3 with the order above.
	 */
	public static final int COL_LOCATION = Arrays.asList(REQUIRED_FIELDS).indexOf(CalendarContract.Events.EVENT_LOCATION);

	public static final Parcelable.Creator<CalendarInstance> CREATOR = new SimpleCreator<>(CalendarInstance.class);

	private long eventId;
	private long beginMillis;
	private long endMillis;

	private String title;
	private String address;
	private String description;
	private String calendarName;

	private LatLng location;
	/**
	 * Marker from the last addToMap call; stays null when there was no location.
	 */
	private Marker mMarker;

	public CalendarInstance(Parcel in)
	{
		// Field order must match writeToParcel.
		eventId = in.readLong();
		beginMillis = in.readLong();
		endMillis = in.readLong();
		title = in.readString();
		description = in.readString();
		address = in.readString();
		calendarName = in.readString();
		location = in.readParcelable(CalendarInstance.class.getClassLoader());
	}

	public CalendarInstance(Cursor cursor, LatLng location)
	{
		this.location = location;
		String columnNames[] = cursor.getColumnNames();
		for (int i = 0; i < columnNames.length; ++i)
		{
			String name = columnNames[i];
			switch (name)
				{
				case CalendarContract.Events.TITLE:
					title = cursor.getString(i);
					break;
				case CalendarContract.Events.DESCRIPTION:
					description = cursor.getString(i);
					break;
				case CalendarContract.Events.EVENT_LOCATION:
					address = cursor.getString(i);
					break;
				case CalendarContract.Instances.BEGIN:
					beginMillis = cursor.getLong(i);
					break;
				case CalendarContract.Instances.END:
					endMillis = cursor.getLong(i);
					break;
				case CalendarContract.Instances.CALENDAR_DISPLAY_NAME:
					calendarName = cursor.getString(i);
					break;
				case CalendarContract.Instances.EVENT_ID:
					eventId = cursor.getLong(i);
					break;
				}
			// Get the field values
		}
	}

	@Override
	public void addToMap(Context context, GoogleMap map, GeoJsonLayer callback)
	{
		// Without a location no marker is added, and mMarker keeps any earlier value.
		if (location != null)
		{
			MarkerOptions marker = new MarkerOptions().position(location).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_place));

			if (title != null)
			{
				marker.title(title);
			}

			// The subtitle always contains the begin date, with the address added when known.
			String subtitle = getSubtitle();
			if (subtitle != null)
			{
				marker.snippet(subtitle);
			}

			mMarker = map.addMarker(marker);
		}
	}

	@Override
	public void clearCachedMarkers()
	{

	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		CalendarInstance that = (CalendarInstance) o;

		// Event id, end time, description, address and location are ignored, so two instances of
		// one calendar entry with the same start and title compare equal.
		if (beginMillis != that.beginMillis) return false;
		if (calendarName != null ? !calendarName.equals(that.calendarName) : that.calendarName != null)
			return false;
		if (title != null ? !title.equals(that.title) : that.title != null)
			return false;

		return true;
	}

	public String getAddress()
	{
		return address;
	}

	public long getBeginMillis()
	{
		return beginMillis;
	}

	@Override
	public LatLngBounds getBounds()
	{
		// Buffers the single point into bounds; null when no location is known.
		return (location != null) ? Displayable.Util.bufferBounds(location) : null;
	}

	public String getCalendarName()
	{
		return calendarName;
	}

	public Uri getContentUri()
	{
		// Appends the event id to the events URI, so event 42 gives the events URI ending in /42.
		return ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
	}

	public String getDescription()
	{
		// Treats an empty description the same as a missing one.
		return (description == null || description.length() <= 0) ? null : description;
	}

	public long getEndMillis()
	{
		return endMillis;
	}

	public long getEventId()
	{
		return eventId;
	}

	public LatLng getLocation()
	{
		return location;
	}

	public String getSubtitle()
	{
		String date = DateTimeFormat.mediumDateTime().print(beginMillis);
		// Puts a comma, a line break and then the address after the date.
		return (address != null) ? String.format(Locale.ENGLISH, "%s, \n%s", date, address) : date;
	}

	public String getTitle()
	{
		return title;
	}

	@Override
	public int hashCode()
	{
		// Hashes the same three fields equals compares, so equal instances share a hash; the long
		// begin time is folded by XORing its high and low halves.
		int result = title != null ? title.hashCode() : 0;
		result = 31 * result + (int) (beginMillis ^ (beginMillis >>> 32));
		result = 31 * result + (calendarName != null ? calendarName.hashCode() : 0);
		return result;
	}

	@Override
	public void removeFromMap()
	{
		if (mMarker != null)
		{
			mMarker.remove();
		}
	}

	@Override
	public void setVisible(boolean visible, GoogleMap map)
	{

	}

	@Override
	public String toString()
	{
		return String.format(Locale.ENGLISH, "%s (%s)", title, address);
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The Parcel constructor reads fields in this order, so both must change together.
		out.writeLong(eventId);
		out.writeLong(beginMillis);
		out.writeLong(endMillis);
		out.writeString(title);
		out.writeString(description);
		out.writeString(address);
		out.writeString(calendarName);
		out.writeParcelable(location, flags);
	}

	@Override
	public int compareTo(CalendarInstance another)
	{
		// Ties on begin time fall back to title, with a null title sorting first; with equal
		// times, "Alpha" comes before "Beta". The explicit comparison of begin times avoids the
		// overflow a subtraction could cause.
		if (beginMillis == another.beginMillis) {

			if (title == null ? another.title == null : title.equals(another.title)) {
				return 0;
			} else if (title == null || another.title == null) {
				return title == null ? -1 : 1;
			} else {
				return title.compareTo(another.title);
			}
		}
		return beginMillis < another.beginMillis ? -1 : 1;
	}
}
