package au.com.bravarel.cellar.data.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

import au.com.bravarel.cellar.Cellar;

import java.util.Map;

/**
 * Representation of a database field
 */
public class Field {
	/**
	 * The field type picks the SQLite affinity in getAffinity and the Cursor getter used in
	 * addToMap.
	 */
	public static enum Type {
		UNDEFINED, INTEGER, STRING, FLOAT, BOOL, JSON, DATETIME, LIST, DICT;
		
		/*
		 * convert python type names to a Type
		 */
		public static Type fromPythonName(String name) {
			// An empty name throws StringIndexOutOfBoundsException, which is caught, so it falls
			// through to JSON like any unrecognised name.
			try {
				switch (name.charAt(0)) {
				case 'b':
					if (name.equals("bool")) return BOOL;
					break;
				case 'f':
					if (name.equals("float")) return FLOAT;
					break;
				case 'd':
					if (name.equals("dict")) return DICT;
					if (name.equals("datetime")) return DATETIME;
					break;
				case 'i':
					if (name.equals("int")) return INTEGER;
					break;
				case 'l':
					if (name.equals("list")) return LIST;
					break;
				case 's':
					if (name.equals("str")) return STRING;
					break;
				case 'u':
					if (name.equals("unicode")) return STRING;
					break;
				}
			} catch (IndexOutOfBoundsException e) {}
		    return JSON;
		}
	};

	public final String name;
	private final String qname;
	public final Type type;
	public final boolean isKey, shortProfile;

	/**
	 * Create a regular field
	 * @param name the field name
	 * @param type the field type
	 */
	public Field(String name, Type type, boolean shortProfile) {
		this(name, type, shortProfile, false);
	}

	/**
	 * Create a field
	 * @param name the field name
	 * @param type the field type
	 * @param isKey does this field represent the database key
	 */
	public Field(String name, Type type, boolean shortProfile, boolean isKey) {
		this.name = name;
		// The quoted form is used as the ContentValues key, so the column name reaches SQL as a
		// quoted identifier.
		this.qname = "\"" + name + "\"";
		this.type = type;
		this.shortProfile = shortProfile;
		this.isKey = isKey;
	}

	/**
	 *  add this field to a ContentValues object
	 * @param src the source map
	 * @param values the ContenValues to add attributes to
	 */
	public void addToContentValues(Map<?, Object> src, ContentValues values) {
		// A key missing from src leaves the column unset, but a key mapped to null writes SQL
		// NULL.
		if (src.containsKey(name)) {
			// A value of the wrong class throws ClassCastException, which is caught, so the column
			// is silently left unset.
			try {
				Object field = src.get(name);
				
				if (field == null) {
					values.putNull(qname);
				} else switch (type) {
				// JSON, LIST, DICT and UNDEFINED also land here and are stored as their toString()
				// text.
				case STRING: default:
					values.put(qname, field.toString());
					break;
				case INTEGER:
					// Decimals are truncated, e.g. 3.7 is stored as 3.
					values.put(qname, ((Number)field).intValue());
					break;
				case FLOAT:
					values.put(qname, ((Number)field).floatValue());
					break;
				case DATETIME:
					values.put(qname, ((Number)field).doubleValue());
					break;
				case BOOL:
					values.put(qname, (boolean)field); 
					break;
				}
			} catch (ClassCastException e) {}
		}
	}
	
	/**
	 * add the value from the cursor at the index in the result set 
	 * to the map with the relevant key
	 * @param src the source
	 * @param index the field index
	 * @param dest the destination map
	 */
	public void addToMap(Cursor src, int index, Map<? super String, Object> dest) {
		// SQL NULL leaves the key absent from dest instead of mapping it to null.
		if (!src.isNull(index)) {
			switch (type) {
			case STRING:default:
				dest.put(name, src.getString(index));
				break;
			case INTEGER:
				dest.put(name, src.getInt(index));
				break;
			case FLOAT:
				dest.put(name, src.getFloat(index));
				break;
			case DATETIME:
				dest.put(name, src.getDouble(index));
				break;
			case BOOL:
				// Any non-zero stored integer reads back as true.
				dest.put(name, src.getInt(index) != 0); 
				break;
			case JSON:
			case LIST:
			case DICT:
				try {
					dest.put(name, Cellar.parse(src.getString(index)));
				} catch (Exception e) {
					// A parse failure still puts the key, with a null value, unlike SQL NULL which
					// leaves it absent.
					dest.put(name, null);
				}
				break;
			}
		}
	}
	
	// ---------------------------------------------------------------------------------------------
	// Overrides Object
	// ---------------------------------------------------------------------------------------------

	/**
	 * Test equality for Field
	 * @param obj the object to compare this to
	 * @return true if this is equal to the given object 
	 */
	@Override
	public boolean equals(Object obj) {
		// isKey is not compared, so a key and a non-key field with the same name, type and profile
		// are equal.
		return (obj instanceof Field) 
				&& name.equals(((Field)obj).name) 
				&& type == ((Field)obj).type
				&& shortProfile == ((Field)obj).shortProfile;
	}
	
	
	/**
	 * Returns the column type used in CREATE and ALTER statements, e.g. a STRING key gives "TEXT
	 * PRIMARY KEY"; UNDEFINED gives "NONE".
	 */
	public String getAffinity() {
		String type = "NONE";
		switch (this.type) {
		case BOOL:
		case FLOAT:
		case DATETIME:
			type = "NUMERIC";
			break;
		case DICT:
		case JSON:
		case LIST:
		case STRING:
			type = "TEXT";
			break;
		case INTEGER:
			type = "INTEGER";
			break;
		default:
			break;
		}
		if (isKey) type += " PRIMARY KEY";
		return type;
	}

	@Override
	public int hashCode() {
		// Uses the same three members as equals, leaving out isKey so equal fields hash alike.
		return name.hashCode() * 100 +  type.hashCode() * 2 + (shortProfile ? 1 : 0);
	}

	/**
	 * Get a human readable description of this field 
	 * @return a string representing this field
	 */
	@Override
	public String toString() {
		return String.format("%s (%s)", name, type.toString());
	}
}
