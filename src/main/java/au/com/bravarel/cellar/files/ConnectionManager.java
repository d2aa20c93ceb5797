package au.com.bravarel.cellar.files;

import java.util.Collections;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A class to limit the number of concurrent threads.
 */
public class ConnectionManager {
	private int maxConnections = 5;
	
	private Set<Runnable> active = Collections.synchronizedSet(new HashSet<Runnable>());
	private Queue<Runnable> queue = new ConcurrentLinkedQueue<Runnable>();
	
	private static ConnectionManager instance = null;
	
	public static ConnectionManager getInstance() {
		if (instance == null) {
			instance = new ConnectionManager();
		}
		return instance;
	}
	
	/**
	 * Start the next thread from the queue.
	 */
	private void startNext() {
		// Only reached from synchronized methods, so this object's lock is held; notifyAll here
		// wakes waitForEmpty once nothing is queued.
		if (queue.isEmpty()) {
			notifyAll();
		} else {
			Runnable nextToRun = queue.poll();
			// The slot is counted in active before the thread runs, so the next size check already
			// includes it.
			active.add(nextToRun);
			new Thread(nextToRun).start();
		}
	}

	
	/**
	 * Called by the RunnableWrapper when the thread has completed.  This removes it
	 * from the active set and, as necessary, starts the next runnable.
	 */
	public synchronized void didComplete(Runnable run) {
		// Only a runnable that is still active frees a slot; an unknown or repeated completion
		// starts nothing.
		if (active.remove(run)) {
			startNext();
		}
		notifyAll();
	}
	
	/**
	 * Push a Runnable to be started when the next slot becomes free.
	 * If there's already a free slot, start immediately.
	 */
	public synchronized void push(Runnable run) {
		// The wrapper, not the caller's Runnable, is what gets queued and tracked in active.
		queue.add(new RunnableWrapper(run));
		if (active.size() < maxConnections) {
			startNext();
		}	
	}
	
	/**
	 * Set the max number of concurrent connections.  This will start the next queued
	 * thread immediately if there's a free slot.
	 */
	public synchronized void setMaxConnections(int newMax) {
		// Zero or negative values are ignored. Only one queued runnable is started per call, even
		// if the limit grew by more.
		if (newMax > 0) maxConnections = newMax;
		if (active.size() < maxConnections) {
			startNext();
		}
	}
	
	/**
	 * Wait until the queue is empty before continuing.
	 * NOTE: this can hang the UI thread if you use this on the UI thread!
	 */
	public synchronized void waitForEmpty() {
		try {
			// Returns once the queue is drained, which can be before the active runnables finish.
			while (!queue.isEmpty()) {
				wait();
			}
		} catch  (InterruptedException e) {
			// An interrupt is a cancel: return at once and keep it for the caller.
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Wraps a Runnable to make it self-managing.  Calls didComplete when
	 * the childRunnable completes.
	 */
	private class RunnableWrapper implements Runnable {
		private final Runnable child;
		
		public RunnableWrapper(Runnable childMe) {
			child = childMe;
		}
		
		/**
		 * This will still call didComplete if the child throws
		 */
		public void run() {
			try {
				child.run();
			} finally {
				didComplete(this);
			}			
		}
	}
}
