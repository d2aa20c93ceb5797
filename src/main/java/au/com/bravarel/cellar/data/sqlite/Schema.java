package au.com.bravarel.cellar.data.sqlite;

import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Schema extends HashMap<String, Namespace>
{
	/**
	 * Receives the database, both versions and the unique namespaces when the schema version
	 * rises.
	 */
	public interface UpgradeManager
	{
		public void updateTables(SQLiteDatabase db, int oldVersion,
				int newVersion, Collection<Namespace> namespaces);
	}


	private static final long serialVersionUID = 1L;

	public final int version;
	/**
	 * When null, updateTables only calls addTables on each namespace.
	 */
	private final transient UpgradeManager upgrader;


	public Schema(int version)
	{
		this(version, (UpgradeManager) null);
	}


	public Schema(int version, UpgradeManager upgrader)
	{
		super();
		this.version = version;
		this.upgrader = upgrader;
	}


	// should only return unique namespace objects (ie. no duplicates)
	@Override
	public Set<Namespace> values()
	{
		// Returns a new set, so changing it does not change the map.
		return new HashSet<Namespace>(super.values());
	}


	/**
	 * Collects namespaces by their namespace attribute while parsing, and registers them under
	 * their names and types only at the end of the document.
	 */
	private class XMLHandler extends DefaultHandler
	{

		private Namespace current = null;
		private Map<String, Namespace> namespaces = new HashMap<String, Namespace>();


		@Override
		public void endDocument()
		{
			Schema.this.putAll(namespaces.values());
		}


		@Override
		public void endElement(String uri, String localName, String qName)
		{
			if (localName.equals("document"))
			{
				current = null;
			}
		}


		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes)
		{
			// A document's name attribute becomes a type of the namespace given by its namespace
			// attribute.
			if (localName.equals("document"))
			{
				String type = attributes.getValue("name");
				String name = attributes.getValue("namespace");
				current = namespaces.get(name);

				if (current == null)
				{
					current = new Namespace(name);
					namespaces.put(name, current);
				}

				current.addType(type);
			}
			else if (localName.equals("field"))
			{
				// A field is added to the namespace of the document element that encloses it.
				String name = attributes.getValue("name");
				Field.Type type = Field.Type.fromPythonName(attributes
						.getValue("type"));
				// The short attribute is matched case-insensitively, so "YES" also counts as yes.
				boolean mdv = attributes.getValue("short")
						.equalsIgnoreCase("yes");
				current.add(new Field(name, type, mdv));
			}
		}
	}


	public Schema(int version, InputStream schemaXML) throws IOException,
			ParserConfigurationException, SAXException
	{
		this(version, schemaXML, null);
	}


	public Schema(int version, InputStream schemaXML,
			UpgradeManager upgraderClass) throws IOException,
			ParserConfigurationException, SAXException
	{
		this(version, upgraderClass);
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// The handler matches on localName, which only a namespace-aware parser fills in.
		spf.setNamespaceAware(true);
		try
		{
			// Turns off loading of external general and parameter entities; a parser that rejects
			// these features is still used, with its defaults.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (SAXException e)
		{
			// parser does not support these features
		}
		catch (ParserConfigurationException e)
		{
			// parser does not support these features
		}
		SAXParser sp = spf.newSAXParser();
		sp.parse(schemaXML, new XMLHandler());
	}


	/**
	 * A namespace "wine" with types "red" and "white" is stored under the keys red, white and
	 * wine. The return value is the namespace that was mapped under "wine" before.
	 */
	public Namespace put(Namespace ns)
	{
		Collection<String> types = ns.getTypes();
		for (String type : types)
		{
			super.put(type, ns);
		}
		// TODO should this return previous value? support multiple?
		return super.put(ns.name, ns);
	}


	/**
	 * Goes through put(Namespace), so each namespace is also stored under its types.
	 */
	public void putAll(Collection<Namespace> values)
	{
		for (Namespace ns : values)
		{
			this.put(ns); // not same as super.putAll
		}
	}


	/**
	 * Called from SQLHelper.onUpgrade with the version already on disk.
	 */
	public void updateTables(SQLiteDatabase db, int oldVersion)
	{
		if (upgrader == null)
		{
			for (Namespace entity : this.values())
			{
				entity.addTables(db);
			}
		}
		else
		{
			upgrader.updateTables(db, oldVersion, version, this.values());
		}
	}
}
