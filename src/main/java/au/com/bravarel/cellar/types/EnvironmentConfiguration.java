/*
 * Reads application settings, by key, from the appconf object inside a configuration bottle.
 */
package au.com.bravarel.cellar.types;

import java.util.Map;

public class EnvironmentConfiguration 
	extends Bottle
{
	public static final String ID = "EnvironmentConfiguration|Configuration";

	private static final String APPCONF = "appconf";

	public EnvironmentConfiguration(Map<Object, Object> content)
	{
		super(content);
	}
	
	public String getConfig(String key)
	{
		return getString(APPCONF, key);
	}

	/**
	 * Follows appconf, then key, then docid, giving null if any step is missing.
	 */
	public String getConfigDocid(String key)
	{
		return getString(APPCONF, key, FIELD_DOCUMENT_ID);
	}

	public Map<?, ?> getConfigMap(String key)
	{
		Object value = get(APPCONF, key);

		if (value instanceof Map<?, ?>)
		{
			return (Map<?, ?>) value;
		}

		return null;
	}
}
