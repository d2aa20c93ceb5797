package au.com.bravarel.cellar.data;

import au.com.bravarel.cellar.ISummaryList;
import au.com.bravarel.cellar.query.IPredicate;
import au.com.bravarel.cellar.types.Bottle;

import java.util.Collection;
import java.util.List;

/**
 * A source of {@link Bottle}s that can be read and queried.
 */
public interface IDataSource extends IDataStore {

	/**
	 * Adds a summary of every match to predicateMatches; returns true if the query could be run.
	 */
	boolean find(Collection<String> types, IPredicate predicate, ISummaryList<?> predicateMatches);

	/**
	 * Returns the matching bottles, or null if the source could not answer.
	 */
	List<Bottle> find(Collection<String> types, IPredicate predicate);

	List<Bottle> findAll(String type);

	Bottle get(String id);

	List<Bottle> getAll(Collection<String> ids);

	boolean containsId(String id);

	Collection<String> getTypes();

	boolean isRemote();
}
