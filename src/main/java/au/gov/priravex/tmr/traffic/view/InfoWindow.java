/*
 * Supplies info window contents for Google Map markers from one layout. The layout is inflated
 * once and refilled with each marker's title and snippet. Inside MainActivity the container is
 * passed as the inflation parent so layout params resolve, but the view is not attached to it.
 */
package au.gov.priravex.tmr.traffic.view;

import com.google.android.gms.maps.GoogleMap;

import com.google.android.gms.maps.model.Marker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.R;

public class InfoWindow implements GoogleMap.InfoWindowAdapter {
  private final View view;

  public InfoWindow(Context context) {
    ViewGroup parent;
    if (context instanceof MainActivity) {
      parent = ((MainActivity) context).findViewById(R.id
                                                         .container);
    }
    else {
      parent = null;
    }
    view = LayoutInflater.from(context).inflate(R.layout.info_window, parent, false);
  }

  @Override public View getInfoWindow(Marker marker) {
    // Returning null keeps the map's default frame and makes the map ask getInfoContents for the
    // inner view.
    return null;
  }

  @Override public View getInfoContents(Marker marker) {
    if (marker.getTitle() == null) {
      // Markers without a title get the map's default contents.
      return null;
    }
    final View text1 = view.findViewById(android.R.id.text1);
    if (text1 instanceof TextView) {
      ((TextView) text1).setText(marker.getTitle());
    }
    final View text2 = view.findViewById(android.R.id.text2);
    if (text2 instanceof TextView) {
      ((TextView) text2).setText(marker.getSnippet());
    }
    return view;
  }
}
