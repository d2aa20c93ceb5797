/*
 * Holds this device's push notification preferences, stores them as Gson JSON in shared
 * preferences, and uploads them to the server. loadPreferences reads the stored JSON; when none
 * exists, it seeds defaults through setPreferences. setPreferences waits for the Firebase token
 * and stores it as the device id. Then, only if the preferences differ from those held, it
 * persists them and uploads them on a new thread via SyncToServer. SyncFromServer copies the
 * server's two notification flags back into the held preferences. getPreferences hands out copies,
 * which callers change and pass back to setPreferences. buildNotification is static and serves
 * MessagingService.
 */
package au.gov.priravex.tmr.traffic.data;

import com.google.gson.Gson;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import androidx.core.app.NotificationCompat;

import au.com.bravarel.cellar.data.net.NetworkHelper;
import au.com.bravarel.cellar.util.CL;
import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.RightMove;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.util.Config;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;

import androidx.collection.ArrayMap;

@SuppressWarnings("UnusedDeclaration")
public class PushReceiver {
	// remote method names
	public final static String METHOD_GET_PREFS = "get_push_preferences";
	final static String METHOD_SET_PREFS = "update_push_preferences";

	final static String PARAM_ID = "device_id";
	final static String PARAM_TYPE = "device_type";
	/**
	 * Latitude goes out as location_y and longitude as location_x, matching the PushPreferences
	 * fields.
	 */
	final static String PARAM_LATITUDE = "location_y";
	final static String PARAM_LONGITUDE = "location_x";
	final static String PARAM_TIMES = "push_times";
	final static String PARAM_RECEIVE = "receive_notifications";
	final static String PARAM_GLOBAL = "receive_global_notifications";
	final static String PARAM_PROVIDER = "push_provider";
	final static String PARAM_VERSION = "app_version";

	// mine (used just on the device, not sent to the server)
	private final static String PREFERENCE_PUSH = "push_preferences";

	/**
	 * setNotifications picks between these two push_times values, which differ only in the case of
	 * the day letters.
	 */
	private final static String kDefaultPushTime = "0000:2359:SMTWTFS";
	private final static String kNoPushTimes = "0000:2359:smtwtfs";

	/**
	 * On Android 8 and later, a notification is shown only if a channel with this id has been
	 * created.
	 */
	public static final String CHANNEL_ID = "traffic";

	public final static class PushPreferences {
		/**
		 * Gson uses these field names as JSON keys when the preferences are persisted, so renaming
		 * a field leaves stored values unread.
		 */
		private String device_id;
		private boolean want_notifications;
		private boolean want_global_event_notifications;
		private String push_times;
		private double location_x, location_y;

		public PushPreferences() {
		}

		/**
		 * Sets both flags, but push_times stays null until setNotifications or setPushTimes runs.
		 */
		public PushPreferences(boolean defaultState) {
			want_notifications = defaultState;
			want_global_event_notifications = defaultState;
		}

		/**
		 * Copies the id, both flags and the push times; location_x and location_y start at 0, so
		 * getCurrentLocation on the copy returns null.
		 */
		public PushPreferences(PushPreferences from) {
			device_id = from.device_id;
			want_notifications = from.want_notifications;
			want_global_event_notifications = from.want_global_event_notifications;
			push_times = from.push_times;
		}

		/**
		 * Compares the id, both flags, both coordinates and the push times. hashCode uses only the
		 * id and flags, which still gives equal objects equal hashes.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}

			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			PushPreferences that = (PushPreferences) o;

			if (device_id != null ? !device_id.equals(that.device_id) : that.device_id != null) {
				return false;
			}
			if (want_global_event_notifications != that.want_global_event_notifications) {
				return false;
			}
			if (want_notifications != that.want_notifications) {
				return false;
			}
			if (location_x != that.location_x || location_y != that.location_y) {
				return false;
			}

			return !(push_times != null ? !push_times.equals(that.push_times) : that.push_times != null);
		}

		public LatLng getCurrentLocation() {
			// A value of 0.0 in either coordinate counts as no location; otherwise y is the
			// latitude and x the longitude.
			if (location_x == 0.0 || location_y == 0.0) {
				return null;
			}

			return new LatLng(location_y, location_x);
		}

		public String getDeviceId() {
			return device_id;
		}

		public String getDeviceType() {
			return "android";
		}

		public String getPushTimes() {
			return push_times;
		}

		public boolean hasGlobalNotifications() {
			return want_global_event_notifications;
		}

		public boolean hasNotifications() {
			return want_notifications;
		}

		@Override
		public int hashCode() {
			int result = device_id != null ? device_id.hashCode() : 0;
			result = 31 * result + (want_notifications ? 1 : 0);
			return 31 * result + (want_global_event_notifications ? 1 : 0);
		}

		/**
		 * The location must not be null. Returns this so calls can be chained.
		 */
		public PushPreferences setCurrentLocation(LatLng location) {
			this.location_x = location.longitude;
			this.location_y = location.latitude;

			return this;
		}

