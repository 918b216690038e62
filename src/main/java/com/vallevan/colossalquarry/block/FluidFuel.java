package com.vallevan.colossalquarry.block;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.vallevan.colossalquarry.ModContent;

import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

/** Burn ticks for a fluid registered as fuel via the {@link ModContent#FLUID_FUEL} data map. */
public record FluidFuel(int burnTicks) {

    /**
     * POSITIVE_INT rejects zero and negative entries. So any entry that loads gives burnTicks
     * above 0, and isFuel matches having an entry.
     */
    public static final Codec<FluidFuel> CODEC =
            RecordCodecBuilder.create(i -> i.group(
                    ExtraCodecs.POSITIVE_INT.fieldOf("burn_ticks").forGetter(FluidFuel::burnTicks)
            ).apply(i, FluidFuel::new));

    /** Data-map lookup; 0 when the fluid isn't a registered fuel. */
    public static int burnTicks(Fluid fluid) {
        // The lookup returns null when the fluid has no FLUID_FUEL entry.
        FluidFuel f = fluid.builtInRegistryHolder().getData(ModContent.FLUID_FUEL);
        return f == null ? 0 : f.burnTicks();
    }

    public static boolean isFuel(FluidStack stack) {
        // An empty stack is never fuel, whatever its fluid.
        return !stack.isEmpty() && burnTicks(stack.getFluid()) > 0;
    }
}
