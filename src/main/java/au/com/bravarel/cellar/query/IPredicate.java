package au.com.bravarel.cellar.query;

/**
 * A query clause, written as JSON for a remote source or as SQL for a local one.
 */
public interface IPredicate {

	/**
	 * @return the json-simple form of this clause
	 */
	Object toJSON();

	/**
	 * @return this clause as a SQL WHERE fragment
	 */
	String toSQL();
}