		void setDeviceId(String id) {
			device_id = id;
		}

		public PushPreferences setGlobalNotifications(boolean state) {
			want_global_event_notifications = state;

			return this;
		}

		public PushPreferences setNotifications(boolean state) {
			want_notifications = state;
			// Turning notifications on or off also overwrites any push times set earlier through
			// setPushTimes.
			push_times = state ? kDefaultPushTime : kNoPushTimes;

			return this;
		}

		public void setPushTimes(String times) {
			push_times = times;
		}
	}

	/**
	 * Fetches the server's flags for the device id copied at construction. It holds the receiver
	 * only weakly, so a pending request doesn't keep the receiver alive.
	 */
	private static class SyncFromServer implements Runnable {
		private final String deviceId;
		private final NetworkHelper networkHelper;
		private final WeakReference<PushReceiver> receiver;

		private SyncFromServer(PushReceiver forReceiver, NetworkHelper helper) {
			networkHelper = helper;
			receiver = new WeakReference<>(forReceiver);
			// copy the ID so we don't have to use the receiver reference later
			deviceId = forReceiver.preferences.getDeviceId();
		}

		@Override
		public void run() {
			Map<String, Object> params = new ArrayMap<>(4);
			params.put(PushReceiver.PARAM_TYPE, "android");
			params.put(PushReceiver.PARAM_ID, deviceId);

			try {
				Map<String, Object> remote = networkHelper.getJSON(PushReceiver.METHOD_GET_PREFS, params, null);

				// the receiver may have been collected while the request was running
				PushReceiver activity = receiver.get();
				if (activity == null) {
					return ;
				}

				Object push;
				boolean local, global;

				push = remote.get(PushReceiver.PARAM_RECEIVE);
				// A missing or non-Boolean value counts as false.
				local = push instanceof Boolean && (Boolean)push;

				push = remote.get(PushReceiver.PARAM_GLOBAL);
				global = push instanceof Boolean && (Boolean)push;

				// Locks the receiver, the same monitor its synchronized methods use.
				// setNotifications here also resets push_times to match the server's flag.
				synchronized (activity) {
					activity.preferences.setNotifications(local);
					activity.preferences.setGlobalNotifications(global);
				}
			} catch (Exception ex) {
				CL.e("Error loading remote preferences", ex);
			}

			return ;
		}
	}

	/**
	 * Uploads one snapshot of the preferences and does nothing without a device id. The
	 * class-level lock means uploads from several threads run one at a time.
	 */
	private static class SyncToServer implements Runnable {
		private final NetworkHelper networkHelper;
		private final PushPreferences current;

		public SyncToServer(NetworkHelper helper, PushPreferences pushPreferences) {
			networkHelper = helper;
			current = pushPreferences;
		}

		@Override
		public void run() {
			if (current == null || current.getDeviceId() == null) {
				return;
			}

			synchronized (SyncToServer.class) {
				Map<String, Object> params = new ArrayMap<>(6);

				params.put(PARAM_TYPE, "android");
				params.put(PARAM_ID, current.getDeviceId());
				params.put(PARAM_RECEIVE, current.hasNotifications());
				params.put(PARAM_GLOBAL, current.hasGlobalNotifications());
				// Location parameters are left out when either coordinate is 0, since
				// getCurrentLocation then returns null.
				if (current.getCurrentLocation() != null) {
					params.put(PARAM_LATITUDE, current.getCurrentLocation().latitude);
					params.put(PARAM_LONGITUDE, current.getCurrentLocation().longitude);
				}
				// Null push times are sent as an empty string.
				params.put(PARAM_TIMES, current.getPushTimes() == null ? "" : current.getPushTimes());
				params.put(PARAM_PROVIDER, "fcm");
				params.put(PARAM_VERSION, "1.9.46");

				try {
					Map<String, Object> map = networkHelper.getJSON(PushReceiver.METHOD_SET_PREFS, params, null);
					if (map != null) {
						CL.d("Push preferences updated");
					}
				} catch (Exception x) {
					CL.e("Error setting remote preferences", x);
				}
			}

			return ;
		}
	}

