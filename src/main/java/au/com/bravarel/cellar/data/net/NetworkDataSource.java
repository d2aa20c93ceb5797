/*
 * Fetches bottles and summary rows from a remote cellar service by posting named methods through
 * NetworkHelper and turning the JSON replies into Bottle objects or summary-list entries. Each
 * query runs only while the available flag is set. A RemoteCellarException is logged and triggers
 * updateAvailability, which re-reads the device's active network and can turn the flag off, so
 * later calls skip the network until updateAvailability sets it again. Streamed replies are read
 * element by element and closed in finally blocks. A caught RemoteCellarException is reported as
 * false, null or an empty list depending on the method, never rethrown.
 */
package au.com.bravarel.cellar.data.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import au.com.bravarel.cellar.ISummaryList;
import au.com.bravarel.cellar.data.AbstractDataSource;
import au.com.bravarel.cellar.query.IPredicate;
import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.util.CL;
import au.com.bravarel.cellar.util.JSONArrayStream;

import org.json.simple.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class NetworkDataSource extends AbstractDataSource {
    /**
     * Starts true so the first request is tried without a connectivity check; only
     * updateAvailability rewrites it.
     */
    private boolean available = true;
    private final ConnectivityManager connectivityManager;
    private final NetworkHelper helper;

    public NetworkDataSource(Context context, URI apiEndpoint, String apiEnvironment, String cellarKey, String cellarSecret) {
        this(context, new NetworkHelper(apiEndpoint, apiEnvironment, cellarKey, cellarSecret));
    }

    @Override
    public boolean find(Collection<String> types, IPredicate predicate, ISummaryList<?> result) {
        // Rows are added to result as they arrive, so a failure partway through can leave result
        // partly filled while false is returned.
        if (available) {
            JSONObject params = new JSONObject();
            params.put("predicates", predicate.toJSON());
            params.put("types", new ArrayList<String>(types));
            params.put("export_profile", "short");
            JSONArrayStream stream = null;
            try {
                // No extra headers are sent; the helper adds the environment and authentication
                // itself.
                stream = helper.getJSONStream("find", params, null);
                while (stream.hasNext()) {
                    JSONObject jsonObject = stream.next();
                    result.add(jsonObject);
                }
                return true;
            } catch (NetworkHelper.RemoteCellarException e) {
                Log.i(CL.getLogTag(), "Could not get documents", e);
                updateAvailability();
            } finally {
                // Errors while closing are swallowed so they cannot replace the return value or a
                // pending exception.
                if (stream != null) try { stream.close(); } catch (Exception e) { }
            }

        }
        return false;
    }

    public NetworkDataSource(Context context, NetworkHelper helper) {
        this.helper = helper;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public List<Bottle> find(Collection<String> types, IPredicate predicate) {
        // Stays null when the source is unavailable or the call fails; an empty reply yields an
        // empty list instead, letting callers tell the two apart.
        List<Bottle> bottleList = null;
        if (available) {
            JSONObject params = new JSONObject();
            params.put("predicates", predicate.toJSON());
            params.put("types", new ArrayList<String>(types));
            JSONArrayStream stream = null;
            try {
                stream = helper.getJSONStream("find", params, null);
                // Created only after the stream opens, so a failed request never produces an empty
                // list.
                bottleList = new ArrayList<Bottle>();
                while (stream.hasNext()) {
                    JSONObject jsonObject = stream.next();
                    bottleList.add(new Bottle(jsonObject));
                }
            } catch (NetworkHelper.RemoteCellarException e) {
                // Drops any bottles already read so a partial result is never returned.
                bottleList = null;
                Log.i(CL.getLogTag(), "Could not get documents", e);
                updateAvailability();
            } finally {
                if (stream != null) try { stream.close(); } catch (Exception e) { }
            }

        }
        return bottleList;
    }

    @Override
    public void close() {
        helper.close();
    }

    @Override
    public Bottle get(String id) {
        if (available) {
            JSONObject params = new JSONObject();
            params.put("docid", id);
            try {
                // A failed lookup returns null rather than throwing.
                JSONObject json = helper.getJSON("get_document", params, null);
                return new Bottle(json);
            } catch (NetworkHelper.RemoteCellarException e) {
                Log.i(CL.getLogTag(), "Could not get document " + id, e);
                updateAvailability();
            }
        }
        return null;
    }

    @Override
    public List<Bottle> getAll(Collection<String> docids) {
        List<Bottle> result = null;
        // A null or empty id collection, or an unavailable source, skips the request and falls
        // through to the empty list.
        if (docids != null && docids.size() > 0 && available) {
            // An existing List is passed as it is; other collections are copied so the parameter
            // serialises as a JSON array.
            List<String> idCollection = docids instanceof List ? (List<String>)docids : new ArrayList<String>(docids);
            JSONObject params = new JSONObject();
            params.put("docids", idCollection);
            JSONArrayStream stream = null;
            try {
                stream = helper.getJSONStream("list_documents_by_docids", params, null);
                if (stream != null) {
                    result = new ArrayList<Bottle>(docids.size());
                    while (stream.hasNext()) {
                        JSONObject jsonObject = stream.next();
                        // Entries carrying an error key are logged and skipped, so one bad id does
                        // not drop the rest; for three ids where one fails, two bottles are
                        // returned.
                        if (jsonObject.get("error") != null) {
                            Long error = (Long)jsonObject.get("error");
                            Log.i(CL.getLogTag(), String.format("Error %d: %s", error, (String)jsonObject.get("message")));
                        } else {
                            result.add(new Bottle(jsonObject));
                        }
                    }
                }
            } catch (NetworkHelper.RemoteCellarException e) {
                Log.i(CL.getLogTag(), "Could not get documents", e);
                updateAvailability();
            } finally {
                if (stream != null) try { stream.close(); } catch (Exception e) { }
            }

        }
        // Never returns null; failures and skipped requests both give an empty list.
        return result == null ? Collections.<Bottle>emptyList() : result;
    }

    public NetworkHelper getHelper() {
        return helper;
    }

    @Override
    public Collection<String> getTypes() {
        List<String> types = null;
        if (available) {
            try {
                JSONObject json = helper.getJSON("list_all_types", null, null);
                if (json != null) {
                    // getJSON wraps an array reply under KEY_LIST, so a reply that is not an array
                    // leaves types null.
                    Object list = json.get(NetworkHelper.KEY_LIST);
                    if (list instanceof List) {
                        List<?> listList = (List<?>)list;
                        types = new ArrayList<String>(listList.size());
                        for (Object elem : listList) {
                            // Each element is stored by its string form, whatever JSON type it
                            // has.
                            types.add(elem.toString());
                        }
                    }
                }
            } catch (NetworkHelper.RemoteCellarException e) {
                Log.i(CL.getLogTag(), "Could not get documents", e);
                updateAvailability();
            }
        }
        return types;
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public boolean updateAvailability() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // All three checks must pass; a missing active network counts as unavailable.
        available = info != null && info.isAvailable() && info.isConnected();
        return available;
    }
}
