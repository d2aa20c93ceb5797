package au.com.bravarel.cellar.query;

import org.json.simple.JSONObject;

/**
 * A base class for all SQL query clauses that represent a binary
 * comparison of a column name and a constant value.
 * I.e. &lt;column_name&gt; &lt;operator&gt; &lt;value&gt;
 * The constant value may be numeric or string.
 * 
 */
public abstract class Comparison implements IPredicate {

	/**
	 * Class representing the equal-to operator.
	 * 
	 */
	public static class EqualTo extends Comparison {
		
		/** JSON representation of the equal-to operator */
		public static final String JSON = "__eq__";
		
		/** SQL representation of the equal-to operator */
		public static final String SQL = "=";
		
		/**
		 * Constructs a SQL WHERE clause that checks that
		 * &lt;column_name&gt; equals &lt;value&gt;
		 * @param columnName the name of the column on the
		 * left-hand side of the equals expression
		 * @param value the value of the right-hand side of
		 * the equals expression
		 */
		public EqualTo(String columnName, Object value) {
			super(columnName, SQL, JSON, value);
		}
		
		@Override
		public String toSQL() {
			// "= NULL" is never true in SQL, so a null value needs IS NULL to match anything.
			if (value == null) {
				return String.format("%s IS NULL", quoteIdentifier(columnName));
			} else {
				return super.toSQL();
			}
		}
	}
	
	/**
	 * Class representing the not-equal-to operator.
	 * 
	 */
	public static class NotEqualTo extends Comparison {

		/** JSON representation of the not-equal-to operator */
		public static final String JSON = "__ne__";

		/** SQL representation of the not-equal-to operator */
		public static final String SQL = "!=";

		/**
		 * Constructs a SQL WHERE clause that checks that
		 * &lt;column_name&gt; does not equal &lt;value&gt;.
		 * @param columnName the name of the column on the
		 * left-hand side of the not-equals expression
		 * @param value the value of the right-hand side of
		 * the not-equals expression
		 */
		public NotEqualTo(String columnName, Object value) {
			super(columnName, SQL, JSON, value);
		}

		@Override
		public String toSQL() {
			// "!= NULL" is never true in SQL either, so a null value maps to IS NOT NULL.
			if (value == null) {
				return String.format("%s IS NOT NULL", quoteIdentifier(columnName));
			} else {
				return super.toSQL();
			}
		}
	}
	
	/**
	 * Class representing the greater-than operator.
	 * 
	 */
	public static class GreaterThan extends Comparison {
		
		/** JSON representation of the greater-than operator */
		public static final String JSON = "__gt__";
		
		/** SQL representation of the greater-than operator */
		public static final String SQL = ">";
		
		/**
		 * Constructs a SQL WHERE clause that checks that
		 * &lt;column_name&gt; is greater than &lt;value&gt;
		 * @param columnName the name of the column on the
		 * left-hand side of the greater-than expression
		 * @param value the value of the right-hand side of the
		 * greater-than expression
		 */
		public GreaterThan(String columnName, Object value) {
			super(columnName, SQL, JSON, value);
		}
	}
	
	/**
	 * Class representing the greater-than-or-equal-to
	 * operator.
	 * 
	 */
	public static class GreaterThanOrEqualTo extends Comparison {
		
		/** JSON representation of the greater-than-or-equal-to operator */
		public static final String JSON = "__ge__";
		
		/** SQL representation of the greater-than-or-equal-to operator */
		public static final String SQL = ">=";
		
		/**
		 * Constructs a SQL WHERE clause that checks that 
		 * &lt;column_name&gt; is greater than or equal to
		 * &lt;value&gt;
		 * @param columnName the name of the column on the
		 * left-hand side of the greater-than-or-equals-to
		 * expression
		 * @param value the value of the right-hand side of the
		 * greater-than-or-equals-to expression
		 */
		public GreaterThanOrEqualTo(String columnName, Object value) {
			super(columnName, SQL, JSON, value);
		}
	}
	