	/**
	 * buildNotification is static synchronized, so calls to this shared generator are serialized
	 * on the class.
	 */
	private final static Random random = new Random();
	private PushPreferences preferences;

	public PushReceiver() {
		preferences = null;
	}

	/**
	 * Builds an auto-cancelling notification whose tap opens MainActivity with the payload's
	 * docid. The incident type picks the large icon, and the text comes from the message.
	 */
	public static synchronized Notification buildNotification(String message, Map<String, String> payload) {
		Context context = RightMove.getInstance();
		Resources resources = context.getResources();

		CharSequence tickerText = resources.getText(R.string.ticker_text);
		int requestCode;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setAutoCancel(true);

		String type = payload.get("incident_type");

		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction("au.gov.priravex.tmr.traffic.notifications");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The docid is passed as a one-element array under the "notifications" extra.
		intent.putExtra("notifications", new String[]{payload.get("docid")});
		// request code unique per notification: time in the high bits, random in the low bits
		requestCode = (((int) System.currentTimeMillis()) << 16) | random.nextInt(65535);

		// The request code is part of a PendingIntent's identity, so varying it keeps
		// FLAG_UPDATE_CURRENT from overwriting the extras of an earlier notification's intent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		builder.setLights(resources.getColor(R.color.color_primary), 5000, 2500);
		builder.setSmallIcon(R.drawable.ic_notification_icon);
		builder.setLargeIcon(Config.drawableToBitmap(resources.getDrawable(Incident.getNotificationIconFromTypeString(type))));
		builder.setTicker(message);
		builder.setContentText(message);
		builder.setContentTitle(tickerText);
		builder.setContentIntent(contentIntent);

		// quiet time
		int[] quiet = Config.QUIET_TIME;
		if (quiet != null) {
			int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

			// Defaults are applied only when the hour lies outside [quiet[0], quiet[1]). For
			// example, with {0, 7}, hour 3 is quiet and gets no defaults, while hour 9 gets them.
			if (!(quiet[0] <= h && h < quiet[1])) {
				builder.setDefaults(3);
			}
		}

		return builder.build();
	}

	public PushPreferences getPreferences() {
		if (preferences == null) {
			// default state when nothing has been loaded
			return new PushPreferences(true);
		}

		// Returns a copy, so changes by callers take effect only through setPreferences.
		return new PushPreferences(preferences);
	}

	public void loadPreferences(Context context, boolean fromServer) {
		// fromServer only forces a reread of the stored JSON; no network request is made here.
		if (preferences == null || fromServer) {
			MoveCellar cellar = MoveCellar.getInstance(context);
			String flat = cellar.getPreferences().getString(PREFERENCE_PUSH, null);

			if (flat == null) {
				// default behaviour
				setPreferences(context, new PushPreferences(true));
			} else {
				//noinspection ConstantConditions
				preferences = cellar.getInstance(Gson.class).fromJson(flat, PushPreferences.class);
			}
		}

		return ;
	}

	/**
	 * The lock covers only registering the listener, which runs later on the main thread. The
	 * listener changes the caller's object by setting its device id.
	 */
	public synchronized void setPreferences(Context context, final PushPreferences pushPreferences) {
		FirebaseMessaging.getInstance().getToken()
			.addOnSuccessListener(token -> {
				pushPreferences.setDeviceId(token);

				// The comparison includes the device id, so a new token alone is enough to cause a
				// save and an upload.
				if (preferences == null || !preferences.equals(pushPreferences)) {
					MoveCellar cellar = MoveCellar.getInstance(context);
					// commit writes synchronously before the held reference changes.
					cellar.getPreferences().edit().putString(PREFERENCE_PUSH, cellar.getInstance(Gson.class).toJson(pushPreferences)).commit();

					// The held object is the caller's own instance, not a copy.
					preferences = pushPreferences;

					// commit to the server
					new Thread(new SyncToServer(MoveCellar.getInstance(context).getNetworkHelper(), pushPreferences)).start();
				}
			});
	}
}
