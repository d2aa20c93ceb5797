/*
 * Serves bottle reads and queries, removals and sync from one place. Queries go to the subclass's
 * data source, and the catalogue turns the raw results into Bottle objects before they are
 * returned. Removals go to the data sink, and sync hands that sink to the repository. A
 * CachingDataSource handles search modes and local-only reads itself; any other source accepts a
 * mode only when it fits the source's remoteness, and otherwise throws. The class also keeps a
 * per-class store of lazily built helper objects, a small LRU cache of decoded bitmaps and one
 * shared JSON parser.
 */
package au.com.bravarel.cellar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import au.com.bravarel.cellar.data.CachingDataSource;
import au.com.bravarel.cellar.data.IDataSink;
import au.com.bravarel.cellar.data.IDataSource;
import au.com.bravarel.cellar.files.FileBottleManager;
import au.com.bravarel.cellar.query.IPredicate;
import au.com.bravarel.cellar.query.Tautology;
import au.com.bravarel.cellar.sync.IRepository;
import au.com.bravarel.cellar.sync.Progress;
import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.types.EnvironmentConfiguration;
import au.com.bravarel.cellar.types.Image;
import au.com.bravarel.cellar.util.CL;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import androidx.collection.LruCache;

/**
 * Main class for interacting with the cellar.
 */
@SuppressWarnings({"unused", "UnusedReturnValue", "WeakerAccess"})
public abstract class Cellar
{
    public static boolean COMPAT_KEEP_ON_DELETE = true;

    // Keyed by class. putInstance uses the instance's runtime class, while getInstance and
    // popInstance use the class passed in, so a stored object is found only when asked for by that
    // exact class.
    private final Map<Class<?>, Object> instanceStore = new HashMap<>();

    // One parser is shared by every caller, and each parse locks on it so only one thread uses it
    // at a time.
    private static final JSONParser PARSER = new JSONParser();

    // An LruCache whose sizeOf is not overridden counts entries, so this holds at most 25 bitmaps
    // whatever their byte size; setBitmapCacheSize replaces it.
    private LruCache<String, Bitmap> bitmapCache = new LruCache<>( 25 );

    public static Object parse( Reader fileReader ) throws ParseException, IOException
    {
        synchronized( PARSER )
        {
            return PARSER.parse( fileReader );
        }
    }

    public static Object parse( String string ) throws ParseException
    {
        synchronized( PARSER )
        {
            return PARSER.parse( string );
        }
    }

    // Fills summaries and returns the source's completion flag. A CachingDataSource handles any
    // mode itself. Any other source accepts the mode only when it is Any or its checkRemote()
    // equals the source's isRemote(), and throws IllegalArgumentException otherwise.
    public final boolean find( Collection<String> types, IPredicate predicate, ISummaryList<?> summaries, CachingDataSource.SearchMode searchMode )
    {
        boolean complete;
        IDataSource dataSource = getDataSource();
        if( dataSource instanceof CachingDataSource )
        {
            complete = ((CachingDataSource) dataSource).find( types, predicate, summaries, searchMode );
        }
        else
        {
            if( searchMode == CachingDataSource.SearchMode.Any || searchMode.checkRemote() == dataSource.isRemote() )
            {
                complete = dataSource.find( types, predicate, summaries );
            }
            else
            {
                throw new IllegalArgumentException( String.format( Locale.ENGLISH, "%s does not support specifying search mode", dataSource.getClass()
                                                                                                                                         .getSimpleName() ) );
            }
        }
        return complete;
    }

    public final boolean find( Collection<String> types, IPredicate predicate, ISummaryList<?> summaries )
    {
        return getDataSource().find( types, predicate, summaries );
    }

    // The catalogue's tasteAll turns the source's raw results into Bottle objects.
    public final java.util.List<Bottle> find( Collection<String> types, IPredicate predicate )
    {
        return getCatalogue().tasteAll( getDataSource().find( types, predicate ) );
    }

