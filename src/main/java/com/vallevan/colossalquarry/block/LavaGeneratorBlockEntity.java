/*
 * Burns fluid fuel from an internal tank instead of item fuel, on top of the buffer and push
 * behaviour inherited from CoalGeneratorBlockEntity. The heavy flag decides whether the heavy or
 * the normal config entries supply tank size, buffer, output, push rate and burn speed. Each
 * takeFuel call drains one 100 mB slice and turns the fuel's per-1000 mB burn time into ticks for
 * that slice. Pipes see only fillView, which accepts fuel but never gives any back. Tank contents
 * are saved in NBT under "tank" and also travel with the item as the LAVA_TANK data component.
 */
package com.vallevan.colossalquarry.block;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.config.ServerConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/**
 * Fluid-fuelled generator: a coal-generator variant that burns fluid fuel
 * from an internal tank instead of items. Reuses {@link CoalGeneratorBlockEntity}'s
 * buffer and push logic and only overrides the fuel-consumption hook to drain
 * the tank. Burn time comes from {@link FluidFuel#burnTicks} for the fluid held.
 */
public class LavaGeneratorBlockEntity extends CoalGeneratorBlockEntity {

    /** mB drained per fuel slice. */
    public static final int PORTION = 100;

    /**
     * Picks the heavy config entries in every config-backed getter below; it also makes burnSpeed
     * configurable instead of a fixed 1.
     */
    private final boolean heavy;
    /**
     * Capacity is read from config once, in the constructor, and the filter FluidFuel::isFuel
     * rejects any non-fuel fluid on fill.
     */
    private final FluidTank tank;
    /** Insertion-only view: fuel can be filled in, but nothing can be drained out. */
    private final IFluidHandler fillView;

    public LavaGeneratorBlockEntity(BlockPos pos, BlockState state) {
        this(ModContent.LAVA_GENERATOR_BE.get(), pos, state, false);
    }

    /**
     * Factory for the heavy variant; it pairs the heavy block entity type with heavy = true so the
     * two always match.
     */
    public static LavaGeneratorBlockEntity heavy(BlockPos pos, BlockState state) {
        return new LavaGeneratorBlockEntity(ModContent.HEAVY_LAVA_GENERATOR_BE.get(), pos, state, true);
    }

    protected LavaGeneratorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, boolean heavy) {
        super(type, pos, state);
        this.heavy = heavy;
        int size = ServerConfig.get(heavy
            ? ServerConfig.INSTANCE.heavyLavaGeneratorTank
            : ServerConfig.INSTANCE.lavaGeneratorTank);
        this.tank = new FluidTank(size, FluidFuel::isFuel) {
            @Override
            protected void onContentsChanged() {
                // Marks the block entity dirty on every tank change so the new contents are
                // written by saveAdditional.
                setChanged();
            }
        };
        FluidTank t = tank;
        this.fillView = new IFluidHandler() {
            @Override
            public int getTanks() {
                return 1;
            }

            @Override
            public FluidStack getFluidInTank(int i) {
                // Hands out a copy, so a caller that edits the returned stack cannot change the
                // tank.
                return t.getFluid().copy();
            }

            @Override
            public int getTankCapacity(int i) {
                return t.getCapacity();
            }

            @Override
            public boolean isFluidValid(int i, FluidStack stack) {
                return FluidFuel.isFuel(stack);
            }

            @Override
            public int fill(FluidStack resource, FluidAction action) {
                // Delegates to the real tank, so its fuel filter and capacity still limit what is
                // accepted.
                return t.fill(resource, action);
            }

            @Override
            public FluidStack drain(FluidStack resource, FluidAction action) {
                // Both drain variants return EMPTY, which makes this view insert-only for pipes.
                return FluidStack.EMPTY;
            }

            @Override
            public FluidStack drain(int maxDrain, FluidAction action) {
                return FluidStack.EMPTY;
            }
        };
    }

    public boolean isHeavy() {
        return heavy;
    }

    public FluidTank tank() {
        return tank;
    }

    /** Pipe-feedable face: accepts fuel, exposes no extraction. */
    public IFluidHandler fillView() {
        return fillView;
    }

    @Override
    public boolean acceptsItemFuel(ItemStack stack) {
        // Item fuel is always refused; this generator only burns what is in the tank.
        return false;
    }

    @Override
    protected int takeFuel() {
        FluidStack in = tank.getFluid();
        // Below one full slice nothing is drained and 0 ticks are returned, so leftovers under 100
        // mB stay in the tank.
        if (in.getAmount() < PORTION) {
            return 0;
        }
        int per1000 = FluidFuel.burnTicks(in.getFluid());
        // Checked before draining, so a fluid with no burn time is never consumed.
        if (per1000 <= 0) {
            return 0;
        }
        tank.drain(PORTION, IFluidHandler.FluidAction.EXECUTE);
        // Scales the per-1000 figure to one 100 mB slice: 20000 per 1000 gives 20000 * 100 / 1000
        // = 2000 ticks. For tiny rates such as 5 the division gives 0, so the result is raised to
        // 1.
        return Math.max(1, per1000 * PORTION / 1000);
    }

    @Override
    public int tankAmount() {
        return tank.getFluidAmount();
    }

    @Override
    public int tankCapacity() {
        return tank.getCapacity();
    }

    @Override
    public int capacity() {
        // Like output and pushPerSide, this is read from ServerConfig on each call, choosing the
        // heavy or normal entry.
        return ServerConfig.get(heavy
            ? ServerConfig.INSTANCE.heavyLavaGeneratorBuffer
            : ServerConfig.INSTANCE.lavaGeneratorBuffer);
    }

    @Override
    public int output() {
        return ServerConfig.get(heavy
            ? ServerConfig.INSTANCE.heavyLavaGeneratorOutput
            : ServerConfig.INSTANCE.lavaGeneratorOutput);
    }

    @Override
    public int pushPerSide() {
        return ServerConfig.get(heavy
            ? ServerConfig.INSTANCE.heavyLavaGeneratorPushPerSide
            : ServerConfig.INSTANCE.lavaGeneratorPushPerSide);
    }

    @Override
    public int burnSpeed() {
        // Only the heavy variant reads a burn speed from config; the normal one always burns at 1.
        return heavy ? ServerConfig.get(ServerConfig.INSTANCE.heavyLavaGeneratorBurnSpeed) : 1;
    }

    @Override
    protected void applyImplicitComponents(BlockEntity.DataComponentInput input) {
        super.applyImplicitComponents(input);
        SimpleFluidContent saved = input.get(ModContent.LAVA_TANK.get());
        // An absent or empty component leaves the tank as it was constructed.
        if (saved != null && !saved.isEmpty()) {
            tank.setFluid(saved.copy());
        }
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        // Writes the component only for a non-empty tank, which matches the empty check when it is
        // applied.
        if (!tank.isEmpty()) {
            builder.set(ModContent.LAVA_TANK.get(), SimpleFluidContent.copyOf(tank.getFluid()));
        }
    }

    @Override
    public void removeComponentsFromTag(CompoundTag tag) {
        super.removeComponentsFromTag(tag);
        // The tank travels as a data component, so its copy is stripped from the tag to avoid
        // storing it twice.
        tag.remove("tank");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("tank", tank.writeToNBT(registries, new CompoundTag()));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing "tank" key yields an empty compound from getCompound.
        tank.readFromNBT(registries, tag.getCompound("tank"));
    }
}
