package au.com.bravarel.cellar.data.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.util.CL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Physical representation of a namespace backed by a collection of sql tables.
 * 
 * Namespaces are assigned a name and a type and and contain a collection of fields </p>
 */
public class Namespace extends ArrayList<Field> {
	public static final String DEFAULT = "document";
	private static final long serialVersionUID = 1L;
	
	public final String name;
	
	/**
	 * Caches built lazily by buildLists; fieldNames being null marks all three as stale.
	 */
	private String[] fieldNames = null, shortFields = null, lists=null;
	private Set<String> types = new HashSet<String>();
	
	/**
	 * Each LIST field uses two tables: <list>_list holds each distinct value with its list_id, and
	 * <list>_link pairs a document id with a list_id. The constructor opens a database transaction
	 * that only commit ends, so every instance must be committed.
	 */
	public class ListTransaction {
		private final SQLiteDatabase db;
		private boolean success = true;
		private ContentValues cv = new ContentValues();
		/**
		 * Caches list_id by list name plus item for the life of the transaction, saving a query
		 * per repeated value.
		 */
		private HashMap<String, Long> ids = new HashMap<String, Long>(); 
		/**
		 * Reused one-element selection args holding the current document id.
		 */
		private String[] docid = new String[1];
		private Cursor c = null;
		private String[] columns = new String[] {"list_id"};

		public ListTransaction(SQLiteDatabase db) {
			this.db = db;
			db.beginTransaction();
		}
		
		/**
		 * Add the associated list values to the list tables
		 * @param bottle the bottle to add
		 */
		public synchronized ListTransaction add(Bottle bottle) {
			// Any exception marks the transaction failed, so commit rolls everything back instead
			// of saving partial links.
			try {
				docid[0] = bottle.getId();
				
				// lists is filled because beginListTransaction calls buildLists before creating
				// this object.
				for (String list: lists) {
					// clear old list links
					db.delete(list+"_link", "id = ?", docid);
					
					// add new links
					try {
						// A NullPointerException while reading this list skips only this list; the
						// old links are already deleted.
						for (String item: bottle.getStringList(list)) {
							String key = list.length() + ":" + list + item;
							
							// get the list_id
							Long list_id = ids.get(key);
							// Lookup order: cache, then an existing row, then insert a new value.
							if (list_id == null) {
								cv.clear();
								c = db.query(list+"_list", columns, "item_value = ?", new String[] {item}, null, null, null);
								if (c.moveToFirst()) {
									list_id = c.getLong(0);
								} else {
									cv.put("item_value", item);
									// list_id is an INTEGER PRIMARY KEY, so the row id returned
									// here is the list_id.
									list_id = db.replace(list+"_list", null, cv);
								}
								// The cursor is held in a field so commit can close it if an
								// exception skips this line.
								c.close();
								c = null;
								ids.put(key,  list_id);
							}
							
							cv.clear();
							cv.put("list_id", list_id);
							cv.put("id", docid[0]);
							db.insert(list+"_link", null, cv);
						}
					} catch(NullPointerException e) {}
				}	
			} catch (Exception e) {
				CL.e("Error adding document", e);
				success = false;
			}
			return this;
		}

		/**
		 * Remove the associated list values from the underlying tables
		 */
		public synchronized ListTransaction clear() {
			// Empties both tables of every list field, for all documents.
			ids.clear();
			for (String list: lists) {
				db.delete(list+"_link", null, null);
				db.delete(list+"_list", null, null);
			}
			return this;
		}
		
		/**
		 * Commit the transaction
		 */
		synchronized public void commit() {
			// Closes a cursor left open when add failed mid-query.
			if (c != null) {
				c.close();
				c = null;
			}
			// Without setTransactionSuccessful, endTransaction rolls back all changes.
			if (success) db.setTransactionSuccessful();
			db.endTransaction();
		}

		/**
		 * Remove this document from the list tables
		 * @param id the id of the document to remove
		 */
		public synchronized ListTransaction remove(String id) {
			try {
				docid[0] = id;
				// Only links are removed; values stay in the <list>_list tables.
				for (String list: lists) {
					// clear old list links
					db.delete(list+"_link", "id = ?", docid);
				}	
			} catch (Exception e) {
				CL.e("Error adding document", e);
				success = false;
			}
			return this;
		}
	}
	
