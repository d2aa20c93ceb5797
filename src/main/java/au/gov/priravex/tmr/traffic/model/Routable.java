/*
 * Routing endpoint: a display label plus the RouteLocation used for routing.
 */
package au.gov.priravex.tmr.traffic.model;

import android.content.Context;

public interface Routable
{
	String getDisplayName(final Context context);

	RouteLocation getRouteLocation();
}
