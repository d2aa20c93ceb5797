/*
 * Adds write support on top of AbstractDataSource. The no-expiry and bulk put variants all lead to
 * the dated single put, clear and remove refuse by default, and isValid applies an optional
 * validator.
 */
package au.com.bravarel.cellar.data;

import au.com.bravarel.cellar.types.Bottle;

import java.util.Collection;
import java.util.Date;
import java.util.Locale;

public abstract class AbstractMutableDataSource extends AbstractDataSource implements IDataSink, BottleValidator {
	private BottleValidator validator = null;
	
	@Override
	public void putAll(Collection<? extends Bottle> bottles) {
		putAll(null, bottles);
	}
	
	@Override
	public void putAll(Date expiry, Collection<? extends Bottle> bottles) {
		for(Bottle bottle : bottles){
			put(expiry, bottle);
		}
	}
	
	@Override
	public void clear() {
		throw new UnsupportedOperationException(String.format(Locale.ENGLISH,
				"%s does not support clearing documents", getClass().getSimpleName()));
	}

	@Override
	public boolean isValid(Bottle bottle) {
		if(bottle == null) return false;
		// Deletion markers pass before the validator is consulted, so a removal is never rejected.
		if(bottle.shouldDelete()) return true;
		// Skipping a validator that is this object keeps isValid from calling itself without end.
		if(validator == null || validator == this) return true;
		return validator.isValid(bottle);
	}

	@Override
	public void put(Bottle bottle) {
		put(null, bottle);
	}

	@Override
	public void remove(String id) {
		throw new UnsupportedOperationException(String.format(Locale.ENGLISH,
				"%s does not support removing documents", getClass().getSimpleName()));
	}
	
	@Override
	public void setBottleValidator(BottleValidator validator) {
		this.validator = validator;
	}
}
