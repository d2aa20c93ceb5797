package au.com.bravarel.cellar.query;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Builds an Abstract Syntax Tree of predicates from parsed JSON structures
 * (maps and lists) that refer to a limited number of operators and columns.
 * This AST can then be turned into SQL.
 * </p>
 * <p>Top level query objects can come in the form of:</p>
 *  
 *  <ol>
 *  <li>An array of predicates</li>
 *  <li>A map representing a single predicate</li>
 *  <li>A map containing an array of predicates</li>
 *  </ol>
 * 
 *
 */
public class PredicateParser {

	/**
	 * Constant names must match the JSON operator strings exactly, because valueOf looks them up
	 * by name.
	 */
	private enum Operators {
		__eq__, __le__, __lt__, __ne__, __gt__, __ge__, __in__, __ilike__, __contains__, __intersects__, __and__, __or__;	
	}
	
	/**
	 * Parses a JSON predicate map and converts it to an Abstract Syntax Tree of predicates
	 * 
	 * @param jsonPredicate the JSON predicate map to parse
	 * @return an AST with the given predicate at the root
	 * @throws ParseException if the operator or value field is missing
	 */
	public static IPredicate parse(Map<?, ?> jsonPredicate) throws ParseException {
		Object columnName = jsonPredicate.get("column_name");
		Object operator = jsonPredicate.get("operator");
		Object value = jsonPredicate.get("value");
		
		// A value map holding "@var" becomes a VariableValue, with its plus and minus entries as
		// whole numbers. A map without "@var" is kept unchanged.
		if (value instanceof Map) {
			Map valueMap = (Map) value;
			String varName = (String)valueMap.get("@var");
			if (varName != null) {
				VariableValue vv = new VariableValue(varName);
				value = vv;
				
				Number plus = (Number)valueMap.get("plus");
				if (plus != null) {
					vv.setPlus(plus.intValue());
				}
				Number minus = (Number)valueMap.get("minus");
				if (minus != null) {
					vv.setMinus(minus.intValue());
				}
			}
		}
		
		if (operator != null && value != null) {
			// An unknown operator makes valueOf throw IllegalArgumentException rather than
			// ParseException. Inside a list, parseList rewraps it.
			Operators op = Enum.<Operators>valueOf(Operators.class, operator.toString());
			switch (op) {
			case __eq__:
				// Every operator except __and__ and __or__ needs column_name, which is
				// dereferenced here.
				return new Comparison.EqualTo(columnName.toString(), value);
			case __le__:
				return new Comparison.LessThanOrEqualTo(columnName.toString(), value);
			case __lt__:
				return new Comparison.LessThan(columnName.toString(), value);
			case __ne__:
				return new Comparison.NotEqualTo(columnName.toString(), value);
			case __gt__:
				return new Comparison.GreaterThan(columnName.toString(), value);
			case __ge__:
				return new Comparison.GreaterThanOrEqualTo(columnName.toString(), value);
			case __in__:
				// __in__, __intersects__, __and__ and __or__ need a list value, or the cast
				// throws.
				return new In(columnName.toString(), (List<?>)value);
			case __ilike__:
				return new Like(columnName.toString(), value.toString());
			case __contains__:
				return new Contains(columnName.toString(), value.toString());
			case __intersects__:
				return new Intersects(columnName.toString(), (List<?>)value);
			case __and__:
				return new And(parseList((List<?>) value));
			case __or__:
				return new Or(parseList((List<?>) value));
			default:
				//Invalid Operator
			}
		} else {
			//Missing operator or value
			throw new ParseException(
				String.format("Must have fields (%s, %s, %s), found (%s)", "column_name", 
					"operator", "value", jsonPredicate.keySet().toString()), 0);
		}
		
		return null;
	}
	
	/**
	 * Parse a JSON list of predicates, building an Abstract Syntax Tree
	 * 
	 * @param items list of JSON predicates to parse
	 * @return An Abstract Syntax Tree representing the parsed list
	 * @throws ParseException if the input list does not contain valid
	 * predicates
	 */
	public static IPredicate parse(List<?> items) throws ParseException {
		// A top-level list is a conjunction, so an empty list renders as "(1)".
		return new And(parseList(items));
	}
	
	private static List<IPredicate> parseList(List<?> items) throws ParseException {
		List<IPredicate> result = new ArrayList<IPredicate>();
		for (Object i : items) {
			if (i instanceof Map) {
				// Any failure in a nested item is rethrown with this item's position as the
				// offset, replacing any inner offset. indexOf finds the first equal item, so equal
				// duplicates report the first position.
				try {
					result.add(PredicateParser.parse((Map)i));
				} catch (Exception e) {
					// Add position of this item in the list being parsed
					// in the exception
					throw new ParseException(e.getMessage(), items.indexOf(i));
				}
			} else if (i instanceof IPredicate) { // Clause is already parsed
				result.add((IPredicate)i);
			} else {
				// Item is neither JSON nor a parsed clause,
				// i.e. invalid
				throw new ParseException(i.getClass().getSimpleName() + 
					" is not a valid predicate or map", items.indexOf(i));
			}
		}
		return result;
	}
	
}
