package com.ibm.jsse2;

import java.security.Principal;

/**
 * Formats principals as the host names they stand for.
 */
public final class PrincipalFormatter {

    private PrincipalFormatter() {
    }

    /**
     * Return the host part of a service principal written service/host@REALM,
     * else the principal's name.
     */
    public static String format(Principal principal) {
        String name = principal.getName();
        int slash = name.indexOf('/');
        int at = name.lastIndexOf('@');
        if (slash < 0 || at < slash) {
            return name;
        }
        return name.substring(slash + 1, at);
    }
}
