package au.gov.priravex.tmr.traffic.util;

/**
 * Something that tells its listeners when it has changed.
 */
public interface Observable {

    void addModifiedListener(ModifiedListener listener);

    boolean removeModifiedListener(ModifiedListener listener);

    interface ModifiedListener {
        /**
         * The source is the list or item that changed. Returns true if the listener acted on it.
         */
        boolean onModified(Observable source);
    }
}
