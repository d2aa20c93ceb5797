/*
 * Read side of a bottle: a Map of JSON fields that can serialise itself to JSON and travel in a
 * Parcel, with accessors for the common fields.
 */
package au.com.bravarel.cellar.types;

import android.os.Parcelable;

import org.json.simple.JSONAware;

import java.util.Date;
import java.util.Map;

public interface ReadableBottle
	extends Map<Object, Object>, 
			JSONAware,
			Parcelable
{
	public Date getExpiry();
	
	public String getId();
	
	public String getLocalId();
	
	public String getName();
	
	public String getType();
	
	public boolean isValid();
	
	public MutableBottle mutableCopy();
	
	public boolean shouldDelete();
	
	public String toJSONString();
}
