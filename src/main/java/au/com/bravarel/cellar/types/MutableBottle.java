package au.com.bravarel.cellar.types;

import android.os.Parcel;

import au.com.bravarel.cellar.Cellar;
import au.com.bravarel.cellar.util.SimpleCreator;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class MutableBottle
	extends Bottle
{
	/**
	 * Local ids look like "Type|.local.<32 hex chars>". isNew depends on this prefix following the
	 * '|'.
	 */
	private static final String DOCUMENT_ID_FORMAT = "%s|.local.%s";
	private static final String LOCAL_PREFIX = ".local.";

	public static final Creator<MutableBottle> CREATOR = new SimpleCreator<MutableBottle>(MutableBottle.class);

	private static final String DEFAULT_TYPE = "Document";

	public MutableBottle(Class<?> klazz)
	{
		this(klazz.getSimpleName());
	}

	public MutableBottle(Map<Object, Object> content)
	{
		// Copies the map so that changes never write into the caller's map.
		super(new HashMap<Object, Object>(content));
		
		if (getType() == null)
		{
			content.put(FIELD_TYPE, DEFAULT_TYPE);
		}

		if (getId() == null)
		{
			generateId();
		}
	}
		
	public MutableBottle(Parcel in)
	{
		super(in);
	}

	public MutableBottle(String type)
	{
		super(new HashMap<Object, Object>());

		if (type == null)
		{
			type = DEFAULT_TYPE;
		}

		// Must be set first as this is used when generating id.
		
		content.put(FIELD_TYPE, type);
		// The type was written straight to content above, because put rejects the type key.
		generateId();
		updateModified();
	}

	/**
	 * Clears the document and sets the id to null.  This effectively
	 * means that the previous DOCUMENT id is lost, although you can
	 * retrieve it if you have a reference to the original bottle.
	 * 
	 * @see Bottle#clear()
	 */
	
	@Override
	public void clear()
	{
		// Keeps only the type and does not update localmtime, unlike put.
		String type = getType();
		
		content.clear();
		content.put(FIELD_TYPE, type);
		clearCache();
	}
	
	/**
	 * Subclasses should override this to clear cached values that
	 * rely on names of content components.
	 */
	
	public void clearCache()
	{
		;
	}
	
	/**
	 * Can be used to mark the bottle for deletion.
	 */
	
	public void delete()
	{
		// Unless the compat flag keeps the content, a deleted bottle shrinks to its type and id
		// plus the delete flag.
		if (!Cellar.COMPAT_KEEP_ON_DELETE)
		{
			String id = getId();
			String type = getType();
			
			content.clear();
			content.put(FIELD_TYPE, type);
			content.put(FIELD_DOCUMENT_ID, id);
		}
		
		content.put(FIELD_SHOULD_DELETE, true);
		updateModified();
		clearCache();
	}

	private void generateId()
	{
		// 32 lower-case hex characters.
		String id = UUID.randomUUID().toString().replace("-", "").toLowerCase();
				
		content.put(FIELD_DOCUMENT_ID, String.format(Locale.ENGLISH, DOCUMENT_ID_FORMAT, getType(), id));
	}

	/**
	 * Determines if the bottle is locally created or from the server.
	 * 
	 * @return true if this bottle is locally created
	 */
	
	public boolean isNew()
	{
		String id = getId();
		
		// An id without '|' gives indexOf -1, so the whole id is checked for the prefix.
		return id.substring(id.indexOf('|') + 1).startsWith(LOCAL_PREFIX);
	}
	
	/**
	 * Sets the modified date even if value is already stored!
	 */
	
	@Override
	public Object put(Object key, Object value)
	{
		if (FIELD_TYPE.equals(key))
		{
			throw new IllegalArgumentException("Cannot change type of document");
		}
				
		// The stamp is written before the value, so a put of localmtime itself keeps the caller's
		// value.
		updateModified();
		value = content.put(key, value);
		clearCache();
				
		return value;
	}

	/**
	 * Sets the modified date even if values are already stored!
	 */
	
	@Override
	public void putAll(Map<? extends Object, ? extends Object> map)
	{
		Object type = map.get(FIELD_TYPE);
		
		if ((type != null) && !type.equals(getType()))
		{
			throw new IllegalArgumentException("Cannot change type of document");
		}

		updateModified();
		content.putAll(map);
		clearCache();
	}

	public void putBoolean(String key, boolean value)
	{
		put(key, new Boolean(value));
	}

	/**
	 * Put Date as a double.
	 */
	
	public void setDate(String key, Date date)
	{
		// Stored as double seconds, which matches what getDate reads back.
		put(key, (date == null) 
				? null 
				: Double.valueOf(date.getTime() / 1000.0));
	}
	
	public void putFloat(String key, float value)
	{
		put(key, new Float(value));
	}

	public void putInt(String key, int value)
	{
		put(key, new Integer(value));
	}

	@Override
	public Object remove(Object key)
	{
		// Does not touch localmtime, unlike put.
		Object value = content.remove(key); 

		clearCache();
		
		return value;
	}
	
	private void updateModified()
	{
		// Whole seconds as a Long. getDate reads it through Number, as it does the Double values
		// from setDate.
		content.put(FIELD_LOCAL_MODIFIED, System.currentTimeMillis() / 1000L);
	}
	
	public void setName(String name)
	{
		// Writes straight to content, so localmtime is not updated.
		content.put(FIELD_NAME, name);
		clearCache();
	}
}
