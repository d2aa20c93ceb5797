package au.gov.priravex.tmr.traffic.data;

import com.google.gson.Gson;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import au.com.bravarel.cellar.data.net.NetworkHelper;
import au.com.bravarel.cellar.util.CL;
import au.gov.priravex.tmr.traffic.MoveCellar;

import org.json.simple.JSONAware;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import androidx.collection.ArrayMap;

/**
 * Workhorse for reporting locations to the server.
 * Spawns a background thread, buffers location points, and reports periodically (every 15 seconds by
 * default, or 60 seconds divided by the data frequency returned by the server).
 *
 * Points passed to reportLocation(Location) are buffered, and the points older than BUFFER_TIME
 * (30 seconds) are reported to the server.
 */
public class LocationReporter implements Handler.Callback {
	public final static String ENABLED = "location_reporting_enabled";

	private final static boolean DEFAULT_ENABLED = false;

	// how long to wait before reporting
	// and also how long before end session that we'll stop reporting
	private final static long BUFFER_TIME = 30 * 1000;

	// which messages are being sent
	private final static int MSG_START = 1;
	private final static int MSG_REPORT = 2;
	private final static int MSG_END = 3;
	private final static int MSG_STOP_LOOPER = 4;

	// remote names
	private final static String METHOD_START = "get_traffic_session";
	private final static String METHOD_RECORD = "record_traffic_data";
	private final static String METHOD_END = "finish_traffic_session";

	private final static String PARAM_FREQUENCY = "data_frequency";
	private final static String PARAM_SESSION = "session";
	private final static String PARAM_LOCATIONS = "data";
	private final static String PARAM_SESSION_ID = "id";

	private final NetworkHelper networkHelper;
	private final Gson gson;
	private Thread looperThread;
	private volatile Handler handler;

	// map of location indexed by elapsed realtime
	private NavigableMap<Long, Location> locationQueue;
	private String sessionId;	// set when we get a response from the server
	private long reportInterval;	// set when we get a response from the server
	private long startTime, nextReport;
	private boolean enabled;

	public LocationReporter(MoveCellar moveCellar) {
		locationQueue = new TreeMap<>();
		looperThread = null;
		handler = null;

		networkHelper = moveCellar.getNetworkHelper();
		gson = moveCellar.getInstance(Gson.class);
		enabled = moveCellar.getPreferences().getBoolean(ENABLED, DEFAULT_ENABLED);
	}