	/**
	 * Class representing the less-than operator.
	 * 
	 */
	public static class LessThan extends Comparison {
		
		/** JSON representation of the less-than operator */
		public static final String JSON = "__lt__";
		
		/** SQL representation of the less-than operator */
		public static final String SQL = "<";
		
		/**
		 * Constructs a SQL WHERE clause that checks that
		 * &lt;column_name&gt; is less than &lt;value&gt;
		 * @param columnName the name of the column on the
		 * left-hand side of the less-than expression
		 * @param value the value of the right-hand side of the
		 * less-than expression
		 */
		public LessThan(String columnName, Object value) {
			super(columnName, SQL, JSON, value);
		}
	}
	
	/**
	 * Class representing the less-than-or-equal-to
	 * operator.
	 *
	 */
	public static class LessThanOrEqualTo extends Comparison {
		
		/** JSON representation of the less-than-or-equal-to operator */
		public static final String JSON = "__le__";
		
		/** SQL representation of the less-than-or-equal-to operator */
		public static final String SQL = "<=";
		
		/**
		 * Constructs a SQL WHERE clause that checks that
		 * &lt;column_name&gt; is less than or equal to
		 * &lt;value&gt;
		 * @param columnName the name of the column on the
		 * left-hand side of the less-than-or-equals-to
		 * expression
		 * @param value the value of the right-hand side of the
		 * less-than-or-equals-to expression
		 */
		public LessThanOrEqualTo(String columnName, Object value) {
			super(columnName, SQL, JSON, value);
		}

	}
	
	/** JSON representation of the comparison operator */
	protected final String jsonOperator;
	
	/** name of the column being compared */
	protected final String columnName;
	
	/** SQL representation of the comparison operator */
	protected final String sqlOperator;
	
	/** value used in the comparison*/
	protected final Object value;
	
	/**
	 * Constructs a SQL WHERE clause that checks that
	 * &lt;columnName&gt; &lt;sqlOperator&gt; &lt;value&gt;
	 * @param columnName name of the column in the left-hand
	 * side of the comparison expression
	 * @param sqlOperator SQL representation of the
	 * comparison operator
	 * @param jsonOperator JSON representation of the
	 * comparison operator
	 * @param value value in the right-hand side of the 
	 * comparison expression
	 */
	public Comparison(String columnName, String sqlOperator, String jsonOperator, Object value) {
		// The operator strings come from the subclass constants, so SQL and JSON forms stay paired
		// for each operator.
		this.columnName = columnName;
		this.sqlOperator = sqlOperator;
		this.jsonOperator = jsonOperator;
		this.value = value;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject operation = new JSONObject();
		operation.put("column_name", columnName);
		operation.put("operator", jsonOperator);
		// A VariableValue is turned into a map here so the result holds only plain JSON values.
		operation.put("value", VariableValue.objectToJSONSafeValue(value));
		return operation;
	}

	@Override
	public String toSQL() {
		// Requires a non-null value. The parser never passes null, and EqualTo and NotEqualTo
		// handle null before calling this.
		Class valueClass = value.getClass();
		// Numbers are written unquoted and the column is cast, so "age" > 9 compares numerically;
		// as text, '10' sorts below '9'. Everything else, including VariableValue, becomes a
		// quoted string literal.
		if (Number.class.isAssignableFrom(valueClass)) {
			return String.format("CAST(%s AS NUMERIC) %s %s", quoteIdentifier(columnName), sqlOperator, value.toString());
		}
		// Booleans are stored as 1 or 0, so they are compared as numbers too.
		if (value instanceof Boolean) {
			return String.format("%s %s %d", quoteIdentifier(columnName), sqlOperator, ((Boolean) value) ? 1 : 0);
		}
		// Quotes are doubled so the value stays inside the SQL string literal
		return String.format("%s %s '%s'", quoteIdentifier(columnName), sqlOperator, value.toString().replace("'", "''"));
	}

	/**
	 * Wraps the name in double quotes and doubles any embedded quote, so my"col becomes "my""col"
	 * and stays one identifier.
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

}
