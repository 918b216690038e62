// Stand-in for Minecraft 1.21.1's IdMap: values with stable integer ids.
package net.minecraft.core;

import org.jetbrains.annotations.Nullable;

public interface IdMap<T> extends Iterable<T> {
    int DEFAULT = -1;
    int getId(T value);
    @Nullable T byId(int id);
    int size();
    default T byIdOrThrow(int id) {
        T v = byId(id);
        if (v == null) throw new IllegalArgumentException("No value with id " + id);
        return v;
    }
}
