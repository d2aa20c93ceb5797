/*
 * Checks that a GeoJSON feature read by the app's shared Gson turns its line geometry into one
 * flat list of map points, and that this path is unchanged after a round trip through an Android
 * Parcel.
 */
package au.gov.priravex.tmr.traffic.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import au.gov.priravex.tmr.traffic.MoveCellar;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoJSONPathTest {

    @Test
    public void featureLinesFromTheServerBecomePathsAndSurviveParcelling() {
        // GeoJSON gives longitude first, so the expected LatLngs swap each pair, and the two lines
        // of the MultiLineString are joined in order into one three-point path.
        GeoJSON feature = MoveCellar.GSON.fromJson("{\"type\":\"Feature\",\"geometry\":{\"type\":\"MultiLineString\","
                + "\"coordinates\":[[[153.0,-27.5],[153.1,-27.4]],[[153.2,-27.3]]]}}", GeoJSON.class);
        assertEquals(Arrays.asList(new LatLng(-27.5, 153.0), new LatLng(-27.4, 153.1), new LatLng(-27.3, 153.2)), feature.toPath());

        Parcel parcel = Parcel.obtain();
        feature.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at the end of the data, so it must be rewound
        // before CREATOR can read the feature back.
        parcel.setDataPosition(0);
        assertEquals(feature.toPath(), GeoJSON.CREATOR.createFromParcel(parcel).toPath());

        GeoJSON line = MoveCellar.GSON.fromJson("{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\","
                + "\"coordinates\":[[153.0,-27.5],[153.1,-27.4]]}}", GeoJSON.class);
        // A plain LineString gives one point per coordinate pair.
        assertEquals(2, line.toPath().size());
    }
}
