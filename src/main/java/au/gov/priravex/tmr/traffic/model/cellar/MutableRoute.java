/*
 * Editable route record whose fields live in the inherited bottle map under string keys. The path
 * is stored as a polyline-encoded string under encoded_path and kept decoded in a field. getPath
 * and getSrcRoute build their caches on first read. setPath, setEncodedPath and setSrcRoute write
 * both the stored value and the cache, and clearCache drops both caches so the next read rebuilds
 * them. The methods that touch the caches are synchronized on the instance.
 */
package au.gov.priravex.tmr.traffic.model.cellar;

import com.google.maps.android.PolyUtil;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.types.MutableBottle;
import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.model.TransportMode;
import au.gov.priravex.tmr.traffic.model.google.GoogleRoute;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.List;

public class MutableRoute extends MutableBottle implements ReadableRoute {

	public static final Parcelable.Creator<MutableRoute> CREATOR = new SimpleCreator<MutableRoute>(MutableRoute.class);

	private List<LatLng> path;
	private GoogleRoute srcRoute = null;

	public MutableRoute() {
		// Passes Route.class, not MutableRoute.class, to the parent constructor.
		super(Route.class);
	}

	@Override
	public MutableRoute mutableCopy() {
		return new MutableRoute(this);
	}

	public MutableRoute(Parcel parcel) {
		super(parcel);
	}

	public MutableRoute(ReadableRoute src) {
		super(src);
	}

	/**
	 * Clears any cached information from the bottle for example any calculated
	 * properties used to improve performance
	 */
	@Override
	public void clearCache() {
		super.clearCache();
		path = null;
		srcRoute = null;
	}

	@Override
	public String getDestination(Context context) {
		return ReadableRoute.Util.destination(context, this);
	}

	@Override
	public String getEndAddress() {
		return getString("end_address");
	}

	@Override
	public TransportMode getMode() {
		// setMode stores mode.ordinal(), so stored values depend on the declaration order of the
		// TransportMode constants.
		return TransportMode.valueOf(getInt("mode"));
	}

	@Override
	public String getOrigin(Context context) {
		return ReadableRoute.Util.origin(context, this);
	}

	@Override
	public synchronized List<LatLng> getPath() {
		if (path == null) {
			String encodedPath = getString("encoded_path");
			// A missing or empty encoded path caches an empty list rather than null, so callers
			// see size 0.
			path = encodedPath == null || encodedPath.length() <= 0 ? Collections.<LatLng>emptyList() : PolyUtil.decode(encodedPath);
		}
		return path;
	}

	@Override
	public String getRouteName() {
		return getString("route_name");
	}

	@Override
	public synchronized GoogleRoute getSrcRoute() {
		if (srcRoute == null) {
			// Built from this record by ReadableRoute.Util.buildSrcRoute and kept until clearCache
			// or setSrcRoute replaces it.
			srcRoute = ReadableRoute.Util.buildSrcRoute(this);
		}
		return srcRoute;
	}

	@Override
	public String getStartAddress() {
		return getString("start_address");
	}

	@Override
	public String getSummary(){
		return getString("summary");
	}

    /**
     * Gets the names of the different line routes that make up parts of the
     * public transport component of this route, e.g. 66D, 26E etc
     *
     * @return list of route names
     */
    @Override
    public List<String> getTransitRoutes() {

        return getList(String.class, new Object[]{"public_transport_routes"});
    }

	public synchronized void setEncodedPath(String encodedPath) {
		try {
			// Rejects strings that decode to fewer than two points. Any RuntimeException from
			// decoding, including this check's own exception, is wrapped in a new
			// IllegalArgumentException that names the string. Nothing is stored if it throws.
			if (PolyUtil.decode(encodedPath).size() < 2) {
				throw new IllegalArgumentException("Encoded path has insufficient points");
			}
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("Unable to decode path: " + encodedPath, e);
		}
		put("encoded_path", encodedPath);
		// Decodes a second time to fill the cache, so getPath needs no decoding.
		path = PolyUtil.decode(encodedPath);
	}

	public void setEndAddress(String address) {
		put("end_address", address);
	}

	public void setMode(TransportMode mode) {
		put("mode", mode.ordinal());
	}

	@Override
	public void setName(String name) {
		put("route_name", name);
	}

	public synchronized void setPath(List<LatLng> points) {
		// Fewer than two points removes the stored path instead, so getPath later gives an empty
		// list.
		if (points == null || points.size() < 2) {
			remove("encoded_path");
			path = null;
		} else {
			put("encoded_path", PolyUtil.encode(points));
			// The caller's list object itself becomes the cached path.
			path = points;
		}
	}

	public synchronized void setSrcRoute(GoogleRoute route) {
		srcRoute = route;
		// route must be non-null; its JSON form is stored under raw_route.
		put("raw_route", route.toJSONString());
	}

	public void setStartAddress(String name) {
		put("start_address", name);
	}

	public void setSummary(String summary) {
		put("summary", summary);
	}

	public void setTransitRoutes(List<String> routes) {
		put("public_transport_routes", routes);
	}



}