	/**
	 * Create a ContentValues object using this set of fields.
	 * 
	 * This will contain the data from the map: if a field doesn't exist in the map it's
	 * not set in the ContentValues object
	 * 
	 * @param src a map of data
	 * @return a ContentValues object that can be inserted into this table
	 */
	public ContentValues createContentValues(Map<? super String, Object> src) {
		return createContentValues(src, new ContentValues());
	}
	
	/**
	 * Create a map for this results set, strictly honouring the field constraints 
	 * defined for this document 
	 * @param src the cursor to read 
	 * @return a Map initialised with field data
	 */
	public Map<Object, Object> createMap(Cursor src) {
		 return createMap(src, new HashMap <Object, Object>());
	}
	
	/**
	 * Create a map of the short profile fields for this results set, strictly honouring
	 * the field constraints defined for this document.
	 * @param src the cursor to read 
	 * @return a Map initialised with the short profile field data
	 */
	public Map<? super String, Object> createShortMap(Cursor src) {
		 return createShortMap(src, new HashMap <Object, Object>());
	}

	/**
	 * Create a ContentValues object using this set of fields.
	 * 
	 * This will contain the data from the map: if a field doesn't exist in the map it's
	 * not set in the ContentValues object.  This version stores the result in the 
	 * ContentValues object provided rather than allocating space for a new one 
	 * 
	 * @param src a map of data
	 * @param dest a ContentValues object to add the values to
	 * @return the dest ContentValues object that can be inserted into this table
	 */
	public ContentValues createContentValues(Map<? super String, Object> src, ContentValues dest) {
		// Cleared first so values from a reused object do not carry over.
		dest.clear();
		for (Field f: this) f.addToContentValues(src, dest);
		return dest;
	}

	/**
	 * Create a map for this results set, strictly honouring the field constraints 
	 * defined for this document.
	 * This stores the result in a map provided by the caller in an attempt to reduce 
	 * memory overhead.
	 * @param src the cursor to read 
	 * @param dest a Map to store the row in
	 * @return dest the Map that was passed in 
	 */
	public Map<Object, Object> createMap(Cursor src, Map<Object, Object> dest) {
		dest.clear();
		buildLists();
		
		// Cursor column i must hold field i, so the query must select getFieldNames() in that
		// order.
		for (int i = 0; i < fieldNames.length; i++) get(i).addToMap(src, i, dest);
		return dest;
	}
	
	/**
	 * Create a map for this results set, strictly honouring the field constraints 
	 * defined for this document.
	 * This stores the result in a map provided by the caller in an attempt to reduce 
	 * memory overhead.
	 * @param src the cursor to read 
	 * @param dest a Map to store the row in
	 * @return dest the Map that was passed in 
	 */
	public Map<? super String, Object> createShortMap(Cursor src, Map<? super String, Object> dest) {
		dest.clear();
		buildLists();
		
		// Counts only short-profile fields, so the cursor must select getShortFields() in order.
		int i = 0;
		for (Field f: this) if (f.shortProfile) {
			f.addToMap(src, i, dest);
			i++;
		}
		return dest;
	}

	/**
	 * Add a field to the set
	 * @param index the index in the set
	 * @param f the field we wish to set
	 */
	@Override
	public void add(int index, Field f) {
		// Duplicates by Field.equals are ignored; resetting fieldNames forces all cached arrays to
		// rebuild.
		if (!contains(f)) {
			fieldNames = null;
			super.add(index, f);
		}
	}
	
	/**
	 * Add a field to the set
	 * @param f the field we wish to set
	 */
	@Override
	public boolean add(Field f) {
		if (!contains(f)) {
			fieldNames = null;
			return super.add(f);
		} else {
			return false;
		}
	}
	
	
	/**
	 * create a new namespace initialised with the standard fields
	 */
	public Namespace(String name) {
		this.name = name;
		
		// set up the standard fields
		add(new Field("docid", Field.Type.STRING, true, true));
		// docid, name and type are in the short profile; expiry is not.
		add(new Field("name",  Field.Type.STRING, true));
		add(new Field("type",  Field.Type.STRING, true));
		add(new Field("expiry", Field.Type.DATETIME, false));
	}
	
	// ---------------------------------------------------------------------------------------------
	// Implementation
	// ---------------------------------------------------------------------------------------------
	