    // Unlike the summary and class-typed overloads, a non-caching source here accepts only
    // SearchMode.Any; any other mode throws, even one that matches the source's remoteness.
    public final java.util.List<Bottle> find( Collection<String> types, IPredicate predicate, CachingDataSource.SearchMode searchMode )
    {
        IDataSource dataSource = getDataSource();
        List<Bottle> results;
        if( dataSource instanceof CachingDataSource )
        {
            results = ((CachingDataSource) dataSource).find( types, predicate, searchMode );
        }
        else
        {
            if( searchMode == CachingDataSource.SearchMode.Any )
            {
                results = dataSource.find( types, predicate );
            }
            else
            {
                throw new IllegalArgumentException( String.format( Locale.ENGLISH, "%s does not support specifying search mode", dataSource.getClass()
                                                                                                                                         .getSimpleName() ) );
            }
        }
        return getCatalogue().tasteAll( results );
    }

    public final java.util.List<Bottle> findAll( String type )
    {
        return getCatalogue().tasteAll( getDataSource().findAll( type ) );
    }

    public final java.util.List<Bottle> findAll( String type, CachingDataSource.SearchMode searchMode )
    {
        return find( Collections.singleton( type ), new Tautology(), searchMode );
    }

    // The searched type is the class's simple name, so the stored type string must equal it. The
    // raw List cast lets the untyped source result feed the class-typed tasteAll.
    public final <T extends Bottle> java.util.List<T> find( Class<T> clazz, IPredicate predicate, CachingDataSource.SearchMode searchMode )
    {
        String type = clazz.getSimpleName();
        Collection<String> types = Collections.singleton( type );

        List<Bottle> results;
        IDataSource dataSource = getDataSource();
        if( dataSource instanceof CachingDataSource )
        {
            results = ((CachingDataSource) dataSource).find( types, predicate, searchMode );
        }
        else
        {
            if( searchMode == CachingDataSource.SearchMode.Any || searchMode.checkRemote() == dataSource.isRemote() )
            {
                results = (List) dataSource.find( types, predicate );
            }
            else
            {
                throw new IllegalArgumentException( String.format( Locale.ENGLISH, "%s does not support specifying search mode", dataSource.getClass()
                                                                                                                                         .getSimpleName() ) );
            }
        }
        return getCatalogue().tasteAll( clazz, results );
    }

    public final <T extends Bottle> java.util.List<T> findAll( Class<T> clazz, CachingDataSource.SearchMode searchMode )
    {
        return find( clazz, new Tautology(), searchMode );
    }

    public final <T extends Bottle> java.util.List<T> findAll( Class<T> clazz )
    {
        return getCatalogue().tasteAll( clazz, getDataSource().findAll( clazz.getSimpleName() ) );
    }

    public final java.util.List<Bottle> getAll( Collection<String> ids )
    {
        return getCatalogue().tasteAll( getDataSource().getAll( ids ) );
    }

    public Bottle get( String id )
    {
        return getCatalogue().taste( getDataSource().get( id ) );
    }

    // Returns null when the looked-up bottle is null or not an instance of clazz, since
    // isInstance(null) is false.
    public <T extends Bottle> T get( Class<T> clazz, String id )
    {
        T bottle;
        Bottle o = get( id );
        if( !clazz.isInstance( o ) )
        {
            bottle = null;
        }
        else
        {
            bottle = (T) o;
        }
        return bottle;
    }

    public final <T extends Bottle> java.util.List<T> getAll( Class<T> clazz, Collection<String> ids )
    {
        return getCatalogue().tasteAll( clazz, getDataSource().getAll( ids ) );
    }


    public final boolean hasCachingSource()
    {
        return getDataSource() instanceof CachingDataSource;
    }

    public boolean sync( Progress progress )
    {
        return getRepository().sync( progress, getDataSink() );
    }

