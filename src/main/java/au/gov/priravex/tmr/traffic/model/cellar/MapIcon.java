/*
 * Image record type built from a map or a Parcel, with a CREATOR so it can travel in Android
 * Parcels. It adds nothing else to Image.
 */
package au.gov.priravex.tmr.traffic.model.cellar;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.types.Image;
import au.com.bravarel.cellar.util.SimpleCreator;

import java.util.Map;

@SuppressWarnings("unchecked")
public class MapIcon extends Image {

	public static final Parcelable.Creator<MapIcon> CREATOR = new SimpleCreator<MapIcon>(MapIcon.class);

	public MapIcon(Map<Object, Object> map) {
		super(map);
	}

	public MapIcon(Parcel parcel) {
		super(parcel);
	}

}
