// Stand-in for Minecraft 1.21.1's FluidState (with NeoForge's getFluidType): one interned state of a fluid;
// asks its fluid for source/amount/legacy block. Ticking, flow vectors and shapes are left out.
package net.minecraft.world.level.material;

import java.util.Map;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.fluids.FluidType;

public final class FluidState extends StateHolder<Fluid, FluidState> {
    public FluidState(Fluid owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Fluid getType() { return owner; }
    public boolean isSource() { return owner.isSource(this); }
    public boolean isEmpty() { return owner.isEmpty(); }
    public int getAmount() { return owner.getAmount(this); }
    public BlockState createLegacyBlock() { return owner.createLegacyBlock(this); }
    public boolean is(Fluid fluid) { return owner == fluid; }
    public boolean is(TagKey<Fluid> tag) { return owner.is(tag); }
    public FluidType getFluidType() { return owner.getFluidType(); }
}
