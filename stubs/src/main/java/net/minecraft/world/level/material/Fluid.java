// Stand-in for Minecraft 1.21.1's Fluid (with NeoForge's getFluidType): owns its FluidState definition, the
// bucket, the legacy block and the registry holder. Flowing, ticking and shapes are left out.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.neoforged.neoforge.fluids.FluidType;

public abstract class Fluid {
    protected final StateDefinition<Fluid, FluidState> stateDefinition;
    private FluidState defaultFluidState;
    private Holder.Reference<Fluid> holder;

    protected Fluid() {
        StateDefinition.Builder<Fluid, FluidState> builder = new StateDefinition.Builder<>(this);
        createFluidStateDefinition(builder);
        this.stateDefinition = builder.create(Fluid::defaultFluidState, FluidState::new);
        registerDefaultState(stateDefinition.any());
    }

    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
    }

    protected final void registerDefaultState(FluidState state) { this.defaultFluidState = state; }

    public final FluidState defaultFluidState() { return defaultFluidState; }

    public StateDefinition<Fluid, FluidState> getStateDefinition() { return stateDefinition; }

    public abstract Item getBucket();

    protected abstract BlockState createLegacyBlock(FluidState state);

    public abstract boolean isSource(FluidState state);

    public abstract int getAmount(FluidState state);

    /** NeoForge: the fluid's type (name, density, ...). */
    public abstract FluidType getFluidType();

    public boolean isSame(Fluid fluid) { return fluid == this; }

    protected boolean isEmpty() { return false; }

    public boolean is(TagKey<Fluid> tag) { return builtInRegistryHolder().is(tag); }

    /** The holder in BuiltInRegistries.FLUID; looked up on first use, since the fluid is registered after it is made. */
    public Holder.Reference<Fluid> builtInRegistryHolder() {
        if (holder == null) {
            holder = BuiltInRegistries.FLUID.getHolderOrThrow(ResourceKey.create(Registries.FLUID, BuiltInRegistries.FLUID.getKey(this)));
        }
        return holder;
    }

    @Override
    public String toString() {
        var id = BuiltInRegistries.FLUID.getKey(this);
        return id == null ? getClass().getSimpleName() : id.toString();
    }
}
