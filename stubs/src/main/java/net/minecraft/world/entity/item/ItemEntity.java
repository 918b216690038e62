// Stand-in for Minecraft 1.21.1's ItemEntity: a dropped stack with its age, pick-up delay and NeoForge's
// lifespan (from Item.getEntityLifespan). Age, motion, merging, despawning and damage are left out.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    public static final int LIFETIME = 6000;

    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    /** NeoForge: the age at which the item despawns. */
    public int lifespan = LIFETIME;

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, 0.0, 0.0, 0.0);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        super(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
        this.lifespan = stack.isEmpty() ? LIFETIME : stack.getItem().getEntityLifespan(stack, level);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        item = stack;
    }

    public void setPickUpDelay(int delay) {
        pickupDelay = delay;
    }
}
