/*
 * Loads, in the background and through Cellar, the bottles of the given types that match a
 * predicate. When Cellar has a caching source, the first load returns local matches at once,
 * wrapped as a CachedResult. Delivering that wrapper starts another load, which then searches
 * every source.
 */
package au.com.bravarel.cellar.data;

import android.content.Context;

import au.com.bravarel.cellar.Cellar;
import au.com.bravarel.cellar.query.IPredicate;
import au.com.bravarel.cellar.query.Tautology;
import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.util.BasicLoader;
import au.com.bravarel.cellar.util.ListWrapper;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class BottleLoader extends BasicLoader<List<Bottle>> {
	private static final boolean FORCE_LOCAL_BG = true;
	private final Cellar cellar;
	private final Collection<String> types;
	private final IPredicate predicate;
	
	public BottleLoader(Context context, Cellar cellar, String type){
		this(context, cellar, Collections.singleton(type), new Tautology());
	}
	
	public BottleLoader(Context context, Cellar cellar, Collection<String> types, IPredicate predicate) {
		super(context, 300);
		this.cellar = cellar;
		this.types = types;
		this.predicate = predicate;
	}
	
	@Override
	public void deliverResult(List<Bottle> data) {
		super.deliverResult(data);
		// a locally cached result is followed by a full load
		if(data instanceof CachedResult){
			forceLoad();
		}
	}
	
	@Override
	public List<Bottle> loadInBackground() {
		if(cellar.hasCachingSource()){
			if(checkLocalOnly()){
				return cellar.find(types, predicate, CachingDataSource.SearchMode.LocalOnly);
			}
			else {
				// The local-only pass runs only while getData is null. A null or empty local
				// result falls through to the full search rather than delivering nothing.
				if(getData() == null){
					List<Bottle> local = loadLocal();
					if(local != null && local.size() > 0){
						return local;
					}
				}
				return cellar.find(types, predicate, CachingDataSource.SearchMode.Any);
			}
		}else {
			return cellar.find(types, predicate);
		}
	}
	@Override
	protected boolean shouldForceLoad(List<Bottle> data) {
		// A loader holding a CachedResult reloads instead of reusing it.
		if(data instanceof CachedResult) return true;
		return super.shouldForceLoad(data);
	}
	
	private List<Bottle> loadLocal(){
		return new CachedResult(cellar.find(types, predicate, CachingDataSource.SearchMode.LocalOnly));
	}
	
	protected boolean checkLocalOnly(){
		return false;
	}
	
	@Override
	protected void onStartLoading() {
		super.onStartLoading();
	}
	
	private static final class CachedResult extends ListWrapper<Bottle> {
		
		private CachedResult(List<Bottle> wrapped) {
			super(wrapped);
		}
	}
}
