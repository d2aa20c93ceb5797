// Stands in for the Play services fused location provider (play-services-location 21.4.0), which
// this host lacks: the client delivers the locations that Android's LocationManager reports (a run
// sets them as a device would, e.g. with Robolectric's ShadowLocationManager.simulateLocation), and
// getLastLocation / getCurrentLocation answer the newest last known location of its providers.
package host;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

final class HostLocation {
	interface Sink {
		void accept(Location location);
	}

	/** Listens to every LocationManager provider but the passive one and hands each location on. */
	static final class Forwarder implements LocationListener {
		private final LocationManager manager;
		private final Sink sink;
		private Location last;

		private Forwarder(LocationManager manager, Sink sink) {
			this.manager = manager;
			this.sink = sink;
		}

		@Override
		public void onLocationChanged(Location location) {
			last = location;
			sink.accept(location);
		}

		Location last() {
			return last;
		}

		void stop() {
			manager.removeUpdates(this);
		}
	}

	private HostLocation() {
	}

	static Forwarder forward(Context context, Looper looper, Sink sink) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Forwarder forwarder = new Forwarder(manager, sink);
		for (String provider : manager.getAllProviders()) {
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				manager.requestLocationUpdates(provider, 0L, 0f, forwarder, looper);
			}
		}
		return forwarder;
	}

	private static Location lastKnown(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : manager.getAllProviders()) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	/** A fused location client over the LocationManager of the context. */
	static FusedLocationProviderClient client(Context context) {
		final Map<Object, Forwarder> forwarders = new HashMap<Object, Forwarder>();
		return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
				new Class<?>[] { FusedLocationProviderClient.class }, (proxy, method, args) -> {
					switch (method.getName()) {
						case "equals":
							return proxy == args[0];
						case "hashCode":
							return System.identityHashCode(proxy);
						case "toString":
							return "HostLocation client";
						case "getLastLocation":
						case "getCurrentLocation":
							// Both calls answer the newest last-known fix, so getCurrentLocation
							// never asks for a fresh one as the fused client may; with no fix the
							// task holds null.
							return Tasks.forResult(lastKnown(context));
						case "requestLocationUpdates": {
							// The LocationRequest is ignored: each provider update is forwarded at
							// once, while the fused client throttles updates by the request's
							// interval and priority.
							Executor executor = args[1] instanceof Executor ? (Executor) args[1] : null;
							Object receiver = executor != null ? args[2] : args[1];
							if (!(receiver instanceof LocationCallback || receiver instanceof com.google.android.gms.location.LocationListener)) {
								// PendingIntent updates fail here; the fused client supports them.
								return Tasks.forException(new UnsupportedOperationException("Updates by PendingIntent"));
							}
							Looper looper = args.length > 2 && args[2] instanceof Looper ? (Looper) args[2]
									: Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
							Sink deliver = location -> {
								Runnable call = () -> {
									if (receiver instanceof LocationCallback) {
										((LocationCallback) receiver).onLocationResult(LocationResult.create(Collections.singletonList(location)));
									} else {
										((com.google.android.gms.location.LocationListener) receiver).onLocationChanged(location);
									}
								};
								if (executor != null) {
									executor.execute(call);
								} else {
									call.run();
								}
							};
							synchronized (forwarders) {
								Forwarder old = forwarders.put(receiver, forward(context, looper, deliver));
								if (old != null) {
									old.stop();
								}
							}
							return Tasks.forResult(null);
						}
						case "removeLocationUpdates":
							synchronized (forwarders) {
								Forwarder old = forwarders.remove(args[0]);
								if (old != null) {
									old.stop();
								}
							}
							return Tasks.forResult(null);
						default:
							// Other Task methods, such as flushLocations, fail here instead of
							// acting as the fused client does.
							if (method.getReturnType() == Task.class) {
								return Tasks.forException(new UnsupportedOperationException(method.getName()));
							}
							return null;
					}
				});
	}
}
