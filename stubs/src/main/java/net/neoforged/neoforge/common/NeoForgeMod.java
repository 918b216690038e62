// Stand-in for NeoForge's NeoForgeMod: the built-in fluid types (empty, water, lava), registered in
// NeoForgeRegistries.FLUID_TYPES as soon as this class loads. Everything else NeoForgeMod does is left out.
package net.neoforged.neoforge.common;

import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class NeoForgeMod {
    private static final DeferredRegister<FluidType> VANILLA_FLUID_TYPES = DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES, "minecraft");

    public static final DeferredHolder<FluidType, FluidType> EMPTY_TYPE = VANILLA_FLUID_TYPES.register("empty",
            () -> new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.air").density(0).temperature(0).viscosity(0)));
    /**
     * Water and lava get only the properties shown, while NeoForge also sets their swimming,
     * drowning, sound and path settings, so the rest keep the builder defaults here.
     */
    public static final DeferredHolder<FluidType, FluidType> WATER_TYPE = VANILLA_FLUID_TYPES.register("water",
            () -> new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.water")));
    public static final DeferredHolder<FluidType, FluidType> LAVA_TYPE = VANILLA_FLUID_TYPES.register("lava",
            () -> new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.lava").lightLevel(15).density(3000).viscosity(6000).temperature(1300)));

    static {
        VANILLA_FLUID_TYPES.registerEntries();
    }

    private NeoForgeMod() {}
}
