/*
 * A dialog that counts down thirty seconds and asks whether the user is still on the trip. While
 * resumed, it listens for trip summary and trip end broadcasts, binds to TripService, and runs a
 * Timer that every 500 ms posts the remaining whole seconds to a Handler, which updates the
 * message text. The deadline is set once in onCreate and saved in the instance state, so
 * recreating the fragment does not restart the countdown. The dialog dismisses itself when the
 * count reaches zero, when the trip ends, when the summary overview grows past its size at bind
 * time, or when a button is pressed while the service is bound.
 */
package au.gov.priravex.tmr.traffic.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.TripService;
import au.gov.priravex.tmr.traffic.model.TransportMode;

import java.util.Timer;
import java.util.TimerTask;

public class MoveIdleFragment extends DialogFragment implements View.OnClickListener, Handler.Callback, ServiceConnection
{

	public interface Callbacks
	{

		void setDriveMode(boolean enable, TransportMode transportMode);

	}


	private static final String LONG_END = "end_time";


	private long endTime;
	private Handler handler;
	/**
	 * Holds Integer.MAX_VALUE until the service connects, so no summary broadcast can dismiss the
	 * dialog before a baseline size is known.
	 */
	private int initialSummarySize = Integer.MAX_VALUE;
	private TripService service;
	private Timer timer;
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle extras = intent.getExtras();
			TripService.Summary summary = null;
			if (extras != null)
			{
				// Sets the class loader before reading the Summary parcelable from the extras.
				extras.setClassLoader(DriveFragment.class.getClassLoader());
				summary = extras.getParcelable("summary");
			}
			String action = intent.getAction();
			if (action != null)
			{
				switch (action)
				{
					case "au.gov.priravex.tmr.traffic.trip.summary":
						// Dismisses only when the overview has gained entries since binding; with
						// a baseline of 3, a summary of size 4 dismisses and a summary of size 3
						// does not.
						if (summary != null && summary.getOverview().size() > initialSummarySize)
						{
							dismissAllowingStateLoss();
						}
						break;
					case "au.gov.priravex.tmr.traffic.trip.end":
						dismissAllowingStateLoss();
						break;
				}
			}
		}

	};


	/**
	 * Returns the host activity when it implements Callbacks, otherwise null, so each caller must
	 * check for null.
	 */
	private Callbacks getCallbacks()
	{
		Callbacks callbacks = null;
		FragmentActivity activity = getActivity();
		if (activity instanceof Callbacks)
		{
			callbacks = (Callbacks) activity;
		}
		return callbacks;
	}

	@Override
	public boolean handleMessage(Message message)
	{
		// arg1 carries the whole seconds left, as computed by the timer task.
		int count = message.arg1;
		View root = getView();
		if (root != null)
		{
			View text = root.findViewById(android.R.id.text1);
			if (text instanceof TextView)
			{
				((TextView) text).setText(getString(R.string.idle_dialog_message, count));
			}
		}
		// Cancelling first stops further ticks from arriving after the dismiss.
		if (count <= 0)
		{
			timer.cancel();
			dismissAllowingStateLoss();
		}
		return true;
	}

	@Override
	public void onClick(View view)
	{
		// Clicks are ignored until the binding has delivered a TripService.
		if (service != null)
		{
			switch (view.getId())
			{
				case R.id.move_end_trip:
					if (getCallbacks() != null)
					{
						getCallbacks().setDriveMode(false, null);
					}
					dismissAllowingStateLoss();
					break;
				case R.id.move_yes:
					service.confirmActive();
					dismissAllowingStateLoss();
					break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		handler = new Handler(this);
		// The default deadline is thirty seconds from creation; a saved deadline replaces it, so
		// the countdown keeps running across recreation.
		endTime = System.currentTimeMillis() + 30 * 1000;
		if (savedState != null)
		{
			endTime = savedState.getLong(LONG_END, endTime);
		}
		timer = new Timer();
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedState)
	{
		Dialog dialog = getDialog();
		if (dialog != null)
		{
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		return layoutInflater.inflate(R.layout.fragment_move_idle, container, false);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		timer.cancel();
		Context context = getActivity();
		// Undoes the registration and binding made in onResume; each pause must follow a resume.
		context.unregisterReceiver(receiver);
		context.unbindService(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// A cancelled Timer cannot schedule new tasks, so each resume cancels the old one and
		// creates a fresh Timer.
		timer.cancel();
		timer = new Timer();
		// Posts the remaining seconds to the handler twice a second
		timer.schedule(new TimerTask()
		{

			@Override
			public void run()
			{
				// With 12,700 ms left this sends 12; an elapsed deadline gives a negative value,
				// which is clamped to 0, and handleMessage then dismisses.
				handler.sendMessage(handler.obtainMessage(R.id.move_idle_tick,
						(int) Math.max(0, (endTime - System.currentTimeMillis()) / 1000), 0));
			}

		}, 0, 500);

		IntentFilter filter = new IntentFilter();
		filter.addAction("au.gov.priravex.tmr.traffic.trip.summary");
		filter.addAction("au.gov.priravex.tmr.traffic.trip.end");
		Context context = getActivity();
		ContextCompat.registerReceiver(context, receiver, filter, 4);
		// Flag 0 does not create the service, so onServiceConnected runs only if TripService is
		// already running.
		context.bindService(new Intent(context, TripService.class), this, 0);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putLong(LONG_END, endTime);
	}

	@Override
	public void onServiceConnected(ComponentName componentName, IBinder binder)
	{
		if (binder instanceof TripService.TripServiceBinder)
		{
			service = ((TripService.TripServiceBinder) binder).getService();
			// Records the baseline overview size that later summary broadcasts are compared
			// against.
			initialSummarySize = service.getSummary().getOverview().size();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName)
	{
		// Restores the sentinel so summary broadcasts stop causing dismissal, and clearing service
		// makes clicks do nothing.
		initialSummarySize = Integer.MAX_VALUE;
		service = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedState)
	{
		super.onViewCreated(view, savedState);
		view.findViewById(R.id.move_end_trip).setOnClickListener(this);
		view.findViewById(R.id.move_yes).setOnClickListener(this);
	}

}
