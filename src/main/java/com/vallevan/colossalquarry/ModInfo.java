/*
 * Compile-time identity constants; MODID is the id the @Mod annotation uses.
 */
package com.vallevan.colossalquarry;

/** Mod identity constants. */
public final class ModInfo {
    public static final String MODID = "colossalquarry";
    public static final String NAME = "Colossal Quarry";
    public static final String VERSION = "2.2.0";

    private ModInfo() {}
}
