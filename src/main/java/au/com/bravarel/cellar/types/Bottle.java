/*
 * Wraps a parsed JSON object as a read-only Map keyed by field names, with typed getters that
 * convert stored values and walk nested maps and lists by path. Content comes from a map, a JSON
 * string or reader, or a Parcel. When parsing fails, the shared INVALID_MAP is kept, and isValid
 * detects it by identity. Writes through the Map mutators throw, and mutableCopy hands the content
 * to MutableBottle for editing. When the docid field is present, equals and hashCode are based on
 * it.
 */
package au.com.bravarel.cellar.types;

import android.os.Parcel;

import au.com.bravarel.cellar.Cellar;
import au.com.bravarel.cellar.util.SimpleCreator;

import org.json.simple.JSONValue;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Bottle
    implements ReadableBottle
{
    /**
     * Holds the id, name and type taken from a bottle when it is constructed; toString shows only
     * the name.
     */
    public static class Summary
    {
        public final String id;
        public final String name;
        public final String type;

        public Summary(Bottle doc)
        {
            this(doc.getId(), doc.getName(), doc.getType());
        }

        public Summary(String id, String name, String type)
        {
            this.id = id;
            this.name = name;
            this.type = type;
        }

        public String toString()
        {
            return name;
        }
    }

    public static final String FIELD_CHILDREN = "children";
    public static final String FIELD_DOCUMENTLINK = "DocumentLink";

    public static final String FIELD_DOCUMENT_ID = "docid";

    public static final String FIELD_EXPIRY = "expiry";

    public static final String FIELD_LOCAL_ID = "_local_id";

    public static final String FIELD_LOCAL_MODIFIED = "localmtime";

    public static final String FIELD_MODIFIED = "mtime";

    public static final String FIELD_NAME = "name";

    public static final String FIELD_PARENT = "parent";

    public static final String FIELD_SHOULD_DELETE = "deleted";

    public static final String FIELD_TYPE = "type";

    protected static final String DEFAULT_NAME = " - NO LABEL - ";

    protected static final String INVALID = "INVALID";

    /**
     * 366 days in milliseconds, 31,622,400,000, which getExpiry uses as the default lifetime.
     */
    private static final long MILLIS_IN_YEAR = 1000L * 60 * 60 * 24 * 366;

    public static final Creator<Bottle> CREATOR = new SimpleCreator<Bottle>(Bottle.class);

    /**
     * Shared placeholder content for unparseable input. isValid tests for this exact instance, so
     * an equal copy of it would count as valid.
     */
    private static final Map<Object, Object> INVALID_MAP = new HashMap<Object, Object>();

    static
    {
        INVALID_MAP.put(FIELD_DOCUMENT_ID, INVALID);
        INVALID_MAP.put(FIELD_TYPE, INVALID);
        INVALID_MAP.put(FIELD_NAME, INVALID);
    }

    /**
     * Returns the text before the first '|', so "EnvironmentConfiguration|Configuration" gives
     * "EnvironmentConfiguration". An id without '|' makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public static String getType(String id)
    {
        return id.substring(0, id.indexOf('|'));
    }

    /**
     * Steps through nested maps by key and lists by Integer index. A null intermediate value stays
     * null to the end. A non-Integer step or a null index on a list raises an exception that is
     * caught and turned into null.
     */
    public static Object followPath(Object obj, Object... path)
    {
        try
        {
            for (Object p : path)
            {
                if (obj instanceof Map)
                {
                    obj = ((Map<?, ?>)obj).get(p);
                }
                else if (obj instanceof List)
                {
                    obj = ((List<?>)obj).get((Integer)p);
                }
            }
            return obj;
        }
        catch (NullPointerException e)
        {
            return null;
        }
        catch (ClassCastException cce)
        {
            return null;
        }
    }
	
	public static String getType(Map<?, ?> content)
	{
		Object type = content.get(FIELD_TYPE);

		return (type == null) ? null : type.toString();
	}

	/**
	 * Gives whole seconds since the epoch, truncated, so 1,500 ms gives 1. getDate multiplies this
	 * unit back by 1000.
	 */
	public static Number toTime(Date date)
	{
		return date.getTime() / 1000;
	}

	protected final Map<Object, Object> content;

	/**
	 * Unwraps another Bottle, so the new one shares that bottle's underlying map instead of
	 * nesting bottles; the map is not copied.
	 */
	public Bottle(Map<Object, Object> content)
	{
		if (content instanceof Bottle)
		{
			content = ((Bottle)content).content;
		}

		this.content = content;
	}

	/**
	 * Reads the JSON string written by writeToParcel and parses it through the Reader constructor.
	 */
	public Bottle(Parcel in)
	{
		this(in.readString());
	}

	public Bottle(String source)
	{
		this(new StringReader(source));
	}

	/**
	 * Any exception from parsing, or a result that is not a JSON object, leaves content as
	 * INVALID_MAP.
	 */
	public Bottle(Reader reader)
	{
		Object contentAsObject = null;
		
		try
		{
			contentAsObject = Cellar.parse(reader);
		}
		catch (Exception drop)
		{
			;
		}
		
		content = (contentAsObject instanceof Map<?, ?>) ? 
				(Map<Object, Object>) contentAsObject : INVALID_MAP;
	}

	@Override
	public void clear()
	{
		throw new UnsupportedOperationException("Bottle is immutable");
	}
	
	@Override
	public boolean containsKey(Object key)
	{
		return content.containsKey(key);
	}
	
	@Override
	public boolean containsValue(Object value)
	{
		return content.containsValue(value);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public Set<Entry<Object, Object>> entrySet()
	{
		return content.entrySet();
	}

	/**
	 * When the other object is a Bottle and this one has a docid, only the ids are compared.
	 * Otherwise the content map is compared with the object itself, so a Bottle can equal a plain
	 * Map with the same entries.
	 */
	@Override
	public boolean equals(Object object)
	{
		if (object instanceof Bottle)
		{
			if (getId() != null)
			{
				return getId().equals(((Bottle) object).getId());
			}
		}

		return content.equals(object);
	}

	@Override
	public Object get(Object key)
	{
		return content.get(key);
	}

	/**
	 * Varargs form, chosen when a getter is given several path steps; a single argument resolves
	 * to the one-key overload instead.
	 */
	protected Object get(Object... path)
	{
		return followPath(content, path);
	}

	/**
	 * A missing key gives false. Non-Boolean values go through Boolean.parseBoolean, so only the
	 * text "true", in any letter case, counts as true.
	 */
	public boolean getBoolean(Object key)
	{
		Object v = get(key);

		if (v == null)
		{
			return false;
		}
		else if (v instanceof Boolean)
		{
			return (Boolean) v;
		}

		return Boolean.parseBoolean(v.toString());
	}
	
	public boolean getBoolean(Object... path)
	{
		Object v = get(path);

		if (v == null)
		{
			return false;
		}
		else if (v instanceof Boolean)
		{
			return (Boolean) v;
		}

		return Boolean.parseBoolean(v.toString());
	}

	public Collection<String> getChildren()
	{
		return Collections.emptyList();
	}
	
	/**
	 * Values are seconds and may be fractional, so 1.5 becomes a Date at 1,500 ms. A missing value
	 * comes back from getDouble as NaN and gives null here.
	 */
	public Date getDate(Object key)
	{
		double timestamp = getDouble(key);

		return !Double.isNaN(timestamp) ? new Date((long) (1000d * timestamp)) : null;
	}

	public Date getDate(Object... path)
	{
		double timestamp = getDouble(path);

		return !Double.isNaN(timestamp) ? new Date((long) (1000d * timestamp)) : null;
	}

	public double getDouble(Object key)
	{
		Number number = getNumber(key);
		
		return (number == null) ? Double.NaN : number.doubleValue();
	}

	public double getDouble(Object... path)
	{
		Number number = getNumber(path);
		
		return (number == null) ? Double.NaN : number.doubleValue();
	}
	
	/**
	 * When no expiry is stored, falls back to now plus MILLIS_IN_YEAR, so the result is never
	 * null.
	 */
	public Date getExpiry()
	{
		Date expires = getDate(FIELD_EXPIRY);

		return (expires != null) ? expires : new Date(System.currentTimeMillis() + MILLIS_IN_YEAR);
	}

	public float getFloat(Object key)
	{
		Number number = getNumber(key);
		
		return (number == null) ? Float.NaN : number.floatValue();
	}

	public float getFloat(Object... path)
	{
		Number number = getNumber(path);
		
		return (number == null) ? Float.NaN : number.floatValue();
	}
	
	public String getId()
	{
		return getString(FIELD_DOCUMENT_ID);
	}
	
	/**
	 * Returns -1 for a missing value, the same result a stored -1 gives.
	 */
	public int getInt(Object key)
	{
		Number number = getNumber(key);
		
		return (number == null) ? -1 : number.intValue();
	}

	public int getInt(Object... path)
	{
		Number number = getNumber(path);
		
		return (number == null) ? -1 : number.intValue();
	}
	
	public Date getLastLocalModification()
	{
		return getDate(FIELD_LOCAL_MODIFIED);
	}

	public Date getLastModification()
	{
		return getDate(FIELD_MODIFIED);
	}

	public List<?> getList(Object key)
	{
		return (List<?>) get(key);
	}

	public List<?> getList(Object... path)
	{
		return (List<?>) get(path);
	}

	/**
	 * Checks only the first element's class against klazz, and an empty list passes as List<T>. A
	 * one-element path uses the single-key lookup.
	 */
	public <T> List<T> getList(Class<T> klazz, Object... path)
	{
		Object v = (path.length == 1) ? get(path[0]) : get(path);

		if (v instanceof List<?>)
		{
			List<?> list = (List<?>)v;

			if (list.size() > 0)
			{
				if (!klazz.isAssignableFrom(list.get(0).getClass()))
				{
					return null;
				}
			}
			return (List<T>)list;
		}

		return null;
	}

	public String getLocalId()
	{
		return getString(FIELD_LOCAL_ID);
	}

	public long getLong(Object key)
	{
		Number number = getNumber(key);
		
		return (number == null) ? -1L : number.longValue();
	}

	public long getLong(Object... path)
	{
		Number number = getNumber(path);
		
		return (number == null) ? -1L : number.longValue();
	}

	public String getName()
	{
		return getString(FIELD_NAME);
	}
	
	/**
	 * A stored value that is not a Number makes this cast throw ClassCastException, which every
	 * numeric and date getter passes on.
	 */
	public Number getNumber(Object key)
	{
		return (Number) get(key);
	}

	public Number getNumber(Object... path)
	{
		return (Number) get(path);
	}
	
	public String getString(Object key)
	{
		Object v = get(key);

		return (v == null) ? null : v.toString();
	}
	
	public String getString(Object... path)
	{
		Object v = get(path);

		return (v == null) ? null : v.toString();
	}
	
	/**
	 * Converts each element with toString. A missing list gives null rather than an empty list.
	 */
	public List<String> getStringList(Object key)
	{
		List<?> list = (List<?>) get(key);

		if (list == null)
		{
			return null;
		}

		List<String> result = new ArrayList<String>(list.size());
		
		for (Object s : list)
		{
			result.add(s.toString());
		}
		
		return result;
	}
	
	public List<String> getStringList(Object... path)
	{
		List<?> body = (List<?>) get(path);

		if (body == null)
		{
			return null;
		}

		List<String> result = new ArrayList<String>(body.size());
		
		for (Object s : body)
		{
			result.add(s.toString());
		}
		
		return result;
	}

	public String getType()
	{
		return getString(FIELD_TYPE);
	}

	/**
	 * Matches equals by hashing the docid when present, or else the whole content.
	 */
	@Override
	public int hashCode()
	{
		String id = getId();

		return (id != null) ? id.hashCode() : content.hashCode();
	}

	@Override
	public boolean isEmpty()
	{
		return content.isEmpty();
	}

	/**
	 * Tests identity against INVALID_MAP, which in this class only the Reader constructor assigns.
	 */
	public boolean isValid()
	{
		return (content != INVALID_MAP);
	}
	
	@Override
	public Set<Object> keySet()
	{
		return content.keySet();
	}
	
	/**
	 * MutableBottle's map constructor fills a new HashMap from this content, and the copy's edits
	 * go into that map.
	 */
	public MutableBottle mutableCopy()
	{
		return new MutableBottle(content);
	}
	
	@Override
	public Object put(Object key, Object value)
	{
		throw new UnsupportedOperationException("Bottle is immutable");
	}
	
	@Override
	public void putAll(Map<? extends Object, ? extends Object> map)
	{
		throw new UnsupportedOperationException("Bottle is immutable");
	}
	
	@Override
	public Object remove(Object key)
	{
		throw new UnsupportedOperationException("Bottle is immutable");
	}
	
	public boolean shouldDelete()
	{
		return getBoolean(FIELD_SHOULD_DELETE);
	}
	
	@Override
	public int size()
	{
		return content.size();
	}

	/**
	 * Serialises content with json-simple; writeToParcel sends this string, and the Parcel
	 * constructor parses it back.
	 */
	@Override
	public String toJSONString()
	{
		return JSONValue.toJSONString(content);
	}
	
	/**
	 * Prefers the name and falls back to the docid, which may also be null.
	 */
	@Override
	public String toString()
	{
		String name = getName();
		
		return (name != null) ? name : getId();
	}
	
	@Override
	public Collection<Object> values()
	{
		return content.values();
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(toJSONString());
	}
}
