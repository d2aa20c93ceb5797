package au.com.bravarel.cellar.util;

import android.annotation.TargetApi;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Static logging helper that writes to logcat under LOGTAG and can also append to a file.
 */
public final class CL {
	private static int LOGLEVEL = Log.VERBOSE;
	private static String LOGTAG = "Cellar";

	private static String LOGFILE;

	public static void dTree(View v) {
		dTree(v, 0, new boolean[0]);
	}

	/**
	 * more[i] is true while the ancestor at depth i still has later siblings, so that column draws
	 * '|' instead of '.'.
	 */
	private static void dTree(View v, int level, boolean[] more) {
		// Draw branches
		StringBuilder indentStr = new StringBuilder();
		indentStr.append('|');
		for (int i = 0; i < level; ++i) {
			indentStr.append(more[i] ? '|' : '.');
		}

		logMessage(Log.DEBUG, indentStr.append('\\').append(v.toString()).toString());

		// Recurse if this is a viewgroup
		if (v instanceof ViewGroup) {
			// Copied so entries added for this level do not leak into the arrays held by callers
			// higher up.
			more = Arrays.copyOf(more, level + 1);
			ViewGroup group = (ViewGroup) v;
			int numChildren = group.getChildCount();

			more[level] = numChildren > 0;

			for (int i = 0; i < numChildren; ++i) {
				if (i == numChildren - 1) {
					// The last child clears the flag so its subtree stops drawing this branch
					// line.
					more[level] = false;
				}
				dTree(group.getChildAt(i), level + 1, more);
			}
		}
	}

	private CL() {
	}

	public static void d(Object... message) {
		log(Log.DEBUG, message);
	}

	/**
	 * Log a formatted debug statement
	 *
	 * @param formatStatement The statement to be formatted
	 * @param args            Items to interpolate
	 */
	public static void df(String formatStatement, Object... args) {
		d(String.format(Locale.ENGLISH, formatStatement, args));
	}

	public static void e(String message, Throwable err) {
		Log.e(LOGTAG, message, err);
	}

	public static String getLogTag() {
		return LOGTAG;
	}

	public static void log(int level, Object... message) {
		StackTraceElement stackTraceElement = null;
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		if (stackTrace.length > 3) {
			stackTraceElement = stackTrace[3];
		}

		// Skip frames that belong to CL itself
		for (int i = 3; CL.class.getName().equals(stackTraceElement.getClassName()) && (stackTrace.length > i); ++i, stackTraceElement = stackTrace[i]) {
		}

		// A call with no arguments still logs one line with its location.
		if (message.length == 0) {
			logMessage(level, String.format("%s: []", stackTraceElement.toString()));
		}

		// One line per argument. Exceptions also print their stack trace to stderr.
		for (Object o : message) {
			String logMsg;
			if (o == null) {
				logMsg = String.format("%s: null", stackTraceElement.toString());
			} else {
				logMsg = String.format(Locale.ENGLISH, "%s (%s:%d): \"%s\"", stackTraceElement.getMethodName(), stackTraceElement.getFileName(), stackTraceElement.getLineNumber(), o.toString());
				if (o instanceof Exception) {
					((Exception) o).printStackTrace();
				}
			}
			logMessage(level, logMsg);
		}
	}

	@TargetApi(8)
	private static void logMessage(int level, String message) {
		// Levels below LOGLEVEL are dropped for both logcat and the file. The default VERBOSE lets
		// everything through.
		if (level < LOGLEVEL) {
			return;
		}

		switch (level) {
			case Log.VERBOSE:
				Log.v(LOGTAG, message);
				break;
			case Log.DEBUG:
				Log.d(LOGTAG, message);
				break;
			case Log.INFO:
				Log.i(LOGTAG, message);
				break;
			case Log.WARN:
				Log.w(LOGTAG, message);
				break;
			case Log.ERROR:
				Log.e(LOGTAG, message);
				break;
			case Log.ASSERT:
				Log.wtf(LOGTAG, message);
				break;
		}

		if (null != LOGFILE) {
			// The file is opened in append mode and closed for every message. The class lock keeps
			// lines from different threads from interleaving.
			synchronized (CL.class) {
				Writer os = null;
				try {
					os = new OutputStreamWriter(new FileOutputStream(LOGFILE, true));
					// Line format: epoch seconds, numeric level, message.
					os.write(String.format(Locale.ENGLISH, "%d %d: %s\n", System.currentTimeMillis() / 1000, level, message));
				} catch (Exception e) {
					// e writes straight to logcat rather than through logMessage, so a failing
					// file does not recurse.
					e("Unable to write to log file: " + LOGFILE, e);
				} finally {
					if (null != os) {
						try {
							os.close();
						} catch (IOException closeEx) {
						}
					}
				}
			}
		}
	}

	/**
	 * Log a formatted statement.
	 *
	 * @param level           The log level for this statement
	 * @param formatStatement The statement to be formatted
	 * @param args            Items to interpolate
	 */
	public static void logf(int level, String formatStatement, Object... args) {
		log(level, String.format(Locale.ENGLISH, formatStatement, args));
	}

	public static void printStackTrace() {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		for (int i = 3; i < stackTrace.length; ++i) {
			logMessage(Log.DEBUG, stackTrace[i].toString());
		}
	}

	public static boolean setLogFile(String logFileName) {
		if (null == logFileName) {
			LOGFILE = null;
		} else {
			try {
				File file = new File(logFileName);
				// Accepts a writable existing file, or creates a new one in a writable directory.
				if (file.canWrite() || (file.getAbsoluteFile().getParentFile().canWrite() && !file.exists() && file.createNewFile())) {
					LOGFILE = logFileName;
					d("Started log at " + new Date());
					return true;
				}
			} catch (IOException ignore) {
			}
			d("Could not write to selected log file");
			return false;
		}
		// Passing null turns file logging off and always succeeds.
		return true;
	}

	public static void setLogLevel(int level) {
		LOGLEVEL = level;
	}

	/**
	 * Change the tag displayed by CL when debugging.
	 *
	 * @param logTag The tag to use when debugging
	 */
	public static void setLogTag(String logTag) {
		LOGTAG = logTag;
	}

	/**
	 * Log to the default log file (/sdcard/[LOGTAG].log)
	 *
	 * @param toFile Whether or not logging to file is on or not
	 * @return true is logging to file was enabled, false otherwise
	 */
	public static boolean setLogToFile(boolean toFile) {
		return setLogFile(toFile ? ("/sdcard/" + LOGTAG + ".log") : null);
	}
}
