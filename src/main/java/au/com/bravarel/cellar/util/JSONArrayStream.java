/*
 * Streams JSON objects from an input stream as an iterator. A producer thread reads one byte at a
 * time and tracks brace depth outside quoted strings to cut out each object. It parses the object
 * with json-simple and queues it, holding at most 20. The consumer always keeps one object
 * prefetched in next. The two threads share the queue, done and error under the producer's monitor
 * with wait and notify.
 */
package au.com.bravarel.cellar.util;

import au.com.bravarel.cellar.data.net.NetworkHelper;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class JSONArrayStream implements Iterator<JSONObject>, Iterable<JSONObject> {

    public boolean wasInterrupted = false;

	public JSONObject next() {
		// Returns the prefetched object and fetches the following one. A null fetch ends the
		// iteration.
		final JSONObject next = this.next;
		try {
			this.next = producer.getNext();
		} catch (InterruptedException e) {
            wasInterrupted = true;
			this.next = null;
		}
		return next;
	}

	private static class JSONProducer implements Runnable {

		public InputStream in;
		private JSONParser parser = new JSONParser();
		private int depth;
		private int MAX_JSON = 20;
		public volatile boolean done = false;
		public Exception error;
		public long bytesRead = 0;

		public Queue<JSONObject> jsons = new ConcurrentLinkedQueue<JSONObject>();

		public JSONProducer(InputStream in) {
			this.in = in;
		}

		public void close() throws IOException {
			done = true;
			// The producer stops after the object it is reading; the stream is closed once it has.
			synchronized (this) {
				jsons.clear();
				notify();
				in.close();
			}
		}

		public synchronized JSONObject getNext() throws InterruptedException {
			// Wakes a producer that is blocked on a full queue before waiting for an object.
			notify();
			while (jsons.size() == 0 && !done) {
				wait();
			}
			// Once done is set and the queue is empty this is null, which the iterator reads as
			// the end.
			final JSONObject next = jsons.poll();
			notify();
			return next;
		}

		public synchronized void putNext() throws InterruptedException {
			// Blocks while the queue holds MAX_JSON objects, until getNext frees a slot.
			while (jsons.size() == MAX_JSON) {
				wait();
			}
			final StringBuilder builder = new StringBuilder(4096);
			try {
				int c;
				// true while outside a quoted string
				boolean inQuotes = true;
				int lastChar = -1;
				boolean finished = false;
				while (!finished && (c = in.read()) != -1) {
					// A quote after an unescaped backslash does not toggle the quoting state.
					if ((c == '"') && (lastChar != '\\')) {
						inQuotes = !inQuotes;
					}
					if (inQuotes && (c == '{')) {
						++depth;
					}
					if (depth > 0) {
						builder.append((char) c);
					}
					if (inQuotes && (c == '}')) {
						if ((--depth) == 0) {
							finished = true;
						}
					}
					// A doubled backslash resets lastChar. For the characters \ \ " the quote
					// still toggles, because the first backslash escaped the second.
					lastChar = (c == '\\' && lastChar == '\\') ? -1 : c;
					++bytesRead;
				}
				final String part = builder.toString();
				final Object json = parser.parse(part);
				if (json instanceof JSONObject) {
					jsons.add((JSONObject) json);
				} else {
					done = true;
				}
			} catch (IOException ex) {
				// A read failure after close has set done counts as a normal stop, not an error.
				if (!done) {
					error = ex;
				}
				done = true;
			} catch (ParseException e) {
				// A parse failure on an empty buffer ends the stream quietly; only a failure on
				// real content is kept for hasNext to report.
				if (builder.length() > 0) {
					error = e;
				}
				done = true;
			}
			notify();
		}

		@Override
		public void run() {
			try {
				while (!done) {
					putNext();
				}
			} catch (InterruptedException ex) {
			}
			done = true;
		}

	}

	private JSONProducer producer;
	private JSONObject next;

	public JSONArrayStream(InputStream in) {
		producer = new JSONProducer(in);
		final Thread t = new Thread(producer);
		t.setPriority(Thread.NORM_PRIORITY - 1);
		t.start();
		try {
			// Blocks until the first object or the end, so hasNext is correct right after
			// construction.
			next = producer.getNext();
		} catch (InterruptedException e) {
			next = null;
		}
	}

	public void close() throws IOException {
		producer.close();
	}

	public long getBytesRead() {
		return producer.bytesRead;
	}

	@Override
	public boolean hasNext() {
		// An error is raised only once the queued objects are used up, so every object read before
		// the failure is still returned.
		if (next == null && producer.error != null) {
			throw new NetworkHelper.RemoteCellarException(500, "Problem reading remote stream", producer.error);
		}
		return next != null;
	}

	@Override
	public Iterator<JSONObject> iterator() {
		return this;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
