package au.com.bravarel.cellar.data;

/**
 * What every data source and data sink has in common.
 */
public interface IDataStore {

	boolean updateAvailability();

	void close();
}
