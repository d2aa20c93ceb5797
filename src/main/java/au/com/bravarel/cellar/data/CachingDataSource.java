/*
 * Puts a cache in front of an ordered list of data sources. Reads walk the sources in order, with
 * the cache first when it is also a source, and bottles from any non-cache source are written into
 * the cache, with an expiry when a cache duration is set. Writes, clear, remove and the validator
 * go to the cache alone, while getModified and resolveSynchronized reach every mutable source. The
 * useRemote, preferLocal and search-mode settings decide which sources a call may touch.
 */
package au.com.bravarel.cellar.data;

import au.com.bravarel.cellar.ISummaryList;
import au.com.bravarel.cellar.query.IPredicate;
import au.com.bravarel.cellar.query.Tautology;
import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.util.CL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * <p>A data source that queries the provided data sources in the order they are provided in the constructor.
 * Bottles returned by any source other than the cache are stored in the cache provided at construction.</p>
 */
public class CachingDataSource implements IMutableDataSource {
	/**
	 * Marker for cacheMillis meaning cached bottles get no expiry date; cache and cacheAll treat
	 * any non-positive value the same way.
	 */
	private static final long FOREVER = -1;
	private static final Random rnd = new Random();
	/**
	 * Read only by updateAvailability: All needs every source to report available, Any needs one.
	 */
	protected AvailabilityCheckMode checkMode = AvailabilityCheckMode.All;
	/**
	 * When false, remote sources are skipped by get, both finds, containsId, getAll, getTypes and
	 * getFromRemote.
	 */
	private boolean useRemote = true;
	private boolean preferLocal = false;
	private long cacheMillis = FOREVER;
	
	public enum AvailabilityCheckMode {
		All,
		Any
	}
	
	public enum SearchMode {
		Any,
		LocalOnly,
		RemoteOnly;
		
		public boolean checkLocal(){
			return this != RemoteOnly;
		}
		
		public boolean checkRemote(){
			return this != LocalOnly;
		}
	}
	
	public enum AggregateMode {
		Combine,
		Clear
	}

	private SearchMode defaultSearchMode = SearchMode.Any;
	
	private final IDataSink cache;
	private final Collection<IDataSource> sources;
	private final AggregateMode aggregateMode;
	private boolean continueInBackground = true;

	@Override
	public boolean find(Collection<String> types, IPredicate predicate,
			ISummaryList<?> predicateMatches) {
		return find(types, predicate, predicateMatches, defaultSearchMode);
	}

	@Override
	public List<Bottle> findAll(String type) {
		return findAll(type, defaultSearchMode);
	}


	@Override
	public Bottle get(String id) {
		return get(id, true);
	}
	
	
	@Override
	public void put(Date expiry, Bottle bottle){
		cache.put(expiry, bottle);
	}
	
	@Override
	public void putAll(Date expiry, Collection<? extends Bottle> bottles){
		cache.putAll(expiry, bottles);
	}
	@Override
	public void put(Bottle bottle) {
		cache.put(bottle);
	}
	
	@Override
	public void putAll(Collection<? extends Bottle> bottles) {
		cache.putAll(bottles);
	}

	@Override
	public List<Bottle> find(Collection<String> types, IPredicate predicate) {
		return find(types, predicate, defaultSearchMode);
	}
	
