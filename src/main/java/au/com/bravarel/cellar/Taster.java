/*
 * Builds bottles of one class for a named type from raw maps. The constructor looks up the class's
 * public Map constructor once and throws IllegalArgumentException if there is none. taste returns
 * null when construction throws or the result reports itself invalid.
 */
package au.com.bravarel.cellar;

import au.com.bravarel.cellar.types.Bottle;

import java.lang.reflect.Constructor;
import java.util.Map;

class Taster<T extends Bottle>
{
    public final String type;

    private final Constructor<T> constructor;

    public Taster( String type, Class<T> clazz )
    {
        this.type = type;
        try
        {
            constructor = clazz.getConstructor( Map.class );
        }
        catch( Exception e )
        {
            throw new IllegalArgumentException( clazz.getSimpleName() + " does not correctly implement map constructor" );
        }
    }

    public final T taste( Map<Object, Object> raw )
    {
        T bottle;

        try
        {
            T constructed = constructor.newInstance( raw );
            bottle = constructed.isValid() ? constructed : null;
        }
        catch( Exception e )
        {
            bottle = null;
        }

        return bottle;
    }
}