    // Counts summaries of one type with a predicate that matches every bottle; SummaryList drops
    // repeated ids, so each id counts once. With local set, a CachingDataSource is searched
    // LocalOnly, a local non-caching source is searched normally, and a remote non-caching source
    // is not searched at all, giving 0.
    public int getCount( String type, boolean local )
    {
        SummaryList summaries = new SummaryList();
        IDataSource dataSource = getDataSource();
        if( local )
        {
            if( dataSource instanceof CachingDataSource )
            {
                ((CachingDataSource) dataSource).find( Collections.singleton( type ), new Tautology(), summaries, CachingDataSource.SearchMode.LocalOnly );
            }
            else
            {
                if( !dataSource.isRemote() )
                {
                    find( Collections.singleton( type ), new Tautology(), summaries );
                }
            }
        }
        else
        {
            find( Collections.singleton( type ), new Tautology(), summaries );
        }

        return summaries.size();
    }

    public void putInstance( Object instance )
    {
        synchronized( instanceStore )
        {
            instanceStore.put( instance.getClass(), instance );
        }
    }

    // Removes and returns the object stored under exactly this key, or null; close will no longer
    // reach it.
    public <T> T popInstance( Class<T> clazz )
    {
        synchronized( instanceStore )
        {
            return (T) instanceStore.remove( clazz );
        }
    }

    // Returns the stored object for clazz, or builds one by reflection and stores it under clazz.
    // Public constructors are tried in the order getConstructors gives: no arguments, one Context
    // parameter given getContext(), or one parameter that this Cellar fits. The first success
    // wins, and each failure is logged before the next constructor is tried. All of this runs
    // while holding the store lock.
    public <T> T getInstance( Class<T> clazz )
    {
        T ret;
        synchronized( instanceStore )
        {
            if( instanceStore.containsKey( clazz ) )
            {
                ret = (T) instanceStore.get( clazz );
            }
            else
            {
                T o = null;
                Constructor<?>[] constructors = clazz.getConstructors();
                for( Constructor<?> constructor : constructors )
                {
                    Class<?>[] parameterTypes = constructor.getParameterTypes();
                    if( parameterTypes.length == 0 )
                    {
                        try
                        {
                            // A null varargs array means no arguments, which is what the
                            // no-argument constructor needs.
                            o = (T) constructor.newInstance( null );
                            break;
                        }
                        catch( Exception e )
                        {
                            CL.e( "Unable to construct from default constructor: " + clazz.getSimpleName(), e );
                        }
                    }
                    else if( parameterTypes.length == 1 )
                    {
                        // The parameter must also accept the actual context class: a constructor
                        // wanting a narrower Context subclass than getContext() returns is
                        // skipped.
                        if( Context.class.isAssignableFrom( parameterTypes[0] ) )
                        {
                            Context context = getContext();
                            if( parameterTypes[0].isAssignableFrom( context.getClass() ) )
                            {
                                try
                                {
                                    o = (T) constructor.newInstance( context );
                                    break;
                                }
                                catch( Exception e )
                                {
                                    CL.e( "Unable to construct from context constructor: " + clazz.getSimpleName(), e );
                                }
                            }
                        }

                        // This is also reached when the Context attempt was skipped or failed, so
                        // a one-parameter constructor gets a second try with this Cellar.
                        if( parameterTypes[0].isAssignableFrom( this.getClass() ) )
                        {
                            try
                            {
                                o = (T) constructor.newInstance( this );
                                break;
                            }
                            catch( Exception e )
                            {
                                CL.e( "Unable to construct from cellar constructor: " + clazz.getSimpleName(), e );
                            }
                        }
                    }
                }

                // A failed build is not stored, so a later call for the same class tries again.
                if( o != null )
                {
                    instanceStore.put( clazz, o );
                }

                ret = o;
            }
        }

        return ret;
    }

