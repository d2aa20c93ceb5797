/*
 * Geocoding reply holding a status, an error message and either a single result or an array of
 * results. getResult prefers the single result and otherwise takes the first array entry.
 * getLocation walks result, geometry and location, and returns null if any of them is missing.
 * checkStatus throws the checked ApiException unchecked when the status is not OK.
 */
package au.gov.priravex.tmr.traffic.model.google;

import com.google.android.gms.maps.model.LatLng;

public final class GeocodeResponse {
    private String status;
    private String error_message;
    private Result result;
    private Result[] results;

    private Result getResult() {
        return null != result ? result : null != results && results.length > 0 ? results[0] : null;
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

    public LatLng getLocation() {
        if (null != getResult()
                && null != getResult().getGeometry()
                && null != getResult().getGeometry().location) {
            return getResult().getGeometry().location.toLatLng();
        }
        return null;
    }

    public boolean hasNoResults() {
        // Counts as empty on a ZERO_RESULTS status, or when no result is present even with an OK
        // status.
        return (null != status && 0 == status.compareToIgnoreCase("ZERO_RESULTS")) || null == getResult();
    }

    public boolean isOk() {
        return null != status && 0 == status.compareToIgnoreCase("OK");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class Result {
        private Geometry geometry;

        public final Geometry getGeometry() {
            return geometry;
        }
    }

    private static final class Geometry {
        GoogleLatLng location;
    }
}
