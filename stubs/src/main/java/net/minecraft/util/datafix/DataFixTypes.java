// Stand-in for Minecraft 1.21.1's DataFixTypes: the kinds of saved data the data fixer upgrades. The stand-in
// runs no data fixer, so no kind is listed (callers pass null).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    ;
}
