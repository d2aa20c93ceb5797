/*
 * Checked exception whose message joins status and error text as "status: message".
 */
package au.gov.priravex.tmr.traffic.model.google;

import java.util.Locale;

public class ApiException extends Exception {
    public ApiException(String status, String errorMessage) {
        super(String.format(Locale.ENGLISH, "%s: %s", status, errorMessage));
    }
}
