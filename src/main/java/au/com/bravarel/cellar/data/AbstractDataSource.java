/*
 * Supplies default behaviour for a data source: the summary-list find reports no match, and the
 * list find, findAll and getAll are built on it and on get, so findAll runs find, then the
 * summary-list find, then getAll, which calls get for each collected id.
 */
package au.com.bravarel.cellar.data;

import au.com.bravarel.cellar.ISummaryList;
import au.com.bravarel.cellar.SummaryList;
import au.com.bravarel.cellar.query.IPredicate;
import au.com.bravarel.cellar.query.Tautology;
import au.com.bravarel.cellar.types.Bottle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class AbstractDataSource implements IDataSource {
	
	@Override
	public boolean find(Collection<String> types, IPredicate predicate,	ISummaryList<?> predicateMatches) {
		return false;
	}

	@Override
	public List<Bottle> find(Collection<String> types, IPredicate predicate) {
		SummaryList summaries = new SummaryList();
		// A false result yields null rather than an empty list, so with the default summary-list
		// find, this find and findAll both return null.
		if(find(types, predicate, summaries)){
			return getAll(summaries.getAllIds());
		}
		return null;
	}

	@Override
	public void close() {
		//do nothing in default implementation
	}
	
	@Override
	public boolean containsId(String id) {
		boolean checked = false;
		try {
			if(get(id) != null){
				checked = true;
			}
		}catch(Exception e){
			checked = false;
		}
		return checked;
	}
	
	@Override
	public List<Bottle> findAll(String type) {
		return find(Collections.singleton(type), new Tautology());
	}
	
	@Override
	public List<Bottle> getAll(Collection<String> ids) {
		List<Bottle> ret = new ArrayList<Bottle>(ids.size());
		for(String id : ids){
			ret.add(get(id));
		}
		return ret;
	}
	
	@Override
	public boolean isRemote() {
		return false;
	}
	
	@Override
	public boolean updateAvailability() {
		return true;
	}
}
