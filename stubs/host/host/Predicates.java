// Stand-in helper for the replacement server (stands in for the Cellar server's query evaluation):
// evaluates the predicate JSON of Cellar's "find" call against a document. The forms are those
// written by au.com.bravarel.cellar.query: a list is And, {"operator":"__or__","value":[...]} is Or,
// and {"column_name","operator","value"} compares a field (__eq__ __ne__ __gt__ __ge__ __lt__
// __le__ __in__ __ilike__ __contains__ __intersects__); a value {"@var":"now","+":s,"-":s} is the
// current time in seconds.
package host;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class Predicates {
	private Predicates() {
	}

	static boolean matches(Object predicate, Map<?, ?> doc) {
		if (predicate == null) {
			return true;
		}
		if (predicate instanceof List) {
			for (Object p : (List<?>) predicate) {
				if (!matches(p, doc)) {
					return false;
				}
			}
			return true;
		}
		Map<?, ?> p = (Map<?, ?>) predicate;
		String operator = String.valueOf(p.get("operator"));
		Object value = variable(p.get("value"));
		if ("__or__".equals(operator)) {
			for (Object sub : (List<?>) value) {
				if (matches(sub, doc)) {
					return true;
				}
			}
			return false;
		}
		Object field = doc.get(p.get("column_name"));
		switch (operator) {
			case "__eq__":
				return value == null ? field == null : compare(field, value) == 0;
			case "__ne__":
				return value == null ? field != null : field == null || compare(field, value) != 0;
			case "__gt__":
				return field != null && compare(field, value) > 0;
			case "__ge__":
				return field != null && compare(field, value) >= 0;
			case "__lt__":
				return field != null && compare(field, value) < 0;
			case "__le__":
				return field != null && compare(field, value) <= 0;
			case "__in__":
				return field != null && contains((Collection<?>) value, field);
			case "__ilike__":
				return field != null && like(String.valueOf(value)).matcher(String.valueOf(field)).matches();
			case "__contains__":
				return field instanceof Collection && contains((Collection<?>) field, value);
			case "__intersects__":
				if (field instanceof Collection) {
					for (Object v : (Collection<?>) value) {
						if (contains((Collection<?>) field, v)) {
							return true;
						}
					}
				}
				return false;
			default:
				throw new IllegalArgumentException("Unknown operator " + operator);
		}
	}

	private static Object variable(Object value) {
		if (value instanceof Map && "now".equals(((Map<?, ?>) value).get("@var"))) {
			Map<?, ?> v = (Map<?, ?>) value;
			long now = ReplacementServer.now();
			now += v.get("+") instanceof Number ? ((Number) v.get("+")).longValue() : 0;
			now -= v.get("-") instanceof Number ? ((Number) v.get("-")).longValue() : 0;
			return now;
		}
		return value instanceof Map ? Collections.emptyMap() : value;
	}

	/** Numbers (and numeric text against numbers) compare by value, everything else as text. */
	private static int compare(Object a, Object b) {
		if (a instanceof Number || b instanceof Number) {
			try {
				return Double.compare(Double.parseDouble(String.valueOf(a)), Double.parseDouble(String.valueOf(b)));
			} catch (NumberFormatException e) {
				// falls through to text
			}
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return String.valueOf(a).equals(String.valueOf(b)) ? 0 : 1;
		}
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	private static boolean contains(Collection<?> values, Object field) {
		for (Object v : values) {
			if (v != null && compare(field, v) == 0) {
				return true;
			}
		}
		return false;
	}

	/** SQL LIKE without case: % is any run of characters, _ is one. */
	private static Pattern like(String pattern) {
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
	}
}
