/*
 * Plain holder pairing an integer value with a piece of text.
 */
package au.gov.priravex.tmr.traffic.model.google;

public final class DescribedValue {
    int value;
    String text;
}
