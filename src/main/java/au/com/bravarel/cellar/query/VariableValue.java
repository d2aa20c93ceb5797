package au.com.bravarel.cellar.query;

import java.util.HashMap;

public class VariableValue {
	public static Object objectToJSONSafeValue(Object value) {
		if (value instanceof VariableValue) {
			VariableValue variable = ((VariableValue)value);
			HashMap map = new HashMap();
			// Offsets are written under the "plus" and "minus" keys. A null offset is left out.
			map.put("@var", variable.name);
			if (variable.plus != null) {
				map.put("plus", variable.plus);
			}
			if (variable.minus != null) {
				map.put("minus", variable.minus);
			}
			return map;
		}
		return value;
	}
	
	private String name;
	
	private Integer plus;
	private Integer minus;
	
	public VariableValue(String name) {
		super();
		this.name = name;
	}
	
	public void setMinus(Integer minus) {
		this.minus = minus;
	}
	
	public void setPlus(Integer plus) {
		this.plus = plus;
	}
	
	@Override
	public String toString() {
		// "now" resolves to the current time in seconds, shifted by plus/minus
		if ("now".equals(name)) {
			// Seconds since the epoch, read each time toSQL runs. For example, plus 3600 gives one
			// hour ahead. Other names render as an empty string.
			long now = (System.currentTimeMillis()/1000);
			if (plus != null) {
				now += plus;
			}
			if (minus != null) {
				now -= minus;
			}
			return Long.valueOf(now).toString();
		}
		return "";
	}
}