	/**
	 * Creates the looper thread on first use, with a double-checked null test under this lock. The
	 * caller blocks, polling every 50 ms, until the new thread has set the handler.
	 */
	private Handler getHandler() {
		if (handler == null) {
			synchronized (this) {
				if (handler == null) {
					looperThread = new Thread(new Runnable() {
						@Override
						public void run() {
							Looper.prepare();
							// locks the runnable, not the reporter, which is held while waiting below
							synchronized (this) {
								handler = new Handler(LocationReporter.this);
							}

							Looper.loop();
						}
					});
					looperThread.start();

					// wait for the looper to have been created
					boolean interrupted = false;
					while (handler == null) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException x) {
							// keep waiting for the looper thread, restoring the interrupt afterwards
							interrupted = true;
						}
					}
					if (interrupted) {
						Thread.currentThread().interrupt();
					}
				}
			}
		}

		//noinspection ConstantConditions
		return handler;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static long getTime(Location location) {
		if (location == null) {
			return SystemClock.elapsedRealtime();
		}

		// Nanoseconds since boot become milliseconds, the same clock as
		// SystemClock.elapsedRealtime(), so fix times compare directly with startTime and
		// nextReport.
		return location.getElapsedRealtimeNanos() / 1000000L;
	}

	private class ReportPoint implements JSONAware {
		public final double ts;
		public final float lat, lng;

		public ReportPoint(Location location) {
			// timestamp in seconds since boot
			this(LocationReporter.getTime(location) / 1000.0, (float) location.getLatitude(), (float) location.getLongitude());
		}

		public ReportPoint(double ts, float lat, float lng) {
			this.ts = ts;
			this.lat = lat;
			this.lng = lng;
		}

		@Override
		public String toJSONString() {
			return gson.toJson(this);
		}

		@Override
		public String toString() {
			return toJSONString();
		}
	}

	// called by the looper thread, always synchronized on 'this'
	private void pushData(long time) {
		// Inclusive view of every point at or before the cutoff. It is backed by locationQueue, so
		// clearing it removes exactly those points from the queue.
		Map<Long, Location> headMap = locationQueue.headMap(time, true);

		// When disabled or when nothing is old enough, nothing is sent and the queue is left as it
		// is.
		if (enabled && headMap.size() > 0) {
			List<ReportPoint> reportPoints = new ArrayList<>(headMap.size());

			for (Location location : headMap.values()) {
				reportPoints.add(new ReportPoint(location));
			}

			Map<String, Object> params = new ArrayMap<>(4);
			params.put(PARAM_SESSION, sessionId);
			params.put(PARAM_LOCATIONS, reportPoints);
			try {
				// A null response leaves the points queued, so they go out again with the next
				// batch.
				if (networkHelper.getJSON(METHOD_RECORD, params, null) != null) {
					// only remove if data was actually submitted...
					headMap.clear();
				}
			} catch (NetworkHelper.RemoteCellarException ex) {
				CL.e("Error reporting locations", ex);
				CL.d(reportPoints);
			}
		}
	}

	public synchronized void endReporting() {
		// From the looper thread no stop is posted, because MSG_END falls through to stop the
		// looper itself.
		if (handler != null && Thread.currentThread() != looperThread) {
			handler.sendMessage(handler.obtainMessage(MSG_STOP_LOOPER));
		}

		if (sessionId != null) {
			if (enabled) {
				// Only points at least BUFFER_TIME old are flushed. The newer ones are dropped by
				// the clear below.
				pushData(getTime(null) - BUFFER_TIME);
			}

			Map<String, Object> params = new ArrayMap<>(3);
			params.put(PARAM_SESSION, sessionId);
			try {
				networkHelper.getJSON(METHOD_END, params, null);
			} catch (NetworkHelper.RemoteCellarException x) {
				CL.e("Error closing remote trip", x);
			}

			locationQueue.clear();
			sessionId = null;
		}

		return ;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_START:
				startReporting();
				return true;

			case MSG_REPORT:
				if (msg.obj instanceof Location) {
					reportLocation((Location) msg.obj);
					return true;
				}

				return false;

			case MSG_END:
				endReporting();
				// FALL THROUGH

			case MSG_STOP_LOOPER:
				synchronized (this) {
					Looper looper = Looper.myLooper();

					if (looper != null) {
						// quitSafely lets messages that are already due run before the loop exits.
						looper.quitSafely();
					}

					// With the handler cleared, the next post starts a fresh looper thread.
					handler = null;
				}

				return true;
		}

		return false;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void postEndReporting() {
		synchronized (this) {
			// With no session there is nothing to end, and no thread is started just to find that
			// out.
			if (sessionId == null) {
				return ;
			}
		}

		Handler handler = getHandler();

		handler.sendMessage(handler.obtainMessage(MSG_END));
	}

	public void postReportLocation(Location location) {
		if (enabled) {
			Handler handler = getHandler();
			handler.sendMessage(handler.obtainMessage(MSG_REPORT, location));
		}
	}

	public void postStartReporting() {
		if (enabled) {
			Handler handler = getHandler();
			handler.sendMessage(handler.obtainMessage(MSG_START));
		}
	}

	public synchronized void reportLocation(Location location) {
		if (enabled) {
			if (sessionId == null) {
				// reporting hasn't started, so start it
				startReporting();
			}

			if (sessionId == null) {
				// just couldn't get a remote session, won't store the data
				return;
			}

			long now = getTime(location);

			// Fixes taken during the first BUFFER_TIME after the session starts are dropped.
			if (now <= startTime) {
				// we haven't started the buffer period, no reporting here
				return;
			}

			locationQueue.put(now, location);

			// Report scheduling follows the current clock, not the fix's own timestamp.
			now = getTime(null);

			if (now >= nextReport) {
				pushData(now - BUFFER_TIME);

				// With the default 15000 ms interval, the next push is due 15 s after this one.
				nextReport = now + reportInterval;
			}
		}

		return ;
	}

	public synchronized void setEnabled(Context context, boolean enabled) {
		if (this.enabled != enabled) {
			// Persisted so the constructor picks up the same state next time.
			MoveCellar.getInstance(context).getPreferences().edit().putBoolean(ENABLED, enabled).commit();
			this.enabled = enabled;

			if (!enabled) {
				// kill any recorded points
				locationQueue.clear();

				// Closes the remote session, if any, on the looper thread.
				postEndReporting();
			}
		}

		return ;
	}

	public synchronized void startReporting() {
		if (enabled) {
			try {
				Map<String, Object> params = null;
				Map<String, Object> response = networkHelper.getJSON(METHOD_START, params, null);

				if (response == null) {
					// Without a session id, reportLocation discards the point it was called for.
					return;
				}

				Object object = response.get(PARAM_SESSION_ID);

				if (!(object instanceof CharSequence)) {
					return;
				}

				sessionId = object.toString();

				// The first report falls at startTime + reportInterval. With the default interval
				// that is 45 s after the session starts.
				startTime = getTime(null) + BUFFER_TIME;
				object = response.get(PARAM_FREQUENCY);
				if (object instanceof Number) {
					// 60000 ms division by frequency per minute
					reportInterval = 60000L / ((Number) object).longValue();
				} else {
					reportInterval = 15 * 1000L;
				}

				nextReport = startTime + reportInterval;
			} catch (NetworkHelper.RemoteCellarException x) {
				CL.e("Error starting reporting", x);
			}
		}

		return ;
	}
}
