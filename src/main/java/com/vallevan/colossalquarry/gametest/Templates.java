package com.vallevan.colossalquarry.gametest;

/**
 * Names of the structure templates the GameTests are pasted into.
 */
final class Templates {

    /**
     * These must match the template file names, and the tests use them without a class prefix.
     */
    static final String EMPTY24 = "empty24";

    static final String EMPTY16 = "empty16";

    static final String EMPTY64 = "empty64";

    private Templates() {}
}
