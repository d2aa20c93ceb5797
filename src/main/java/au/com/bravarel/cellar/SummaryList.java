/*
 * Holds bottle summaries in an ArrayList that refuses a second summary with an id it already
 * holds: the current set records each id accepted by the add overrides, and every add checks it
 * first. Static helpers pull ids out in list order and sort by name (ignoring case) or by type;
 * instance forms apply them to this list.
 */
package au.com.bravarel.cellar;

import au.com.bravarel.cellar.types.Bottle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class to extend ArrayList with helpful methods for Summaries.
 */
@SuppressWarnings("WeakerAccess")
public class SummaryList extends java.util.ArrayList<Bottle.Summary> implements ISummaryList<Bottle.Summary>
{
    private static final long serialVersionUID = 1L;
    /**
     * Ids accepted so far; only the collection constructor and the add overrides here update it.
     */
    private Set<String> current = new HashSet<>();

    public SummaryList()
    {
        super();
    }

    /**
     * The collection is copied as is, duplicates included, and then its ids are recorded, so later
     * adds of those ids are refused.
     */
    public SummaryList( Collection<? extends Bottle.Summary> bottles )
    {
        super( bottles );
        current.addAll( getAllIds( this ) );
    }

    public static List<String> getAllIds( List<? extends Bottle.Summary> bottles )
    {
        List<String> ids = new ArrayList<>( bottles.size() );
        for( Bottle.Summary summary : bottles )
        {
            ids.add( summary.id );
        }
        return ids;
    }

    public static void sortByName( List<? extends Bottle.Summary> bottles )
    {
        Collections.sort( bottles, new Comparator<Bottle.Summary>()
        {
            @Override
            public int compare( Bottle.Summary lhs, Bottle.Summary rhs )
            {
                return lhs.name.compareToIgnoreCase( rhs.name );
            }
        } );
    }

    public static void sortByType( List<? extends Bottle.Summary> bottles )
    {
        Collections.sort( bottles, new Comparator<Bottle.Summary>()
        {
            @Override
            public int compare( Bottle.Summary lhs, Bottle.Summary rhs )
            {
                return lhs.type.compareTo( rhs.type );
            }
        } );
    }

    @Override
    public List<String> getAllIds()
    {
        return getAllIds( this );
    }

    public void sortByName()
    {
        sortByName( this );
    }

    public void sortByType()
    {
        sortByType( this );
    }

    public SummaryList( int initialCapacity )
    {
        super( initialCapacity );
    }

    /**
     * Returns false without adding when the id is already present: adding two summaries with id
     * "a" leaves size 1, and the second call returns false.
     */
    @Override
    public boolean add( Bottle.Summary object )
    {
        boolean result = false;

        if( !current.contains( object.id ) )
        {
            result = super.add( object );
            if( result )
            {
                current.add( object.id );
            }
        }

        return result;
    }

    /**
     * Builds a Bottle from the raw map and then its Summary; any exception along the way gives
     * false instead of propagating.
     */
    @Override
    public boolean add( Map<Object, Object> object )
    {
        try
        {
            return add( new Bottle.Summary( new Bottle( object ) ) );
        }
        catch( Exception e )
        {
            return false;
        }
    }

    /**
     * A repeated id is dropped silently, since this form returns nothing.
     */
    @Override
    public void add( int location, Bottle.Summary object )
    {
        if( !current.contains( object.id ) )
        {
            super.add( location, object );
            current.add( object.id );
        }
    }
}
