// Stand-in for Minecraft 1.21.1's ItemEntity: a dropped stack with its age, pick-up delay, health and NeoForge's
// lifespan (from Item.getEntityLifespan). Each tick it ages and despawns at its lifespan; standing in lava hurts
// it, and hurt (lava, explosions) destroys it after 5 points unless the stack's canBeHurtBy says no.
// Motion, gravity, merging and pick-up by players are left out: it stays where it is put.
package net.minecraft.world.entity.item;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;

public class ItemEntity extends Entity {
    public static final int LIFETIME = 6000;
    private static final DamageSource LAVA = new DamageSource(Holder.direct(new DamageType("lava", 0.1F)));

    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int health = 5;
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

    @Override
    public void tick() {
        super.tick();
        if (item.isEmpty()) {
            discard();
            return;
        }
        if (pickupDelay > 0 && pickupDelay != Short.MAX_VALUE) pickupDelay--;
        if (level().isClientSide) return;
        var fluid = level().getFluidState(blockPosition());
        if (fluid.is(Fluids.LAVA) || fluid.is(Fluids.FLOWING_LAVA)) hurt(LAVA, 4.0F);
        if (isRemoved()) return;
        if (age != Short.MIN_VALUE) age++;
        if (age >= lifespan) discard();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isRemoved() || level().isClientSide || isInvulnerableTo(source)) return false;
        if (!item.isEmpty() && !item.canBeHurtBy(source)) return false;
        health = (int) (health - amount);
        if (health <= 0) discard();
        return true;
    }
}
