package au.com.bravarel.cellar.query;

import org.json.simple.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * A SQL query clause representing an AND operator connecting two or more sub-clauses.
 * 
 */
public class And extends ArrayList<IPredicate> implements IPredicate {
	
	/** JSON representation of the AND operator */
	public static final String JSON = "__and__";
	
	/** SQL representation of the AND operator */
	public static final String SQL = "AND";
	
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs an AND clause with no sub-clauses
	 */
	public And() {
		super();
	}
	
	/**
	 * Constructs an AND clause with the specified initial capacity
	 * 
	 * @param initialCapacity the initial capacity of the AND clause
	 */
	public And(int initialCapacity) {
		super(initialCapacity);
	}
	
	/**
	 * Constructs an AND clause with the specified list of sub-clauses
	 * 
	 * @param predicates the list of sub-clauses
	 */
	public And(IPredicate... predicates) {
		super(Arrays.asList(predicates));
	}
	
	/**
	 * Constructs an AND clause containing all of the sub-clauses in the
	 * specified {@link Collection}
	 * 
	 * @param c the collection of sub-clauses
	 */
	public And(Collection<? extends IPredicate> c) {
		super(c);
	}

	@Override
	public String toSQL() {
		// Renders as "(1 AND (a) AND (b))". The leading 1 is the identity for AND, so every
		// sub-clause gets the same " AND (...)" prefix. An empty clause gives "(1)", which matches
		// every row.
		int predicateCount = this.size();
		if (predicateCount == 0) {
			return "(1)";
		}  else if (predicateCount == 1) {
			return "(" + this.get(0).toSQL() + ")";
		}  else {
			StringBuilder sb = new StringBuilder("(1");
			for (IPredicate p : this) {
				sb.append(" ").append(SQL).append(" (").append(p.toSQL()).append(")");
			}
			sb.append(")");
			return sb.toString();
		}
	}
	
	@Override
	public JSONArray toJSON() {
		// Nested And children are spliced in, so And(a, And(b, c)) writes [a, b, c], and parsing
		// that list yields an equivalent flat And.
		JSONArray expression = new JSONArray();
		for (IPredicate p : this) {
			// Nested AND clauses are flattened into this list
			if (p instanceof And) {
				expression.addAll(((And) p).toJSON());
			} else {
				expression.add(p.toJSON());
			}
		}
		return expression;
	}
}