    // Returns a cached bitmap if there is one. Otherwise it loads the Image bottle remotely or
    // locally, asks the file manager for its local file and decodes it. The lock is released
    // between lookup and put, so two threads can decode the same id and the later put wins.
    public Bitmap getImage( String id, boolean remote )
    {
        Bitmap bitmap;

        synchronized( bitmapCache )
        {
            bitmap = bitmapCache.get( id );
            if( bitmap != null )
            {
                return bitmap;
            }
        }

        Image image;
        if( remote )
        {
            image = get( Image.class, id );
        }
        else
        {
            image = getLocal( Image.class, id );
        }

        File image_file = getFileManager().getLocalFile( image );

        if( image_file != null )
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // BitmapFactory scales by target over source density: an image marked 160 dpi decoded
            // on a 480 dpi screen comes out three times wider and taller.
            options.inTargetDensity = getContext().getResources().getDisplayMetrics().densityDpi;
            options.inDensity = image.getSourceDensity();
            bitmap = BitmapFactory.decodeFile( image_file.getAbsolutePath(), options );
        }

        // Only successful decodes are cached, so a missing file or a failed decode is tried again
        // on the next call.
        if( bitmap != null )
        {
            synchronized( bitmapCache )
            {
                bitmapCache.put( id, bitmap );
            }
        }

        return bitmap;
    }

    public void remove( String id )
    {
        getDataSink().remove( id );
    }

    // The snapshot runs from least to most recently used, so putting entries back in that order
    // keeps recency. Shrinking from 25 to 10 evicts the first 15 puts and keeps the 10 most
    // recently used. An equal size leaves the cache untouched.
    protected void setBitmapCacheSize( int entries )
    {
        if( entries != bitmapCache.maxSize() )
        {
            LruCache<String, Bitmap> newCache = new LruCache<>( entries );
            // carry the cached bitmaps over into the resized cache
            Map<String, Bitmap> snapshot = bitmapCache.snapshot();
            for( Map.Entry<String, Bitmap> entry : snapshot.entrySet() )
            {
                newCache.put( entry.getKey(), entry.getValue() );
            }
            bitmapCache = newCache;
        }
    }

    // A CachingDataSource is read with get(id, false). A non-caching source is read only if it is
    // not remote, and a remote one makes this throw RuntimeException. A null or wrong-typed result
    // gives null.
    public <T extends Bottle> T getLocal( Class<T> clazz, String id )
    {
        T bottle;
        Bottle o;
        IDataSource dataSource = getDataSource();
        if( dataSource instanceof CachingDataSource )
        {
            o = getCatalogue().taste( ((CachingDataSource) getDataSource()).get( id, false ) );
        }
        else
        {
            if( dataSource.isRemote() )
            {
                throw new RuntimeException( dataSource.getClass().getSimpleName() + " is not a local data source" );
            }
            else
            {
                o = getCatalogue().taste( getDataSource().get( id ) );
            }
        }

        if( !clazz.isInstance( o ) )
        {
            bottle = null;
        }
        else
        {
            bottle = (T) o;
        }
        return bottle;
    }

    public boolean containsId( String id )
    {
        return getDataSource().containsId( id );
    }

    public EnvironmentConfiguration getConfig()
    {
        // The configuration lives under a fixed id; the cast throws ClassCastException if that id
        // holds a bottle of another type.
        return (EnvironmentConfiguration) get( "EnvironmentConfiguration|Configuration" );
    }

    /*
     * Abstract methods, implemented by subclasses
     */
    public abstract Context getContext();

    public abstract boolean updateAvailability();

    protected abstract Catalogue getCatalogue();

    // Every query above reads from this source, and for a non-caching source its isRemote()
    // decides which search modes are accepted.
    protected abstract IDataSource getDataSource();

    protected abstract IRepository getRepository();

    protected abstract IDataSink getDataSink();

    protected abstract FileBottleManager getFileManager();

    protected Cellar() { }

    // The repository is cancelled first, since sync writes into the data sink closed after it.
    // Then every stored Closeable is closed, with exceptions swallowed so one failure does not
    // stop the rest. The store itself is not emptied.
    public void close()
    {
        getRepository().cancel();
        getDataSource().close();
        getDataSink().close();

        for( Object instance : instanceStore.values() )
        {
            if( instance instanceof Closeable )
            {
                try
                {
                    ((Closeable) instance).close();
                }
                catch( Exception e )
                {
                    // do nothing
                }
            }
        }
    }
}