	/**
	 * Returns null when no permitted source returned a list; otherwise returns the lists merged
	 * according to aggregateMode.
	 */
	public List<Bottle> find(Collection<String> types, IPredicate predicate, SearchMode mode) {
		List<Bottle> results = null;
		Set<String> previousIds = null;
		for(IDataSource ds : sources){
			List<Bottle> found = null;
			if(ds.isRemote()){
				// With preferLocal, any non-null earlier result, even an empty list, counts as
				// found and stops remote queries.
				if(mode.checkRemote() && useRemote && (!preferLocal || results == null)){
					found = ds.find(types, predicate);
				}
			} else if(mode.checkLocal()) {
				found = ds.find(types, predicate);
			}
			if(found != null){
				if(ds != cache){
					cacheAll(found);
				}
				Set<String> foundIds = null;
				// Ids are collected only in Clear mode, where they show which cached bottles the
				// next source no longer returns.
				if(aggregateMode == AggregateMode.Clear){
					foundIds = new HashSet<String>(found.size());
					for(Bottle bottle : found){
						foundIds.add(bottle.getId());
					}
				}
				if(results == null){
					results = new ArrayList<Bottle>(found);
				} else if(results.size() > 0){
					// Example: the cache returns A and B and the remote returns B and C.
					// previousIds {A,B} minus {B,C} leaves {A}, so A leaves the cache and the
					// result becomes the remote's B and C.
					if(aggregateMode == AggregateMode.Clear && ds != cache){
						// drop cached bottles that the source no longer returns
						previousIds.removeAll(foundIds);
						for(String id : previousIds){
							cache.remove(id);
						}
						results = found;
					} else if(aggregateMode == AggregateMode.Combine){
						// Removing before adding lets the later source's copies replace equal
						// entries; those copies then sit at the end of the list.
						results.removeAll(found);
						results.addAll(found);
					}
				} else {
					// An empty earlier result is replaced outright, so nothing is evicted from the
					// cache in this case.
					results = new ArrayList<Bottle>(found);
				}
				previousIds = foundIds;
			}
		}
		return results;
	}
	
	/**
	 * Every permitted source adds its matches to the same summary list, and the result is true if
	 * any of them returned true. Under preferLocal, a remote source is skipped once an earlier
	 * source has returned true.
	 */
	public boolean find(Collection<String> types, IPredicate predicate, ISummaryList<?> predicateMatches, SearchMode mode) {
		boolean found = false;
		for(IDataSource ds : sources){
			if(ds.isRemote()){
				if(!mode.checkRemote() || !useRemote || (preferLocal && found)){
					continue;
				}
			} else if(!mode.checkLocal()) {
				continue;
			}
			found |= ds.find(types, predicate, predicateMatches);
		}
		return found;
	}

	public List<Bottle> findAll(String type, SearchMode mode) {
		return find(Collections.singleton(type), new Tautology(), mode);
	}

	/**
	 * Construct a CachingDataSource.
	 * 
	 * @param cache
	 *            the cache for this data source - this will also be queried if it is an {@link IDataSource}.
	 * @param sources
	 *            the list of data sources to query, in order.
	 */
	public CachingDataSource(IDataSink cache, IDataSource... sources) {
		this.cache = cache;
		this.sources = new ArrayList<IDataSource>(sources.length+1);
		if(cache instanceof IDataSource) this.sources.add((IDataSource)cache);
		for(IDataSource source : sources){
			this.sources.add(source);
		}
		if(this.sources.size() == 0) throw new IllegalArgumentException("CachingDataSource requires at least one data source");
		// Example: a cache that is also a source, plus one remote, gives two entries with the
		// cache first, so Clear is chosen and the remote's list replaces the cached results.
		if(this.sources.size() == 2 && this.sources.iterator().next() == cache) aggregateMode = AggregateMode.Clear;
		else aggregateMode = AggregateMode.Combine;
	}

	/**
	 * Perform the query against all sources in the list until one returns a valid result. Caches the result using the cache provided at construction.
	 * @param id the unique ID of the Bottle to retrieve
	 * @param allowRemote true if non-local data sources may be checked.
	 * @return the result of the first successful query
	 */
	public Bottle get(String id, boolean allowRemote){
		boolean allowRemoteInternal;
		synchronized(this){
			allowRemoteInternal = allowRemote & useRemote;
		}
		Iterator<IDataSource> sIter = sources.iterator();
		Bottle bottle = null;
		while(sIter.hasNext()){
			IDataSource source = sIter.next();
			if(!allowRemoteInternal && source.isRemote()){
				continue;
			}
			bottle = source.get(id);
			if(bottle == null) continue;
			if(source != cache){
				cache(bottle);
			} else if(continueInBackground && allowRemoteInternal && rnd.nextInt(5) == 0 && sIter.hasNext()){
				Thread t = new Thread(new ContinueInBackground(sIter, id));
				t.setPriority(Thread.MAX_PRIORITY);
				t.start();
			}
			break;
		}
		return bottle;
	}
	