	/**
	 * Collect the field names on demand
	 */
	private void buildLists() {
		if (fieldNames == null) {
			int fieldCount = size();
			ArrayList<String> fields = new ArrayList<String>(fieldCount);
			ArrayList<String> short_fields = new ArrayList<String>(fieldCount);
			ArrayList<String> lists = new ArrayList<String>(fieldCount);
			
			for (Field f: this) {
				// Same quoting as Field's column key.
				String bt = String.format("\"%s\"", f.name);
				fields.add(bt);
				if (f.shortProfile) short_fields.add(bt);
				if (f.type == Field.Type.LIST) lists.add(f.name);
			}
			
			this.fieldNames = new String[fieldCount];
			this.shortFields = new String[short_fields.size()];
			this.lists = new String[lists.size()];
			fields.toArray(fieldNames);
			short_fields.toArray(shortFields);
			lists.toArray(this.lists);
		}
	}
	
	/**
	 * Add missing table fields to the underlying database 
	 * @param db an open database in which to add the table fields
	 */
	public void addTables(SQLiteDatabase db) {
		// Creates the table first so TABLE_INFO has columns to report.
		createTables(db);
		Cursor c = null;
		try {
			db.beginTransaction();
			// TABLE_INFO returns one row per existing column, with its name in the "name" column.
			c = db.rawQuery(String.format("PRAGMA TABLE_INFO(%s)", this.name), null);
			int field = c.getColumnIndex("name");
			
			// grab the fields that actually exist
			Set<String> fields = new HashSet<String>();
			while (c.moveToNext()) fields.add(c.getString(field));
			c.close();
			
			// for the ones that don't - add them now:
			for (Field f: this) {
				if (!fields.contains(f.name)) {
					// Any failing ALTER jumps to the catch, skipping setTransactionSuccessful, so
					// all columns added in this call roll back together.
					db.execSQL(String.format("ALTER TABLE %s ADD COLUMN \"%s\" %s", this.name, f.name, f.getAffinity()));
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// failures leave the table as it is
		} finally {
			if (c != null) try {
				c.close();
			} catch (Exception e) {
			}
			db.endTransaction();
		}
	}
	
	/**
	 * add a type we can track 
	 * @param type the type name
	 */
	public void addType(String type) {
		types.add(type);
	}

	/**
	 * buildLists must run first so the transaction sees the LIST field names.
	 */
	public ListTransaction beginListTransaction(SQLiteDatabase db) {
		buildLists();
		return new ListTransaction(db);
	}

	/**
	 * Create the tables for this namespace if they don't exist
	 * @param db an open database in which to create the tables
	 */
	public void createTables(SQLiteDatabase db) {
		buildLists();
		StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
		
		sb.append(name);
		sb.append("(");
		for (Field f: this) {
			sb.append('"');
			sb.append( f.name );	
			sb.append("\" ");	
			sb.append( f.getAffinity() );
			sb.append( ',' );	
		}
		// Drops the trailing comma; the constructor adds four fields, so a comma is there.
		sb.deleteCharAt(sb.lastIndexOf(","))
		.append(")");
		db.execSQL(sb.toString());
		
		// list storage
		for (String list: lists) {
			// Two tables per LIST field, matching those used by ListTransaction.
			db.execSQL(String.format(
					"CREATE TABLE IF NOT EXISTS %s_list(" +
					"list_id INTEGER PRIMARY KEY, " +
					"item_value TEXT, " +
					"UNIQUE(item_value))", list));
			db.execSQL(String.format(
					"CREATE TABLE IF NOT EXISTS %s_link(" +
					"id TEXT, " +
					"list_id INTEGER)", list));
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Getters and Setters
	// ---------------------------------------------------------------------------------------------

	
	/**
	 * Test if two Namespaces are the same 
	 * @param o the namespace to compare this to
	 * @return true if the two namespaces have the same contents, name and types, false otherwise
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		// The superclass comparison checks the fields in order.
		if (!super.equals(o))
			return false;
	
		Namespace other = (Namespace) o;
		return this.name.equals(other.name) && types.equals(other.types);
	}
	
	/**
	 * The field names as a list - sorted in the same order as createMap and createContentValues
	 * produce data.
	 * @return a list of field names
	 */
	public String[] getFieldNames() {
		buildLists();
		// Returns the cached array, rebuilt only after a field is added.
		return fieldNames;
	}
	
	public String[] getShortFields() {
		buildLists();
		return shortFields;
	}

	/**
	 * @return the supported types
	 */
	public Collection<String> getTypes() {
		return types;
	}

	// ---------------------------------------------------------------------------------------------
	// Overrides Object
	// ---------------------------------------------------------------------------------------------
	
	/**
	 * @return the hashCode for this object
	 */
	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + ((types == null) ? 0 : types.hashCode());
		result = 31 * result + name.hashCode();
		return result;
	}

	public boolean isMutable() {
		return true;
	}
}
