// Stand-in for Minecraft 1.21.1's BucketItem: a bucket holding a fluid (EMPTY for the empty bucket).
// Using it on the world (scooping, pouring) is not rebuilt.
package net.minecraft.world.item;

import net.minecraft.world.level.material.Fluid;

public class BucketItem extends Item {
    public final Fluid content;

    public BucketItem(Fluid content, Properties properties) {
        super(properties);
        this.content = content;
    }

    /** NeoForge's accessor for the bucket's fluid. */
    public Fluid getFluid() {
        return content;
    }
}
