package au.com.bravarel.cellar.data;

import au.com.bravarel.cellar.types.Bottle;

/**
 * Decides whether a {@link Bottle} may be stored.
 */
public interface BottleValidator {

	boolean isValid(Bottle bottle);
}