	private class ContinueInBackground implements Runnable {
		private final Iterator<IDataSource> sIter;
		private final String id;
		
		public ContinueInBackground(Iterator<IDataSource> sIter, String id){
			this.sIter = sIter;
			this.id = id;
		}
		
		@Override
		public void run() {
			try {
				// Each remaining non-cache source is asked in turn, remote or not, and each copy
				// found is cached, so the copy from the last such source is written last.
				while(sIter.hasNext()){
					IDataSource nextSource = sIter.next();
					if(nextSource != cache){
						
						Bottle bottle = nextSource.get(id);
						if(bottle != null){
							cache(bottle);
						}
					}
				}
			}catch(Exception e){
				CL.e("Unable to continue in background", e);
			}
		}
	}

	private void cache(Bottle bottle) {
		// Example: after setCacheSeconds(30), cacheMillis is 30000, so a bottle cached at time t
		// expires at t plus 30000 ms. FOREVER or 0 stores the bottle with no expiry.
		if(cacheMillis > 0){
			cache.put(new Date(System.currentTimeMillis() + cacheMillis), bottle);
		}else {
			cache.put(bottle);
		}
	}
	
	private void cacheAll(Collection<Bottle> bottles) {
		if(cacheMillis > 0){
			cache.putAll(new Date(System.currentTimeMillis() + cacheMillis), bottles);
		}else{
			cache.putAll(bottles);
		}
	}

	private Collection<IMutableDataSource> getMutableSources(){
		Set<IMutableDataSource> sources = new HashSet<IMutableDataSource>();
		if(cache instanceof IMutableDataSource){
			sources.add((IMutableDataSource)cache);
		}
		for(IDataSource source : this.sources){
			if(source instanceof IMutableDataSource){
				sources.add((IMutableDataSource)source);
			}
		}
		return sources;
	}
	
	@Override
	public void clear() {
		cache.clear();
	}

	@Override
	public synchronized void close() {
		for(IDataSource source : sources){
			source.close();
		}
		sources.clear();
		// A cache that is also a source was already closed in the loop above, so it is closed here
		// only in the other case.
		if(!(cache instanceof IDataSource)){
			cache.close();
		}
	}

	@Override
	public synchronized boolean containsId(String id) {
		for(IDataSource ds : sources){
			if(!useRemote && ds.isRemote()) continue;
			if(ds.containsId(id)){
				return true;
			}
		}
		return false;
	}

	public boolean findLocal(Collection<String> types,
			IPredicate predicate, ISummaryList<?> predicateMatches) {
		return find(types, predicate, predicateMatches, SearchMode.LocalOnly);
	}

	@Override
	public synchronized List<Bottle> getAll(Collection<String> ids) {
		int size = ids.size();
		// Results are placed by each id's position in idList. Each source is asked only for the
		// ids still unresolved, and ids that no source returns stay null.
		List<String> idList = ids instanceof List ? (List<String>) ids : new ArrayList<String>(ids);
		List<Bottle> bottles = new ArrayList<Bottle>(size);
		Set<String> resolved = new HashSet<String>(ids);
		for(int i = 0; i < size; i++){
			bottles.add(null);
		}
		Iterator<IDataSource> sources = this.sources.iterator();
		while(!resolved.isEmpty() && sources.hasNext()){
			IDataSource ds = sources.next();
			if(ds == null) continue;
			if(!useRemote && ds.isRemote()) continue;
			Iterator<Bottle> resultIter = ds.getAll(resolved).iterator();
			while(resultIter.hasNext()){
				Bottle bottle = resultIter.next();
				if(bottle == null) continue;
				String id = bottle.getId();
				if(resolved.remove(id)){
					// indexOf gives the first position, so when an id appears twice only its first
					// slot is filled.
					bottles.set(idList.indexOf(id), bottle);
				}
				if(ds != cache){
					cache(bottle);
				}
			}
		}
		return bottles;
	}

