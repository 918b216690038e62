package com.vallevan.colossalquarry.compat.create;

import com.simibubi.create.content.processing.sequenced.SequencedAssemblyItem;

/**
 * Create-specific item construction, kept in its own class so Create's types
 * are only touched when this class is used.
 */
public final class CreateCompat {
    private CreateCompat() {
    }

    /** Builds Create's sequenced-assembly item with the given properties. */
    public static net.minecraft.world.item.Item sequencedAssemblyItem(net.minecraft.world.item.Item.Properties properties) {
        // Call this only when Create is installed. Without it, SequencedAssemblyItem cannot be
        // resolved at runtime.
        return new SequencedAssemblyItem(properties);
    }
}
