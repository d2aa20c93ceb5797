/*
 * Gson parses a directions reply into the private InternalDirectionsResponse. Its status, error
 * message and routes are copied into this list wrapper, so callers can iterate, size and index the
 * routes directly. A null parse result, as Gson gives for empty input, leaves every field null,
 * which reads as zero routes and a status that is not OK. Call checkStatus after parsing when a
 * failed reply must stop the caller. setMode stamps one transport mode on every route.
 */
package au.gov.priravex.tmr.traffic.model.google;

import com.google.gson.Gson;

import au.com.bravarel.cellar.util.ListWrapper;
import au.gov.priravex.tmr.traffic.model.TransportMode;

import java.io.Reader;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Directions result parsed as a raw {@link InternalDirectionsResponse}, exposing its status and its routes as a list.
 */
public final class DirectionsResponse extends ListWrapper<GoogleRoute> {
    private String status;
    private String error_message;
    private List<GoogleRoute> routes;

    public DirectionsResponse(Gson jsonParser, Reader jsonReader) {
        this(jsonParser.fromJson(jsonReader, InternalDirectionsResponse.class));
    }

    public DirectionsResponse(Gson jsonParser, String wholeJSONString) {
        this(jsonParser.fromJson(wholeJSONString, InternalDirectionsResponse.class));
    }

    private DirectionsResponse(InternalDirectionsResponse internalResponse) {
        if (null != internalResponse) {
            status = internalResponse.status;
            error_message = internalResponse.error_message;
            routes = internalResponse.routes;
        }
    }

    public void checkStatus() {
        try {
            if (!isOk()) {
                throw new ApiException(status, error_message);
            }
        } catch (Throwable e) {
            // Throws the checked ApiException without declaring it
            throw rethrowUnchecked(e);
        }
    }

    @Override
    protected List<GoogleRoute> getWrapped() {
        return null == routes ? Collections.emptyList() : routes;
    }

    public boolean isOk() {
        return null != status && 0 == status.compareToIgnoreCase("OK");
    }

    @Override
    public Iterator<GoogleRoute> iterator() {
        return null == routes ? Collections.<GoogleRoute>emptyList().iterator() : routes.iterator();
    }

    public void setMode(TransportMode mode) {
        if (null != routes) {
            for (GoogleRoute route : routes) {
                route.mode = mode;
            }
        }
    }

    @Override
    public int size() {
        return null == routes ? 0 : routes.size();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class InternalDirectionsResponse {
        String status;
        String error_message;
        List<GoogleRoute> routes;
    }
}
