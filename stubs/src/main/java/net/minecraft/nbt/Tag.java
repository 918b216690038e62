// Stand-in for Minecraft 1.21.1's Tag: a node of NBT data with its type id; leaves out visitors and the
// binary stream format.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6,
            TAG_BYTE_ARRAY = 7, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11, TAG_LONG_ARRAY = 12,
            TAG_ANY_NUMERIC = 99;
    int OBJECT_HEADER = 8, ARRAY_HEADER = 12, OBJECT_REFERENCE = 4, STRING_SIZE = 28, MAX_DEPTH = 512;

    byte getId();
    Tag copy();
    /** SNBT text for compounds, lists and arrays; the plain value for strings and numbers. */
    default String getAsString() { return toString(); }
}
