// Stand-in for NeoForge 21.1's IClientFluidTypeExtensions: a fluid's client still texture and tint.
// The stand-in derives them from the fluid's id ("ns:block/<name>_still", water tinted blue)
// instead of a registered render-properties object; overlays and fog are left out.
package net.neoforged.neoforge.client.extensions.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

public interface IClientFluidTypeExtensions {
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {
    };

    static IClientFluidTypeExtensions of(Fluid fluid) {
        return Derived.BY_FLUID.computeIfAbsent(fluid, Derived::of);
    }

    default int getTintColor() {
        return 0xFFFFFFFF;
    }

    @Nullable
    default ResourceLocation getStillTexture() {
        return null;
    }

    default int getTintColor(FluidStack stack) {
        return getTintColor();
    }

    @Nullable
    default ResourceLocation getStillTexture(FluidStack stack) {
        return getStillTexture();
    }

    /** The stand-in's per-fluid extensions, derived once from each fluid's registry id. */
    final class Derived {
        private static final Map<Fluid, IClientFluidTypeExtensions> BY_FLUID = new ConcurrentHashMap<>();

        private Derived() {
        }

        private static IClientFluidTypeExtensions of(Fluid fluid) {
            ResourceLocation id = BuiltInRegistries.FLUID.getKey(fluid);
            if (id == null) return DEFAULT;
            String name = id.getPath().startsWith("flowing_") ? id.getPath().substring(8) : id.getPath();
            ResourceLocation still = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "block/" + name + "_still");
            int tint = id.getNamespace().equals("minecraft") && name.equals("water") ? 0xFF3F76E4 : 0xFFFFFFFF;
            return new IClientFluidTypeExtensions() {
                @Override
                public int getTintColor() {
                    return tint;
                }

                @Override
                public ResourceLocation getStillTexture() {
                    return still;
                }
            };
        }
    }
}
