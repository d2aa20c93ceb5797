/*
 * Moves results from any thread onto the thread that created the instance, where the no-argument
 * Handler binds to that thread's Looper. start, send and sendError each post a message.
 * handleMessage routes a null result to onNullResult, data to onDataReceived and failures to
 * onError.
 */
package au.com.bravarel.cellar.util;

import android.os.Message;

public abstract class Distributor<T> {
	private static final int START = 0x0;
	private static final int SUCCEED = 0x1;
	private static final int ERROR = 0x2;
	private static final int EMPTY = 0x3;

	private final class Handler extends android.os.Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case START:
					onStart();
					break;
				case EMPTY:
					onNullResult();
					break;
				case ERROR:
					Exception e = (Exception) msg.obj;
					onError(e);
					break;
				case SUCCEED:
					@SuppressWarnings("unchecked") T data = (T) msg.obj;
					if (data == null) {
						onNullResult();
					} else {
						// An exception thrown by the subclass's onDataReceived goes to onError
						// rather than out of the handler.
						try {
							onDataReceived(data);
						} catch (Exception ex) {
							onError(ex);
						}
					}
			}
		}
	}

	private final Distributor<T>.Handler handler;

	public Distributor() {
		handler = new Handler();
	}

	public final void executeOnThread(Runnable r) {
		handler.post(r);
	}

	public void executeOnThreadDelayed(Runnable r, long delayMillis) {
		// Removing the pending copy first means repeated calls reschedule the runnable instead of
		// queuing it again.
		handler.removeCallbacks(r);
		handler.postDelayed(r, delayMillis);
	}

	protected void onNullResult() {
	}

	protected abstract void onDataReceived(T data);

	protected void onError(Exception e) {
		e.printStackTrace();
	}

	protected void onStart() {
	}

	public final void send(T t) {
		if (t == null) {
			handler.obtainMessage(EMPTY).sendToTarget();
		} else {
			handler.obtainMessage(SUCCEED, t).sendToTarget();
		}
	}

	public final void sendError(Exception e) {
		handler.obtainMessage(ERROR, e).sendToTarget();
	}

	public final void start() {
		handler.obtainMessage(START).sendToTarget();
	}
}
