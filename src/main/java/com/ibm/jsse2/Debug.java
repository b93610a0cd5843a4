package com.ibm.jsse2;

/**
 * Debug output switched on by the system property javax.net.debug, which
 * names the options to print ("all" for every one).
 */
public final class Debug {

    private static final String PROPERTY = "javax.net.debug";

    private Debug() {
    }

    /**
     * Return an instance where debugging is on for the option, else null.
     */
    public static Debug getInstance(String option) {
        return isOn(option) ? new Debug() : null;
    }

    /**
     * Return whether javax.net.debug is set and names the option.
     */
    public static boolean isOn(String option) {
        String args = System.getProperty(PROPERTY);
        if (args == null) {
            return false;
        }
        args = args.toLowerCase();
        return args.contains("all") || args.contains(option.toLowerCase());
    }
}
