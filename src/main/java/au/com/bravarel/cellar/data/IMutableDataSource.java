package au.com.bravarel.cellar.data;

import au.com.bravarel.cellar.types.Bottle;

import java.util.Collection;
import java.util.Date;

/**
 * A data source that is also a sink, and so can take part in a two-way sync.
 */
public interface IMutableDataSource extends IDataSource, IDataSink {

	/**
	 * The bottles modified locally after since (all of them when since is null).
	 */
	Collection<Bottle> getModified(Date since, String channel);

	/**
	 * Stores the bottles the server sent back, replacing the local copies they came from.
	 */
	void resolveSynchronized(Collection<Bottle> serverBottles, String channel);
}
