package au.com.bravarel.cellar.query;

import org.json.simple.JSONObject;

import java.util.Collection;
import java.util.List;

/**
 * A query clause representing an intersect predicate involving a collection of values.
 *
 */
public class Intersects implements IPredicate {
	
	/** JSON representation of the intersects operator */
	public static final String JSON = "__intersects__";
	
	/** SQL representation of the intersects operator */
	public static final String SQL = ">";
	
	private final String columnName;
	private final Collection<?> values;
	
	/**
	 * Constructs a SQL WHERE clause that tests if the list stored for the column
	 * specified by &lt;column_name&gt; shares any item with &lt;values&gt;.
	 * 
	 * @param columnName the name of the column to test
	 * @param values collection of values against which to test for intersection
	 */
	public Intersects(String columnName, List<?> values) {
		this.columnName = columnName;
		this.values = values;
	}

	@Override
	public Object toJSON() {
		JSONObject operation = new JSONObject();
		operation.put("column_name", columnName);
		operation.put("operator", Intersects.JSON);
		operation.put("value", VariableValue.objectToJSONSafeValue(values));
		return operation;
	}

	/**
	 * Counts the row's "<col>_link" rows whose list_id holds any of the values in "<col>_list". The
	 * predicate holds when that count is above 0, which is what the SQL constant is used for.
	 */
	@Override
	public String toSQL() {
			StringBuilder sb = new StringBuilder(40);
			sb.append('(');
			for (Object value : values) {
				sb.append(String.format("'%s',", value.toString().replace("'", "''")));
			}
			// The trailing comma is removed as in In. Every value is quoted as text, so an empty
			// collection yields IN ().
			if (values.size() > 0) {
				sb.deleteCharAt(sb.lastIndexOf(","));
			}
			sb.append(')');
			
		return String.format("(SELECT COUNT(id) FROM %s WHERE id = docid AND list_id IN "
			+ "(SELECT list_id FROM %s WHERE item_value IN %s)) %s 0", 
			quoteIdentifier(columnName + "_link"), quoteIdentifier(columnName + "_list"),
			sb.toString(), SQL);
	}

	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
}
