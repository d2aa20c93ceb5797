// Stands in for the Google Maps renderer behind com.google.android.gms.maps.GoogleMap (the Play
// services map delegate, which this host lacks): a GoogleMap built on this delegate records what the
// app adds and moves (markers, polylines, polygons, camera, settings, listeners) and answers the
// map's getters, the projection and the model objects' getters from that record. The camera uses a
// Web Mercator projection over the display; after each move the camera listeners are called on the
// main looper, as the map does once the camera stops.
// Tests: RecordingMap.last() (or of(map)) gives the record of a map; markers(), polylines(),
// polygons(), camera(), listener(name), property(object, name) read it; fire(name, args) calls a
// listener the app set (e.g. fire("OnMarkerClickListener", marker)).
package host;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzaj;
import com.google.android.gms.internal.maps.zzao;
import com.google.android.gms.internal.maps.zzar;
import com.google.android.gms.internal.maps.zzk;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class RecordingMap implements InvocationHandler {
	private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;
	private static final Map<GoogleMap, RecordingMap> MAPS = Collections.synchronizedMap(new WeakHashMap<GoogleMap, RecordingMap>());
	private static RecordingMap last;

	/*
	 * What each method of the (obfuscated) model delegates of play-services-maps 20.1.0 reads or
	 * writes, as the public Marker, Polyline and Polygon methods call them: "letters=property",
	 * where the letters follow "zz"; '#' marks the special ones.
	 */
	private static final String MARKER = "d=alpha e=rotation f=zIndex g=#hash i=tag j=position k=#id l=snippet m=title n=#hideInfo o=#remove"
			+ " p=alpha q=anchor r=draggable s=flat t=icon v=infoWindowAnchor w=position x=rotation y=snippet z=tag A=title B=visible"
			+ " C=zIndex D=#showInfo E=#equals F=draggable G=flat H=infoShown I=visible";
	private static final String POLYLINE = "d=width e=zIndex f=color g=jointType h=#hash i=tag j=endCap k=startCap l=#id m=pattern n=points"
			+ " o=spans p=#remove q=clickable r=color s=endCap t=geodesic u=jointType v=pattern w=points x=spans y=startCap z=tag"
			+ " A=visible B=width C=zIndex D=#equals E=clickable F=geodesic G=visible";
	private static final String POLYGON = "d=strokeWidth e=zIndex f=fillColor g=strokeColor h=strokeJointType i=#hash j=tag k=#id l=holes"
			+ " m=points n=strokePattern o=#remove p=clickable q=fillColor r=geodesic s=holes t=points u=strokeColor v=strokeJointType"
			+ " w=strokePattern x=strokeWidth y=tag z=visible A=zIndex B=#equals C=clickable D=geodesic E=visible";

	private final GoogleMap map;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final int width, height;
	private final float density;
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final List<Polygon> polygons = new ArrayList<Polygon>();
	private final Map<String, Object> settings = new HashMap<String, Object>();
	private final Map<String, Object[]> listeners = new HashMap<String, Object[]>();
	private final List<CameraPosition> cameraMoves = new ArrayList<CameraPosition>();
	private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
	private int nextId;
	private HostLocation.Forwarder myLocation;
	private final Context context;

	private RecordingMap(Context context) {
		this.context = context;
		DisplayMetrics display = context.getResources().getDisplayMetrics();
		width = display.widthPixels;
		height = display.heightPixels;
		density = display.density;
		installFactories();
		map = new GoogleMap(proxy(IGoogleMapDelegate.class, this));
		MAPS.put(map, this);
		last = this;
	}

	/** A new map, recording from empty. */
	public static GoogleMap create(Context context) {
		return new RecordingMap(context).map;
	}

	/** The record of the map created last. */
	public static RecordingMap last() {
		return last;
	}

	public static RecordingMap of(GoogleMap map) {
		return MAPS.get(map);
	}

	/** CameraUpdateFactory and BitmapDescriptorFactory take their delegates from here; a map does this itself. */
	public static void installFactories() {
		CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (proxy, method, args) ->
				method.getDeclaringClass() == Object.class ? objectMethod(proxy, method, args) : ObjectWrapper.wrap(new CameraChange(method.getName(), args))));
		BitmapDescriptorFactory.zza(proxy(zzk.class, (proxy, method, args) ->
				method.getDeclaringClass() == Object.class ? objectMethod(proxy, method, args) : ObjectWrapper.wrap(icon(args))));
	}

	public GoogleMap map() {
		return map;
	}

	/** The markers on the map, in the order added, without the removed ones. */
	public synchronized List<Marker> markers() {
		return new ArrayList<Marker>(markers);
	}

	public synchronized List<Polyline> polylines() {
		return new ArrayList<Polyline>(polylines);
	}

	public synchronized List<Polygon> polygons() {
		return new ArrayList<Polygon>(polygons);
	}

	public synchronized CameraPosition camera() {
		return camera;
	}

	/** Every camera position the app moved or animated to, in order. */
	public synchronized List<CameraPosition> cameraMoves() {
		return new ArrayList<CameraPosition>(cameraMoves);
	}

	/** The listener the app set, by the name of its setter without "set" (e.g. "OnCameraIdleListener", "InfoWindowAdapter"); null if none. */
	public synchronized Object listener(String name) {
		Object[] entry = listeners.get(name);
		return entry == null ? null : entry[0];
	}

	/**
	 * A recorded property of a marker, polyline or polygon of this map (e.g. "icon", which is a
	 * text such as "resource:2131230890", "defaultMarker:30.0" or "bitmap:48x48"), or of the map
	 * itself for a null object (e.g. "TrafficEnabled", "MyLocationEnabled", "Padding", and
	 * "ui.CompassEnabled" and the like for its UiSettings).
	 */
	public Object property(Object object, String name) {
		if (object == null) {
			synchronized (this) {
				return settings.get(name);
			}
		}
		return ((Model) Proxy.getInvocationHandler(delegateOf(object))).props.get(name);
	}

	/**
	 * Calls the listener the app set under that name, as the map would; Marker, Polyline and
	 * Polygon arguments are passed as their delegates and a Location as the map wraps it.
	 */
	public Object fire(String name, Object... args) throws Exception {
		Object[] entry;
		synchronized (this) {
			entry = listeners.get(name);
		}
		if (entry == null) {
			return null;
		}
		Object[] converted = args.clone();
		for (int i = 0; i < converted.length; i++) {
			if (converted[i] instanceof Marker || converted[i] instanceof Polyline || converted[i] instanceof Polygon) {
				converted[i] = delegateOf(converted[i]);
			} else if (converted[i] instanceof Location) {
				converted[i] = ObjectWrapper.wrap(converted[i]);
			}
		}
		for (Method method : ((Class<?>) entry[1]).getDeclaredMethods()) {
			if (method.getParameterTypes().length == converted.length) {
				return method.invoke(entry[0], converted);
			}
		}
		throw new IllegalArgumentException("No method of " + name + " takes " + args.length + " arguments");
	}

	// The map delegate (IGoogleMapDelegate, and the projection and UI settings it hands out)

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		if (method.getDeclaringClass() == Object.class) {
			return objectMethod(proxy, method, args);
		}
		synchronized (this) {
			switch (name) {
				case "addMarker": {
					MarkerOptions o = (MarkerOptions) args[0];
					IInterface delegate = model(zzaj.class, MARKER, markers, "position", o.getPosition(), "title", o.getTitle(),
							"snippet", o.getSnippet(), "icon", o.getIcon() == null ? icon(new Object[0]) : ObjectWrapper.unwrap(o.getIcon().zza()),
							"alpha", o.getAlpha(), "rotation", o.getRotation(), "zIndex", o.getZIndex(), "visible", o.isVisible(),
							"flat", o.isFlat(), "draggable", o.isDraggable(), "anchor", Arrays.asList(o.getAnchorU(), o.getAnchorV()),
							"infoWindowAnchor", Arrays.asList(o.getInfoWindowAnchorU(), o.getInfoWindowAnchorV()), "infoShown", false);
					markers.add(new Marker((zzaj) delegate));
					return delegate;
				}
				case "addPolyline": {
					PolylineOptions o = (PolylineOptions) args[0];
					IInterface delegate = model(zzar.class, POLYLINE, polylines, "points", new ArrayList<LatLng>(o.getPoints()), "color", o.getColor(),
							"width", o.getWidth(), "zIndex", o.getZIndex(), "visible", o.isVisible(), "geodesic", o.isGeodesic(),
							"clickable", o.isClickable(), "jointType", o.getJointType(), "pattern", o.getPattern(),
							"startCap", o.getStartCap(), "endCap", o.getEndCap());
					polylines.add(new Polyline((zzar) delegate));
					return delegate;
				}
				case "addPolygon": {
					PolygonOptions o = (PolygonOptions) args[0];
					IInterface delegate = model(zzao.class, POLYGON, polygons, "points", new ArrayList<LatLng>(o.getPoints()), "holes", o.getHoles(),
							"fillColor", o.getFillColor(), "strokeColor", o.getStrokeColor(), "strokeWidth", o.getStrokeWidth(),
							"zIndex", o.getZIndex(), "visible", o.isVisible(), "geodesic", o.isGeodesic(), "clickable", o.isClickable(),
							"strokeJointType", o.getStrokeJointType(), "strokePattern", o.getStrokePattern());
					polygons.add(new Polygon((zzao) delegate));
					return delegate;
				}
				case "clear":
					for (List<?> shapes : Arrays.asList(markers, polylines, polygons)) {
						for (Object shape : shapes) {
							((Model) Proxy.getInvocationHandler(delegateOf(shape))).removed = true;
						}
						shapes.clear();
					}
					return null;
				case "moveCamera":
				case "animateCamera":
				case "animateCameraWithCallback":
				case "animateCameraWithDurationAndCallback":
					// The camera jumps to the final position in one step and any duration argument
					// is ignored, so the camera listeners and a CancelableCallback's onFinish run
					// once on a later main-looper turn; the Maps SDK instead animates over time
					// and calls OnCameraMoveListener repeatedly while moving.
					moveCamera((CameraChange) ObjectWrapper.unwrap((IObjectWrapper) args[0]), args.length > 1 && args[args.length - 1] instanceof IInterface ? args[args.length - 1] : null);
					return null;
				case "getCameraPosition":
					return camera;
				case "getProjection":
					return proxy(method.getReturnType(), this);
				case "getUiSettings":
					return proxy(method.getReturnType(), this::uiSetting);
				case "toScreenLocation": {
					double[] p = toScreen((LatLng) args[0]);
					return ObjectWrapper.wrap(new Point((int) Math.round(p[0]), (int) Math.round(p[1])));
				}
				case "fromScreenLocation": {
					Point p = (Point) ObjectWrapper.unwrap((IObjectWrapper) args[0]);
					return fromScreen(p.x, p.y, camera);
				}
				case "getVisibleRegion": {
					LatLng nearLeft = fromScreen(0, height, camera), nearRight = fromScreen(width, height, camera);
					LatLng farLeft = fromScreen(0, 0, camera), farRight = fromScreen(width, 0, camera);
					return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
				}
				case "getMyLocation":
					return myLocation == null ? null : myLocation.last();
				case "getMinZoomLevel":
					return MIN_ZOOM;
				case "getMaxZoomLevel":
					return MAX_ZOOM;
				case "useViewLifecycleWhenInFragment":
					return false;
				case "asBinder":
					return null;
				default:
			}
			if (name.startsWith("setOn") || name.equals("setInfoWindowAdapter") || name.equals("setLocationSource")) {
				listeners.put(name.substring(3), args[0] == null ? null : new Object[] { args[0], method.getParameterTypes()[0] });
				// The loaded callback is posted for the next main-looper turn as soon as it is
				// set. In the Maps SDK, it waits until the map has finished rendering.
				if (name.equals("setOnMapLoadedCallback") && args[0] != null) {
					post("OnMapLoadedCallback");
				}
				return null;
			}
			// These objects ignore their setters, and their getters never return what the options
			// or setters gave. clear() leaves them alone. In the Maps SDK, a circle or overlay
			// reports the values it was given and is removed by clear().
			if (IInterface.class.isAssignableFrom(method.getReturnType())) {
				// circles, overlays, feature layers: objects the app doesn't draw, answering zero
				return proxy(method.getReturnType(), (p, m, a) -> m.getDeclaringClass() == Object.class ? objectMethod(p, m, a) : zero(m.getReturnType()));
			}
			if (name.equals("setMyLocationEnabled")) {
				enableMyLocation((Boolean) args[0]);
			}
			return property(settings, name, args, method.getReturnType(), name.equals("getMapType") ? GoogleMap.MAP_TYPE_NORMAL : null);
		}
	}

	private Object uiSetting(Object proxy, Method method, Object[] args) {
		if (method.getDeclaringClass() == Object.class) {
			return objectMethod(proxy, method, args);
		}
		synchronized (this) {
			if (method.getName().equals("setAllGesturesEnabled")) {
				for (String gesture : new String[] { "Rotate", "Scroll", "Tilt", "Zoom" }) {
					settings.put("ui." + gesture + "GesturesEnabled", args[0]);
				}
				return null;
			}
			return property(settings, "ui." + method.getName(), args, method.getReturnType(), true);
		}
	}

	/** setX(v) records X; getX() / isX() answer it, or the default (that given, else zero / false / null). */
	private static Object property(Map<String, Object> props, String name, Object[] args, Class<?> type, Object fallback) {
		String key = name.replaceFirst("^(ui\\.)?(set|get|is)", "$1");
		if (name.matches("^(ui\\.)?set.*") && args != null) {
			props.put(key, args.length == 1 ? args[0] : Arrays.asList(args));
			// A setter that returns boolean, such as setMapStyle, answers true here without
			// looking at its argument. The Maps SDK returns false when it finds problems in a
			// style it cannot parse.
			return type == boolean.class ? Boolean.TRUE : null;
		}
		Object value = props.containsKey(key) ? props.get(key) : fallback;
		return value != null ? value : zero(type);
	}

	private static Object zero(Class<?> type) {
		if (type == boolean.class) {
			return false;
		} else if (type == int.class) {
			return 0;
		} else if (type == float.class) {
			return 0f;
		} else if (type == long.class) {
			return 0L;
		} else if (type == double.class) {
			return 0d;
		}
		return null;
	}

	private void enableMyLocation(boolean enabled) {
		if (enabled && myLocation == null) {
			myLocation = HostLocation.forward(context, Looper.getMainLooper(), location -> {
				try {
					fire("OnMyLocationChangeListener", location);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		} else if (!enabled && myLocation != null) {
			myLocation.stop();
			myLocation = null;
		}
	}

	// Camera

	/** A CameraUpdate as the factory delegate made it: the factory method's name and arguments. */
	private static final class CameraChange {
		final String kind;
		final Object[] args;

		CameraChange(String kind, Object[] args) {
			this.kind = kind;
			this.args = args == null ? new Object[0] : args;
		}
	}

	private void moveCamera(CameraChange change, Object callback) {
		CameraPosition c = camera;
		Object[] a = change.args;
		float zoom = c.zoom;
		LatLng target = c.target;
		switch (change.kind) {
			case "newCameraPosition":
				c = (CameraPosition) a[0];
				target = c.target;
				zoom = c.zoom;
				break;
			case "newLatLng":
				target = (LatLng) a[0];
				break;
			case "newLatLngZoom":
				target = (LatLng) a[0];
				zoom = (Float) a[1];
				break;
			case "newLatLngBounds":
			case "newLatLngBoundsWithSize": {
				LatLngBounds bounds = (LatLngBounds) a[0];
				boolean sized = a.length == 4;
				// The bounds fit the display size here, not the map view's, and never throw. The
				// Maps SDK throws IllegalStateException for this update if the map has not been
				// laid out yet.
				int w = sized ? (Integer) a[1] : width, h = sized ? (Integer) a[2] : height, padding = (Integer) a[a.length - 1];
				double[] ne = world(bounds.northeast), sw = world(bounds.southwest);
				double dx = ne[0] >= sw[0] ? ne[0] - sw[0] : ne[0] + 1 - sw[0], dy = sw[1] - ne[1];
				double scale = Math.min((w - 2 * padding) / Math.max(dx, 1e-12), (h - 2 * padding) / Math.max(dy, 1e-12));
				zoom = (float) (Math.log(scale / (256 * density)) / Math.log(2));
				target = bounds.getCenter();
				break;
			}
			case "scrollBy":
				target = fromScreen(width / 2.0 + (Float) a[0], height / 2.0 + (Float) a[1], c);
				break;
			case "zoomBy":
			// The focus point is ignored, so only the zoom changes. In the Maps SDK, the focus
			// point stays fixed on screen, which shifts the target.
			case "zoomByWithFocus":
				zoom += (Float) a[0];
				break;
			case "zoomIn":
				zoom += 1;
				break;
			case "zoomOut":
				zoom -= 1;
				break;
			case "zoomTo":
				zoom = (Float) a[0];
				break;
			default:
				throw new IllegalArgumentException("Unknown camera update " + change.kind);
		}
		camera = new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), c.tilt, c.bearing);
		cameraMoves.add(camera);
		final CameraPosition moved = camera;
		main.post(() -> {
			try {
				fire("OnCameraMoveStartedListener", 3);
				fire("OnCameraMoveListener");
				if (callback != null) {
					// zzc is CancelableCallback.onFinish
					callback.getClass().getMethod("zzc").invoke(callback);
				}
				fire("OnCameraChangeListener", moved);
				fire("OnCameraIdleListener");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	private void post(String listener) {
		main.post(() -> {
			try {
				fire(listener);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** Web Mercator world coordinates in 0..1 (x east, y south). */
	private static double[] world(LatLng p) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, p.latitude))));
		return new double[] { (p.longitude + 180) / 360, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI) };
	}

	private double scale(CameraPosition c) {
		return 256 * density * Math.pow(2, c.zoom);
	}

	private double[] toScreen(LatLng p) {
		// Bearing and tilt are ignored, so screen positions are right only for a north-up, flat
		// camera. The Maps SDK's projection takes both into account.
		double[] w = world(p), centre = world(camera.target);
		double s = scale(camera);
		return new double[] { width / 2.0 + (w[0] - centre[0]) * s, height / 2.0 + (w[1] - centre[1]) * s };
	}

	private LatLng fromScreen(double x, double y, CameraPosition c) {
		double[] centre = world(c.target);
		double s = scale(c);
		double wx = centre[0] + (x - width / 2.0) / s, wy = centre[1] + (y - height / 2.0) / s;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
		return new LatLng(lat, wx * 360 - 180);
	}

	// Model objects (markers, polylines, polygons)

	/** The state of one marker, polyline or polygon, answering its obfuscated delegate methods. */
	private final class Model implements InvocationHandler {
		final Map<String, String> names = new HashMap<String, String>();
		final Map<String, Object> props = new HashMap<String, Object>();
		final List<?> owner;
		final String id;
		Object self;
		boolean removed;

		Model(String table, List<?> owner, String prefix) {
			for (String entry : table.split(" ")) {
				names.put("zz" + entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
			}
			this.owner = owner;
			id = prefix + nextId++;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			if (method.getDeclaringClass() == Object.class) {
				return objectMethod(proxy, method, args);
			}
			String prop = names.get(method.getName());
			synchronized (RecordingMap.this) {
				if (prop == null) {
					return zero(method.getReturnType());
				}
				switch (prop) {
					case "#hash":
						return System.identityHashCode(self);
					case "#equals":
						return args[0] == self;
					case "#id":
						return id;
					case "#remove":
						removed = true;
						owner.removeIf(o -> delegateOf(o) == self);
						return null;
					// Only the infoShown flag changes. The Maps SDK also asks a set
					// InfoWindowAdapter for the window's contents when it shows one.
					case "#showInfo":
					case "#hideInfo":
						props.put("infoShown", prop.equals("#showInfo"));
						return null;
					default:
				}
				if (args != null && args.length > 0) {
					Object value = args.length == 1 ? args[0] : Arrays.asList(args);
					props.put(prop, "icon".equals(prop) ? ObjectWrapper.unwrap((IObjectWrapper) value) : value);
					return null;
				}
				Object value = props.get(prop);
				return value != null ? value : zero(method.getReturnType());
			}
		}
	}

	private IInterface model(Class<? extends IInterface> type, String table, List<?> owner, Object... props) {
		Model model = new Model(table, owner, type == zzaj.class ? "m" : type == zzar.class ? "pl" : "pg");
		for (int i = 0; i < props.length; i += 2) {
			model.props.put((String) props[i], props[i + 1]);
		}
		IInterface delegate = proxy(type, model);
		model.self = delegate;
		return delegate;
	}

	/** The delegate a Marker, Polyline or Polygon wraps. */
	private static IInterface delegateOf(Object shape) {
		for (Field field : shape.getClass().getDeclaredFields()) {
			if (IInterface.class.isAssignableFrom(field.getType())) {
				try {
					field.setAccessible(true);
					return (IInterface) field.get(shape);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw new IllegalArgumentException("Not a map object: " + shape);
	}

	/** What a BitmapDescriptorFactory method made, as text: "defaultMarker[:hue]", "bitmap:WxH", "resource:id", or the text it was given. */
	private static String icon(Object[] args) {
		if (args == null || args.length == 0) {
			return "defaultMarker";
		} else if (args[0] instanceof Float) {
			return "defaultMarker:" + args[0];
		} else if (args[0] instanceof Bitmap) {
			return "bitmap:" + ((Bitmap) args[0]).getWidth() + "x" + ((Bitmap) args[0]).getHeight();
		} else if (args[0] instanceof Integer) {
			return "resource:" + args[0];
		}
		return String.valueOf(args[0]);
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
	}

	private static Object objectMethod(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			default:
				return "RecordingMap$" + Integer.toHexString(System.identityHashCode(proxy));
		}
	}
}
