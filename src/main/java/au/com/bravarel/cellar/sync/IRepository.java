package au.com.bravarel.cellar.sync;

import au.com.bravarel.cellar.data.IDataStore;

import java.util.Collection;

/**
 * A place bottles are synchronised from, into the given data stores.
 */
public interface IRepository {

    boolean sync(Progress progress, IDataStore... targets);

    /**
     * @param channels the channels to sync; null or empty means the default
     */
    boolean sync(Collection<String> channels, Progress progress, IDataStore... targets);

    boolean cancel();

    boolean hasSynced();

    boolean isUpdating();
}
