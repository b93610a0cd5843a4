package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DHKeyExchangeTest {

    // The groups and algorithm names are hidden: the class fails to load on
    // its empty group literals.
    @Test
    void hiddenGroupsKeepTheClassFromLoading() {
        ExceptionInInitializerError e = assertThrows(ExceptionInInitializerError.class,
                () -> new DHKeyExchange(false, null));
        assertInstanceOf(NumberFormatException.class, e.getCause());
    }
}
