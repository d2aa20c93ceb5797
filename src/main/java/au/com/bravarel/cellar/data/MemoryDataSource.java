/*
 * Keeps bottles in memory in a map keyed by id, along with the set of types seen and an optional
 * expiry date per id, all behind synchronized methods. Writes pass through isValid, and the store
 * travels through an Android Parcel as a JSON array of the stored bottles.
 */
package au.com.bravarel.cellar.data;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.types.Bottle;

import org.json.simple.JSONValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A mutable data source which stores {@link Bottle}s in local memory.
 */
public class MemoryDataSource extends AbstractMutableDataSource implements IMutableDataSource, Parcelable {
	
	private static final long serialVersionUID = 1L;
	private Map<String, Bottle> bottles = new HashMap<String, Bottle>();
	private Set<String> types = new HashSet<String>();
	private Map<String, Date> expiry = new HashMap<String, Date>();

	@Override
	public synchronized void clear() {
		bottles.clear();
		types.clear();
	}

	@Override
	public synchronized boolean containsId(String id) {
		return bottles.containsKey(id);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized Bottle get(String id) {
		return bottles.get(id);
	}

	@Override
	public synchronized Collection<Bottle> getModified(Date timestamp, String deviceId) {
		List<Bottle> ret = new ArrayList<Bottle>();
		for(Bottle b : bottles.values()){
			Date modifiedDate = b.getLastLocalModification();
			// Only bottles modified strictly after timestamp count; bottles with no local
			// modification date are left out.
			if(modifiedDate != null && modifiedDate.after(timestamp)){
				ret.add(b);
			}
		}
		return ret;
	}

	@Override
	public synchronized Collection<String> getTypes() {
		// The view is read-only but follows later changes to the type set.
		return Collections.unmodifiableSet(types);
	}

	@Override
	public synchronized void put(Date expiryDate, Bottle bottle) {
		// A bottle that fails isValid is dropped without notice.
		if(isValid(bottle)){
			types.add(bottle.getType());
			bottles.put(bottle.getId(), bottle);
			// A null expiry clears any expiry kept from an earlier put of the same id.
			if(expiryDate == null){
				expiry.remove(bottle.getId());
			}else{
				expiry.put(bottle.getId(), expiryDate);
			}
		}
	}

	@Override
	public synchronized void remove(String id) {
		bottles.remove(id);
	}

	@Override
	public synchronized void resolveSynchronized(Collection<Bottle> resolvedBottles, String deviceId) {
		for(Bottle resolvedBottle : resolvedBottles){
			String localId = resolvedBottle.getLocalId();
			// Entries stored under a bottle's local id are dropped before the bottles are stored
			// again under their own ids.
			if(localId != null){
				remove(localId);
			}
		}
		putAll(resolvedBottles);
	}
	
	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		// Only the bottles go into the parcel; put rebuilds the types when the parcel is read
		// back.
		String toJson = JSONValue.toJSONString(new ArrayList<>(bottles.values()));
		dest.writeString(toJson);
	}
	
	@SuppressWarnings("unchecked")
	public static final Parcelable.Creator<MemoryDataSource> CREATOR = new Parcelable.Creator<MemoryDataSource>() {

		@Override
		public MemoryDataSource createFromParcel(Parcel source) {
			MemoryDataSource ret = new MemoryDataSource();
			List<Map<Object, Object>> objects = (List<Map<Object, Object>>) JSONValue.parse(source.readString());
			for(Map<Object, Object> map : objects){
				Bottle bottle = new Bottle(map);
				// Each bottle goes through put, and the new instance has no validator, so any
				// non-null bottle is accepted.
				ret.put(bottle);
			}
			return ret;
		}
		
		@Override
		public MemoryDataSource[] newArray(int size) {
			return new MemoryDataSource[size];
		}
		
	};
}
