// Stand-in for Minecraft 1.21.1's DefaultedRegistry: a registry that answers its default entry
// (air, empty...) for unknown ids and values.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public interface DefaultedRegistry<T> extends Registry<T> {
    @Override ResourceLocation getKey(T value);
    @Override T get(@Nullable ResourceLocation id);
    @Override T byId(int id);
    ResourceLocation getDefaultKey();
}
