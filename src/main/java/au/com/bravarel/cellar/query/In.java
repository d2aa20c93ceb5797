package au.com.bravarel.cellar.query;

import org.json.simple.JSONObject;

import java.util.Collection;

/**
 * A SQL query clause representing a membership test between a column
 * and a collection of constant values.
 * This operator tests if the value in the column is a member of the
 * given collection.
 * 
 */
public class In implements IPredicate {

	/** JSON representation of the in operator */
	public static final String JSON = "__in__";
	
	/** SQL representation of the in operator */
	public static final String SQL = "IN";
	
	private final String columnName;
	private final Collection<?> values;
	
	/**
	 * Constructs a SQL WHERE clause that tests if the value in the column
	 * specified by &lt;column_name&gt; is one of &lt;values&gt;.
	 * 
	 * @param columnName the name of the column to test
	 * @param values collection of values against which to test for containment
	 */
	public In(String columnName, Collection<?> values) {
		this.columnName = columnName;
		this.values = values;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject operation = new JSONObject();
		operation.put("column_name", columnName);
		operation.put("operator", In.JSON);
		operation.put("value", VariableValue.objectToJSONSafeValue(values));
		return operation;
	}

	@Override
	public String toSQL() {
		// Every value is quoted as text, so 5 becomes '5'. Each value must be non-null because
		// toString is called on it.
		StringBuilder sb = new StringBuilder(String.format("%s %s (", quoteIdentifier(columnName), SQL));
		for (Object value : values) {
			sb.append(String.format("'%s',", value.toString().replace("'", "''")));
		}
		// Drops the trailing comma left by the loop, so ('a','b',) becomes ('a','b'). An empty
		// collection yields "col" IN ().
		if (values.size() > 0) {
			sb.deleteCharAt(sb.lastIndexOf(","));
		}
		sb.append(')');
		
		return sb.toString();
	}

	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

}
