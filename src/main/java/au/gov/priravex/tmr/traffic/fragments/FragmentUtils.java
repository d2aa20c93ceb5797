/*
 * Empty final class in the fragments package; it declares no members.
 */
package au.gov.priravex.tmr.traffic.fragments;

public final class FragmentUtils
{

}
