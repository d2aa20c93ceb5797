/*
 * Map project entry built on Incident that reads its tagline, link, list icon and map icon from
 * the stored values, and turns them into a map marker. getMarkerOptions places a titled marker at
 * the centre. It uses the map icon image from MoveCellar when one loads, and otherwise a default
 * marker coloured by getHue. Without a centre or context it leaves the marker to Incident. Bounds
 * are a buffer around the single centre point.
 */
package au.gov.priravex.tmr.traffic.model.cellar;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.model.map.Displayable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Map;

public class Project extends Incident {
    public static final String TAGLINE = "tagline";
    public static final String URL = "url";
    public static final String MENU_ICON = "listing_icon";
    public static final String MAP_ICON = "map_icon";

    private static final String FALLBACK_HUE = "hue";

    public static final Parcelable.Creator<Project> CREATOR = new SimpleCreator<>(Project.class);

    public Project(Map<Object, Object> values) {
        super(values);
    }

    public Project(Parcel in) {
        super(in);
    }

    /**
     * Uses the stored hue when there is one; a NaN reading means none is stored, so the hue falls
     * back to the id's hash folded into 0..359. For example, a hash of -725 gives -725 % 360 = -5,
     * then abs gives 5, so the same project keeps the same colour.
     */
    private float getHue() {
        float result = getFloat(FALLBACK_HUE);

        if (Float.isNaN(result)) {
            result = Math.abs(getId().hashCode() % 360);
        }
        return result;
    }

    @Override
    public LatLngBounds getBounds() {
        return Displayable.Util.bufferBounds(getCentre());
    }

    public String getMapIcon() {
        return getString(MAP_ICON, "docid");
    }

    @Override
    public MarkerOptions getMarkerOptions(Context context) {
        LatLng centre = getCentre();
        MarkerOptions result;

        // Both are needed: the centre positions the marker and the context is how the icon image
        // is fetched.
        if (null != centre && null != context) {
            // Marker at the centre, with title and description
            result = new MarkerOptions()
                    .position(centre)
                    .title(getTitle())
                    .snippet(getDescription());
            Bitmap image = MoveCellar.getInstance(context).getImage(getMapIcon(), false);

            // Use the map icon if there is one, else a default marker of the project's hue
            if (null != image) {
                result.icon(BitmapDescriptorFactory.fromBitmap(image));
            } else {
                result.icon(BitmapDescriptorFactory.defaultMarker(getHue()));
            }
        } else {
            result = super.getMarkerOptions(context);
        }
        return result;
    }

    public Bitmap getMenuIcon(Context context) {
        return MoveCellar.getInstance(context).getImage(getMenuIconAsString(), false);
    }

    public String getMenuIconAsString() {
        return getString(MENU_ICON, "docid");
    }

    public String getTagline() {
        return getString(TAGLINE);
    }

    @Override
    public String getTypeLabel() {
        return Project.class.getSimpleName();
    }

    public Uri getUri() {
        String urlString = getString(URL);
        return null == urlString ? null : Uri.parse(urlString);
    }
}