	public Bottle getFromRemote(String id) {
		synchronized(this){
			if(!useRemote) return null;
		}
		Bottle bottle = null;
		for(IDataSource source : sources){
			if(!source.isRemote()){
				continue;
			}
			bottle = source.get(id);
			if(bottle == null) continue;
			if(source != cache){
				cache(bottle);
			}
			break;
		}
		return bottle;
	}

	@Override
	public Collection<Bottle> getModified(Date timestamp, String deviceId) {
		Collection<IMutableDataSource> sources = getMutableSources();
		// A single mutable source's collection is returned as it is; several are merged into a
		// set, and none gives an empty set.
		if(sources.size() == 1){
			return sources.iterator().next().getModified(timestamp, deviceId);
		}else if(sources.size() > 1){
			Set<Bottle> bottles = new HashSet<Bottle>();
			for(IMutableDataSource source : sources){
				bottles.addAll(source.getModified(timestamp, deviceId));
			}
			return bottles;
		}
		else{
			return Collections.emptySet();
		}
	}

	@Override
	public Collection<String> getTypes() {
		Set<String> types = new HashSet<String>();
		for(IDataSource source : sources){
			if(!useRemote && source.isRemote()) continue;
			types.addAll(source.getTypes());
		}
		return types;
	}
	
	@Override
	public boolean isRemote(){
		for(IDataSource ds : sources){
			if(!ds.isRemote()){
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void remove(String id) {
		cache.remove(id);
	}

	@Override
	public void resolveSynchronized(Collection<Bottle> bottles,
			String deviceId) {
			for(IMutableDataSource source : getMutableSources()){
				source.resolveSynchronized(bottles, deviceId);
			}
	}
	
	@Override
	public void setBottleValidator(BottleValidator validator){
		cache.setBottleValidator(validator);
	}

	public final void setCacheForever(){
		cacheMillis = FOREVER;
	}
	
	public final void setCacheSeconds(double seconds){
		// Example: 1.5 seconds becomes 1500 ms. NaN, zero or a negative value means no expiry, and
		// a value below one millisecond truncates to 0, which cache also treats as no expiry.
		if(Double.isNaN(seconds) || seconds <= 0) cacheMillis = FOREVER;
		else cacheMillis = (long)(seconds * 1000);
	}
	
	public void setCheckMode(AvailabilityCheckMode checkMode){
		this.checkMode = checkMode;
	}
	
	public synchronized void setContinueInBackground(boolean continueInBackground){
		this.continueInBackground = continueInBackground;
	}
	
	public void setDefaultSearchMode(SearchMode defaultSearchMode) {
		this.defaultSearchMode = defaultSearchMode;
	}
	
	public synchronized void setPreferLocal(boolean preferLocal){
		this.preferLocal = preferLocal;
	}
	
	public synchronized void setUseRemote(boolean useRemote) {
		// Sources refresh their availability only when remote access is switched from off to on.
		if(useRemote && !this.useRemote){
			for(IDataSource source : sources){
				source.updateAvailability();
			}
		}
		this.useRemote = useRemote;
	}

	@Override
	public synchronized boolean updateAvailability() {
		boolean dssAvail = false;
		// All starts true only when there is a source, then ANDs each result; Any ORs them. Both
		// operators evaluate every call, so every source's updateAvailability runs either way.
		if(checkMode == AvailabilityCheckMode.All){
			dssAvail = sources.size() > 0;
			for(IDataSource source : sources){
				dssAvail &= source.updateAvailability();
			}
		} else {
			for(IDataSource source : sources){
				dssAvail |= source.updateAvailability();
			}
		}
		// The cache must also report available; when the cache is also a source, its
		// updateAvailability runs twice.
		return dssAvail & cache.updateAvailability();
	}
}
