/*
 * Callback that hands a clicked CitsAlert item to its implementer.
 */
package au.gov.priravex.tmr.traffic.interfaces;

import au.gov.priravex.tmr.traffic.data.incidents.CitsAlert;

public interface OnItemClickListener {
    void onItemClick(CitsAlert item);
}
