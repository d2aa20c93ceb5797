package au.com.bravarel.cellar;

import java.util.List;
import java.util.Map;

/**
 * A list of summaries that can be filled from raw bottle maps.
 */
public interface ISummaryList<T> extends List<T>
{
    /**
     * Adds the summary of the given bottle map; false if it could not be built or is already in.
     */
    boolean add( Map<Object, Object> summaryMap );

    List<String> getAllIds();
}
