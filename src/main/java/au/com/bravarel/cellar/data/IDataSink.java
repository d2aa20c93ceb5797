package au.com.bravarel.cellar.data;

import au.com.bravarel.cellar.types.Bottle;

import java.util.Collection;
import java.util.Date;

/**
 * A store that {@link Bottle}s can be written to and removed from.
 */
public interface IDataSink extends IDataStore {

	void put(Bottle bottle);

	void put(Date expiry, Bottle bottle);

	void putAll(Collection<? extends Bottle> bottles);

	void putAll(Date expiry, Collection<? extends Bottle> bottles);

	void remove(String id);

	void clear();

	void setBottleValidator(BottleValidator validator);
}
