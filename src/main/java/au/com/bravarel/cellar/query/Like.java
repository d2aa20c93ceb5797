package au.com.bravarel.cellar.query;

import org.json.simple.JSONObject;

/**
 * A SQL query clause representing a string search predicate.
 * This operator returns true if the string in the column
 * specified by &lt;column_name&gt; matches the given value.
 *
 */
public class Like implements IPredicate {

	/** JSON string representing the equivalent operation */
	public static final String JSON = "__ilike__"; // i.e. case insenstive like
	
	/** SQL string representing the LIKE operator */
	public static final String SQL = "LIKE";
	
	private final String columnName;
	private final String value;
	
	/**
	 * Constructs a SQL WHERE clause that tests if the string in the column
	 * specified by &lt;column_name&gt; matches the value supplied.
	 * 
	 * @param columnName the name of the column to use in the search
	 * @param value the string to search for in the column
	 */
	public Like(String columnName, String value) {
		this.columnName = columnName;
		// Wrapped in % at construction, so "ab" becomes "%ab%" and matches any text containing it.
		// Any % or _ in the input keeps its wildcard meaning.
		this.value = String.format("%%%s%%", value);
	}

	@Override
	public JSONObject toJSON() {
		JSONObject operation = new JSONObject();
		operation.put("column_name", columnName);
		operation.put("operator", Like.JSON);
		operation.put("value", String.format("%s", 
			VariableValue.objectToJSONSafeValue(value)));
		return operation;
	}

	@Override
	public String toSQL() {
		// Single quotes are doubled so the pattern stays inside the literal.
		return String.format("%s %s '%s'", quoteIdentifier(columnName), SQL, value.replace("'", "''"));
	}

	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

}
