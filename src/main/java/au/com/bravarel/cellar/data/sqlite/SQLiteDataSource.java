/*
 * Stores Bottle records in a local SQLite database, with one table per schema namespace, and
 * answers lookups, predicate searches and change queries against it. The constructor adds
 * bookkeeping columns to every namespace before SQLHelper builds or upgrades the tables from the
 * same Schema. Every read method puts its query in the shared cursor field and closes and clears
 * it in a finally block, and those methods are synchronized so that one call uses the field at a
 * time. Every write updates a table row and then the namespace's list transaction, and every read
 * filters out expired and deleted rows through formatNotExpired.
 */
package au.com.bravarel.cellar.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import au.com.bravarel.cellar.ISummaryList;
import au.com.bravarel.cellar.data.AbstractMutableDataSource;
import au.com.bravarel.cellar.data.IMutableDataSource;
import au.com.bravarel.cellar.query.And;
import au.com.bravarel.cellar.query.IPredicate;
import au.com.bravarel.cellar.query.In;
import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.util.CL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SQLiteDataSource extends AbstractMutableDataSource implements
		IMutableDataSource
{

	//--- Fields ---//

	private static final String CACHE_EXPIRY = "cache_expiry";

	/**
	 * Opens the database named at construction; getWritableDatabase and getReadableDatabase make
	 * it run onCreate or onUpgrade first when needed.
	 */
	private final SQLHelper helper;
	private final Schema schema;
	/**
	 * Holds the cursor of the query in progress, so close and clear can release it; each method
	 * sets it back to null once the cursor is closed.
	 */
	private Cursor cursor = null;


	//--- Constructors ---//

	public SQLiteDataSource(Context context, String dbName, Schema schema)
	{
		this.schema = schema;

		// Schema.values returns each namespace once even when several type keys map to it, so each
		// namespace gets these columns once; they must be added before SQLHelper creates the
		// tables.
		for (Namespace namespace : schema.values())
		{
			if (namespace.isMutable())
			{
				namespace.add(new Field("localmtime", Field.Type.DATETIME,
						false));
			}
			namespace.add(new Field(CACHE_EXPIRY, Field.Type.DATETIME, false));
		}

		helper = new SQLHelper(context, dbName, schema);

		// Getting the writable database here creates or upgrades the tables while the source is
		// being built, not on its first use.
		helper.getWritableDatabase().execSQL("REINDEX");
	}


	public SQLiteDataSource(Context context, Schema schema)
	{
		this(context, "cellar.sqlite", schema);
	}


	@Override
	public synchronized void close()
	{
		if (cursor != null)
		{
			cursor.close();
			cursor = null;
		}

		helper.close();
	}


	/**
	 * Empties every namespace table and its lists, but leaves the schema and the tables in place;
	 * an open cursor is closed first.
	 */
	@Override
	public synchronized void clear()
	{
		if (cursor != null)
		{
			cursor.close();
			cursor = null;
		}

		SQLiteDatabase db = helper.getWritableDatabase();
		for (Namespace ns : schema.values())
		{
			db.delete(ns.name, null, null);
			ns.beginListTransaction(db).clear().commit();
		}
	}


	/**
	 * Returns one entry per id, in the order of the ids, with null where no live row exists. For
	 * example, ids [a, b] where only b is stored give [null, bottleB].
	 */
	@Override
	public synchronized List<Bottle> getAll(Collection<String> ids)
	{
		List<Bottle> result = new ArrayList<Bottle>(ids.size());
		SQLiteDatabase db = helper.getReadableDatabase();
		String where = formatNotExpired("docid = ?");

		for (String id : ids)
		{
			String type = Bottle.getType(id);
			Namespace namespace = getNamespace(type);

			try
			{

				cursor = db.query(namespace.name, namespace.getFieldNames(),
						where, new String[] { id }, null, null, null);

				if (cursor.moveToNext())
				{
					result.add(new Bottle(namespace.createMap(cursor)));
				}
				else
				{
					result.add(null);
				}

			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
					cursor = null;
				}
			}
		}
		return result;
	}


	/**
	 * Finds rows changed locally, read from the localmtime column that only mutable namespaces
	 * have. Unlike the other reads it applies no expiry or deleted filter.
	 */
	@Override
	public synchronized Collection<Bottle> getModified(Date date, String type)
	{
		List<Bottle> result = new ArrayList<Bottle>();
		String where;
		SQLiteDatabase db = helper.getReadableDatabase();

		// A null date matches every row that has ever been modified locally; otherwise the
		// millisecond date is cut to seconds, so 5000 ms gives "localmtime > 5".
		if (date == null)
		{
			where = "localmtime not NULL";
		}
		else
		{
			where = String.format(Locale.ENGLISH, "%s > %d", "localmtime",
					date.getTime() / 1000);
		}

		for (Namespace namespace : schema.values())
		{
			if (!namespace.isMutable())
			{
				continue;
			}
			try
			{
				cursor = db.query(namespace.name, namespace.getFieldNames(),
						where, null, null, null, null);

				while (cursor.moveToNext())
				{
					result.add(new Bottle(namespace.createMap(cursor)));
				}

			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
					cursor = null;
				}
			}
		}
		return result;
	}


	/**
	 * Any failure while querying, such as a missing table, is swallowed and reported as "not
	 * present".
	 */
	@Override
	public synchronized boolean containsId(String id)
	{
		try
		{
			SQLiteDatabase db = helper.getReadableDatabase();
			String type = Bottle.getType(id);
			Namespace namespace = getNamespace(type);

			cursor = db.query(namespace.name, new String[] { "docid" },
					formatNotExpired("docid = ?"), new String[] { id }, null,
					null, null);

			return cursor.moveToNext();

		}
		catch (Exception e)
		{
			// found nothing
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
				cursor = null;
			}
		}

		return false;
	}


	/**
	 * Returns null when the id has no row or its row is expired or deleted.
	 */
	@Override
	public synchronized Bottle get(String id)
	{
		SQLiteDatabase db = helper.getReadableDatabase();
		Namespace namespace = getNamespace(Bottle.getType(id));

		try
		{
			cursor = db.query(namespace.name, namespace.getFieldNames(),
					formatNotExpired("docid = ?"), new String[] { id }, null,
					null, null);

			if (cursor.moveToNext())
			{
				return new Bottle(namespace.createMap(cursor));
			}

		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
				cursor = null;
			}
		}

		return null;
	}


	/**
	 * Returns null when there are no namespaces to query. If a query throws, the error is logged
	 * and whatever was gathered before it is returned.
	 */
	@Override
	public synchronized List<Bottle> find(Collection<String> types,
			IPredicate predicate)
	{
		List<Bottle> result = null;
		try
		{
			SQLiteDatabase db = helper.getReadableDatabase();
			Set<Namespace> namespaces = new HashSet<Namespace>();
			String query = assembleQuery(types, predicate, namespaces);

			if (query == null)
			{
				return result;
			}

			for (Namespace namespace : namespaces)
			{
				try
				{
					cursor = db.query(namespace.name,
							namespace.getFieldNames(), query, null, null, null,
							null);
					// The list is sized from the first namespace's row count only; later
					// namespaces let it grow.
					if (result == null)
					{
						result = new ArrayList<Bottle>(cursor.getCount());
					}

					while (cursor.moveToNext())
					{
						result.add(new Bottle(namespace.createMap(cursor)));
					}

				}
				finally
				{
					if (cursor != null)
					{
						cursor.close();
						cursor = null;
					}
				}
			}
		}
		catch (Exception e)
		{
			CL.e("Problem performing search query", e);
		}

		return result;
	}


	/**
	 * Only the short fields are fetched. Returns false if any query failed, and the rows added
	 * before the failure stay in resultList.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public synchronized boolean find(Collection<String> types,
			IPredicate predicate, ISummaryList<?> resultList)
	{
		try
		{
			SQLiteDatabase db = helper.getReadableDatabase();
			Set<Namespace> namespaces = new HashSet<Namespace>();
			String query = assembleQuery(types, predicate, namespaces);

			if (query == null)
			{
				return false;
			}

			for (Namespace namespace : namespaces)
			{
				// One map is created per namespace, and the same map instance is filled by
				// createShortMap and handed to resultList.add for every row of that namespace.
				HashMap<Object, Object> summary = new HashMap<Object, Object>();
				try
				{
					cursor = db.query(namespace.name,
							namespace.getShortFields(), query, null, null, null,
							null);
					while (cursor.moveToNext())
					{
						namespace.createShortMap(cursor, summary);
						resultList.add(summary);
					}
				}
				finally
				{
					if (cursor != null)
					{
						cursor.close();
						cursor = null;
					}
				}
			}
			return true;
		}
		catch (Exception e)
		{
			CL.e("Problem performing search query", e);
		}

		return false;
	}
	

	/**
	 * Deletes the row and then drops the id from the namespace's lists, so the two stay in step.
	 */
	@Override
	public synchronized void remove(String id)
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		Namespace entity = getNamespace(Bottle.getType(id));

		db.delete(entity.name, "docid = ?", new String[] { id });
		entity.beginListTransaction(db).remove(id).commit();
	}
	
	
	/**
	 * Removes both the local id, when there is one, and the id, so no copy of the bottle remains
	 * under either key.
	 */
	private void remove(Bottle bottle)
	{
		String localId = bottle.getLocalId();
		if (localId != null)
		{
			remove(localId);
		}
		remove(bottle.getId());
	}


	/**
	 * Types that are not in the schema fall back to the namespace under "document", so this never
	 * returns null.
	 */
	protected Namespace getNamespace(String type)
	{
		Namespace ret = schema.get(type);
		if (ret == null)
		{
			// if no existing namespace, use the default (document) and remember
			// it
			if ((ret = schema.get("document")) == null)
			{
				// The fallback is only recorded in the schema map; no table is created for it
				// here.
				ret = new Namespace("Document");
				schema.put("document", ret);
			}
		}

		return ret;
	}


	@Override
	public Collection<String> getTypes()
	{
		Set<String> types = new HashSet<String>();
		for (Namespace ns : schema.values())
		{
			types.addAll(ns.getTypes());
		}
		return types;
	}


	/**
	 * Skips invalid bottles. db.replace overwrites any row that has the same key, so putting a
	 * bottle twice leaves one row.
	 */
	@Override
	public void put(Date expiry, Bottle data)
	{
		if (!isValid(data))
		{
			return;
		}

		SQLiteDatabase db = helper.getWritableDatabase();
		Namespace namespace = getNamespace(data.getType());
		ContentValues contentValues = namespace.createContentValues(data);

		if (expiry != null)
		{
			// The expiry is stored as fractional seconds; an expiry of 90,500 ms is stored as
			// 90.5, which formatNotExpired compares against whole seconds.
			contentValues.put(CACHE_EXPIRY, expiry.getTime() / 1000.0);
		}

		db.replace(namespace.name, null, contentValues);
		namespace.beginListTransaction(db).add(data).commit();
	}


	/**
	 * Writes the bottles one namespace at a time, so each namespace gets one list transaction
	 * committed once. Invalid bottles are dropped, and the ContentValues object is reused for
	 * every row.
	 */
	@Override
	public synchronized void putAll(Date expiry, Collection<? extends Bottle> data)
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		List<Bottle> all = new LinkedList<Bottle>(data);

		while (!all.isEmpty())
		{
			Namespace namespace = null;
			Namespace.ListTransaction lists = null;
			Iterator<Bottle> iter = all.iterator();

			while (iter.hasNext())
			{
				Bottle bottle = iter.next();
				if (!isValid(bottle))
				{
					// ignore
					iter.remove();
					continue;
				}
				Namespace ns = getNamespace(bottle.getType());

				// The first valid bottle still left in the list picks the namespace for this pass.
				// With A(ns1), B(ns2) and C(ns1), the first pass writes A and C, and the second
				// writes B.
				if (namespace == null)
				{
					namespace = ns;
					lists = ns.beginListTransaction(db);
				}

				// Bottles of other namespaces stay in the list for a later pass. Each pass removes
				// at least its first valid bottle, so the loop ends.
				if (namespace == ns)
				{
					ns.createContentValues(bottle, values);
					if (expiry != null)
					{
						values.put(CACHE_EXPIRY, expiry.getTime() / 1000.0);
					}
					db.replace(ns.name, null, values);
					lists.add(bottle);
					iter.remove();
				}
			}
			// Stays null only when every remaining bottle was invalid.
			if (lists != null)
			{
				lists.commit();
			}
		}
	}

	/**
	 * Removes bottles marked for deletion under both their ids. For the others it removes the row
	 * under the local id before storing the bottle through the inherited single-argument putAll.
	 */
	@Override
	public void resolveSynchronized(Collection<Bottle> data, String localPrefix) 
	{
		Collection<Bottle> remaining = new ArrayList<Bottle>(data.size());
		for (Bottle item : data)
		{
			if (item.shouldDelete())
			{
				remove(item);
			}
			else
			{
				String localId = item.getLocalId();
				if (localId != null)
				{
					// remove existing local duplicates
					remove(localId);
				}
				remaining.add(item);
			}
		}

		// add any remaining new items to the index
		putAll(remaining);
	}


	//---Private methods---//

	private String assembleQuery(Collection<String> types,
			IPredicate predicate, Set<Namespace> namespaces)
	{
		// With types given, the predicate is ANDed with a type IN filter and only their namespaces
		// are searched; otherwise every namespace is searched with the bare predicate.
		String where;

		if ((types != null) && (types.size() > 0))
		{
			where = new And(predicate, new In("type", types)).toSQL();
			for (String type : types)
			{
				Namespace namespace = getNamespace(type);
				if (namespace == null)
				{
					Log.w(CL.getLogTag(), "No namespace for type: " + type);
					continue;
				}

				namespaces.add(namespace);
			}
		}
		else
		{
			// query all namespaces
			where = predicate.toSQL();
			namespaces.addAll(schema.values());
		}

		return formatNotExpired(where);
	}
	
	
	/**
	 * Keeps a row only if neither expiry column is past and deleted is 0 or NULL. At 1000 seconds
	 * the filter reads "(expiry is NULL OR expiry > 1000) AND (cache_expiry is NULL OR
	 * cache_expiry > 1000) AND (coalesce(deleted, 0) = 0)".
	 */
	private String formatNotExpired(String where)
	{
		String expiry = String.format(Locale.ENGLISH,
				"(%1$s is NULL OR %1$s > %3$d) AND (%2$s is NULL OR %2$s > %3$d) AND (coalesce(%4$s, 0) = 0)",
				"expiry", CACHE_EXPIRY, new Date().getTime() / 1000, "deleted");

		if (where != null)
		{
			return String.format(Locale.ENGLISH, "(%s) AND %s", where, expiry);
		}

		return expiry;
	}


	//---Nested/static classes---//

	protected static class SQLHelper extends SQLiteOpenHelper
	{

		private final Schema schema;


		/**
		 * The schema version is the database version, so raising Schema.version makes onUpgrade
		 * run the next time the database is opened.
		 */
		public SQLHelper(Context context, String dbName, Schema schema)
		{
			super(context, dbName, null, schema.version);
			this.schema = schema;
		}


		@Override
		public void onCreate(SQLiteDatabase db)
		{
			for (Namespace ns : schema.values())
			{
				ns.createTables(db);
			}
		}


		/**
		 * Downgrades and equal versions are ignored, and only upgrades reach Schema.updateTables.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			if (newVersion <= oldVersion)
			{
				return;
			}
			schema.updateTables(db, oldVersion);
		}
	}
}
