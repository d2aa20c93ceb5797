/*
 * Final class with no members, so it cannot be subclassed.
 */
package au.gov.priravex.tmr.traffic.model.google;

public final class GoogleConstants {}
