// Stand-in for NeoForge's LogicalSide: the logical client or server a piece of code runs on.
package net.neoforged.fml;

public enum LogicalSide {
    CLIENT, SERVER;

    public boolean isClient() { return this == CLIENT; }

}
