package au.com.bravarel.cellar.query;

import java.util.Collections;

/**
 * A SQL query clause that always evaluates to true, i.e. a 
 * tautology.
 * 
 */
public class Tautology implements IPredicate {

	@Override
	public Object toJSON() {
		// An empty list parses back to an empty And, which also renders as "(1)".
		return Collections.emptyList();
	}

	@Override
	public String toSQL() {
		return "(1)";
	}

}
