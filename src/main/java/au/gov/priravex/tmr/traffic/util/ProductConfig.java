package au.gov.priravex.tmr.traffic.util;

/**
 * Switches for one product build.
 */
public final class ProductConfig {

    /**
     * Null leaves onboarding to the stored terms and tutorial flags; a value forces it.
     */
    public static final Boolean FORCE_TERMS = null;

    private ProductConfig() {
    }
}
