package au.com.bravarel.cellar.query;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * A SQL query clause representing a logical OR operator
 * connecting two or more sub-clauses.
 * 
 */
public class Or extends ArrayList<IPredicate> implements IPredicate {
	
	/** JSON representation of the OR operator */
	public static final String JSON = "__or__";
	
	/** SQL representation of the OR operator */
	public static final String SQL = "OR";
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructs an empty OR clause
	 */
	public Or() {
		super();
	}
	
	/**
	 * Constructs an OR clause with the specified initial capacity
	 * 
	 * @param initialCapacity the initial capacity of the OR clause
	 */
	public Or(int initialCapacity) {
		super(initialCapacity);
	}
	
	/**
	 * Constructs an OR clause with the specified list of sub-clauses
	 * 
	 * @param predicates the list of sub-clauses
	 */
	public Or(IPredicate... predicates) {
		super(Arrays.asList(predicates));
	}

	/**
	 * Constructs an OR clause with the specified {@link Collection}
	 * 
	 * @param c the {@link Collection} of sub-clauses
	 */
	public Or(Collection<? extends IPredicate> c) {
		super(c);
	}

	@Override
	public Object toJSON() {
		//Unlike And, which is written as a plain list of predicates,
		//Or is written as an operator map holding the list of its sub-predicates.
		JSONArray predicates = new JSONArray();
		for (IPredicate p : this) {
			predicates.add(p.toJSON());
		}
		
		// No column_name is written, and the parser never reads one for __or__. Nested Or children
		// stay nested, unlike And.
		JSONObject operation = new JSONObject();
		operation.put("operator", "__or__");
		operation.put("value", predicates);
		return operation;
	}
	
	@Override
	public String toSQL() {
		// Renders as "(0 OR (a) OR (b))". The leading 0 is the identity for OR, so each sub-clause
		// gets the same prefix. An empty clause gives "(0)", which matches no row.
		int predicateCount = this.size();
		if (predicateCount == 0) {
			return "(0)";
		}  else if (predicateCount == 1) {
			return "(" + this.get(0).toSQL() + ")";
		}  else {
			StringBuilder sb = new StringBuilder("(0");
			for (IPredicate p : this) {
				sb.append(" ").append(SQL).append(" (").append(p.toSQL()).append(")");
			}
			sb.append(")");
			return sb.toString();
		}
	}
}
