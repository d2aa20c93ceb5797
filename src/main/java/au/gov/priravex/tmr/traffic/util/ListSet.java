package au.gov.priravex.tmr.traffic.util;

import java.util.List;

/**
 * A List that holds each element once: adding an element already present changes nothing, so
 * indices stay put.
 */
public interface ListSet<T> extends List<T> {
}
