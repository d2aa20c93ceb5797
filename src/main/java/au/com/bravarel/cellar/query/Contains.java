package au.com.bravarel.cellar.query;

import org.json.simple.JSONObject;

/**
 * A SQL query clause representing a containment test between a column
 * and a constant value.
 * This operator tests if the constant value is a member of the array 
 * contained in the column.
 * 
 */
public class Contains implements IPredicate {
	
	/** JSON representation of the contains operator */
	public static final String JSON = "__contains__";
	
	/** SQL representation of the contains operator */
	public static final String SQL = "IN";
	
	private final String columnName;
	private final String value;
	
	/**
	 * Constructs a SQL WHERE clause that tests if the array in the column
	 * specified by &lt;column_name&gt; contains the value &lt;value&gt;.
	 * 
	 * @param columnName the name of the column to test
	 * @param value the value to test for containment
	 */
	public Contains(String columnName, String value) {
		this.columnName = columnName;
		this.value = value;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject operation = new JSONObject();
		operation.put("column_name", columnName);
		operation.put("operator", Contains.JSON);
		operation.put("value", VariableValue.objectToJSONSafeValue(value));
		return operation;
	}
	
	@Override
	public String toSQL() {
		// Matches rows whose docid appears in "<col>_link" under a list_id that has value as an
		// item in "<col>_list". For column tags this reads the "tags_link" and "tags_list" tables.
		// Single quotes in value are doubled.
		return String.format("%s %s (SELECT id FROM %s WHERE list_id IN " +
			"(SELECT list_id FROM %s WHERE item_value = '%s'))", "docid", 
			SQL, quoteIdentifier(columnName + "_link"), quoteIdentifier(columnName + "_list"),
			value.replace("'", "''"));
	}

	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
}
