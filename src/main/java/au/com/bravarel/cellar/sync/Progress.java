package au.com.bravarel.cellar.sync;

import android.os.Message;

import au.com.bravarel.cellar.util.CL;

import java.util.Collection;
import java.util.Collections;

/** A class used to report progress of a data sync<br/>
 * <br/>
 * This is used to report progress, and can be viewed on a GUI.<br/>
 * You can report errors directly to the user, and can simulate the effects of nesting. */
public abstract class Progress {

    /**
     * Handler message codes; they only need to differ from each other.
     */
    private static final int START = 10;
    private static final int END = 11;
    private static final int PROGRESS = 16;
    private static final int ERROR = 13;

    private static final int MODE_FULL = 0;
    private static final int MODE_PARTIAL = 1;

    /**
     * In partial mode, begin, end and reportProgress refer to the current part and are mapped into
     * the window from partialMin to partialMax of the overall max.
     */
    private int mode = MODE_FULL;
    private int partialMin = 0;
    private int partialMax = 0;
    private int subMax = -1;
    private int max = -1;
    private final Handler handler;

    public Progress() {
        this(false);
    }

    protected Progress(boolean disabled) {
        // A Handler made this way binds to the creating thread's Looper, so an enabled Progress
        // must be created on a Looper thread and its callbacks run there. A disabled one calls
        // back on the reporting thread.
        handler = disabled ? null : new Handler(this);
    }

    public synchronized void begin(int count) {
        if (mode == MODE_FULL) {
            max = count;
            if (handler == null) {
                onStart(count);
            } else {
                handler.obtainMessage(START, count, 0).sendToTarget();
            }
        } else {
            // Inside a part, begin only sets that part's scale, and no start is sent.
            subMax = count;
        }
    }

    synchronized void beginPartial(int count) {
        mode = MODE_PARTIAL;
        max = count;
        partialMin = partialMax = 0;
        if (handler == null) {
            onStart(count);
        } else {
            handler.obtainMessage(START, count, 0).sendToTarget();
        }
    }

    public synchronized void end(boolean success, String message) {
        if (mode == MODE_FULL) {
            if (handler == null) {
                onEnd(success, message == null ? null : Collections.singletonList(message));
            } else {
                handler.obtainMessage(END, success ? 1 : 0, 0,
                        message == null ? null : Collections.singletonList(message)).sendToTarget();
            }
        } else {
            // Ending a part reports its full count, which moves overall progress to partialMax.
            reportProgress(subMax);
        }
    }

    synchronized void endPartial(boolean success, Collection<String> messages) {
        if (handler == null) {
            onEnd(success, messages);
        } else {
            handler.obtainMessage(END, success ? 1 : 0, 1, messages).sendToTarget();
        }
        mode = MODE_FULL;
    }

    synchronized void newPart(int size) {
        // With max 23000, newPart(1000) and then newPart(10000) give windows 0 to 1000 and 1000 to
        // 11000.
        newPartWithMax(partialMax + size);
    }

    synchronized void newPartWithMax(int mx) {
        if (mx >= partialMin) {
            partialMin = partialMax;
            // The window is capped at max, so progress never passes the total given to
            // beginPartial.
            partialMax = Math.min(mx, max);
        }
    }

    /** Invoked when a sync activity has started
     *
     * @param max A hint as how big the progress is */
    public abstract void onStart(int max);

    /** Invoked when a sync activity has ended
     *
     * @param success True if the sync was successful */
    public abstract void onEnd(boolean success, Collection<String> messages);

    /** Invoked when a sync activity wants to update its progress
     *
     * @param progress The amount of the progress to update */
    public abstract void onProgress(int progress);

    /** Invoked when a sync operation has an exception<br/>
     * Be aware that the sync operation may not end with an error, so don't rely on end being called to handle any display shutdowns which may need to happen
     *
     * @param e The generating exception */
    public void onError(Exception e) {

    }

    /** Report progress
     *
     * @param progress The current aggregate progress (must be < the max passed to begin) */
    public synchronized void reportProgress(int progress) {
        if (mode == MODE_PARTIAL) {
            // With window 1000 to 11000 and subMax 4000, progress 1000 gives 10000 * 1000 / 4000 +
            // 1000 = 3500.
            progress = (int) ((float) (partialMax - partialMin) * (float) progress / (float) subMax) + partialMin;
        }
        if (handler == null) {
            onProgress(progress);
        } else {
            handler.obtainMessage(PROGRESS, progress, 0).sendToTarget();
        }
    }

    /** Report an error */
    public synchronized void reportError(Exception e) {
        if (handler == null) {
            onError(e);
        } else {
            handler.obtainMessage(ERROR, e).sendToTarget();
        }
    }

    /** Dummy progress, for when you don't care about sync updates */
    public static final Progress IGNORE = new Progress(true) {
        @Override
        public void onStart(int max) {
        }

        @Override
        public void onEnd(boolean success, Collection<String> messages) {
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        void newPartWithMax(int max) {
        }

        @Override
        void beginPartial(int max) {
        }

        @Override
        void endPartial(boolean success, Collection<String> messages) {
        }

        @Override
        public void begin(int max) {
        }

        @Override
        public void end(boolean success, String message) {
        }

        @Override
        public void reportError(Exception e) {
        }
    };

    private static class Handler extends android.os.Handler {

        private final Progress progress;

        public Handler(Progress progress) {
            this.progress = progress;
        }

        @Override
        public void handleMessage(Message msg) {
            // Locking on the Progress keeps callbacks from interleaving with reporting calls.
            synchronized (progress) {
                switch (msg.what) {
                case START:
                    progress.onStart(msg.arg1);
                    break;

                case END:
                    Collection<String> messages = Collections.emptyList();
                    if (msg.obj instanceof Collection) {
                        messages = (Collection<String>) msg.obj;
                    }
                    progress.onEnd(msg.arg1 != 0, messages);
                    break;

                case PROGRESS:
                    progress.onProgress(msg.arg1);
                    break;

                case ERROR:
                    progress.onError((Exception) msg.obj);
                    break;

                default:
                    break;
                }
            }
        }
    }

    public static class LogProgress extends Progress {

        private int max;

        public LogProgress() {
            // With the handler disabled, logging happens on the reporting thread.
            super(true);
        }

        @Override
        public void onStart(int max) {
            this.max = max;
            CL.d("Started: " + max);
        }

        @Override
        public void onEnd(boolean success, Collection<String> messages) {
            CL.df("End (%s) (%s)", success ? "successful" : "not successful", String.valueOf(messages));
        }

        @Override
        public void onProgress(int progress) {
            CL.df("%d/%d = %.2f%%", progress, max, progress * 100.0F / max);
        }

        @Override
        public void onError(Exception e) {
            CL.e("Error updating", e);
        }
    }
}
