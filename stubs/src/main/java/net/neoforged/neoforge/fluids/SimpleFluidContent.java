// Stand-in for NeoForge's SimpleFluidContent: an immutable fluid stack for data components, with
// value equality (fluid, components and amount).
package net.neoforged.neoforge.fluids;

import com.mojang.serialization.Codec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.material.Fluid;

public final class SimpleFluidContent {
    public static final SimpleFluidContent EMPTY = new SimpleFluidContent(FluidStack.EMPTY);
    public static final Codec<SimpleFluidContent> CODEC = FluidStack.OPTIONAL_CODEC.xmap(SimpleFluidContent::new, content -> content.fluidStack);
    /**
     * Both directions go through FluidStack.OPTIONAL_STREAM_CODEC, so this carries that stub's
     * id-string layout rather than NeoForge's bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SimpleFluidContent> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public SimpleFluidContent decode(RegistryFriendlyByteBuf buf) { return copyOf(FluidStack.OPTIONAL_STREAM_CODEC.decode(buf)); }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, SimpleFluidContent content) { FluidStack.OPTIONAL_STREAM_CODEC.encode(buf, content.fluidStack); }
    };

    private final FluidStack fluidStack;

    private SimpleFluidContent(FluidStack fluidStack) { this.fluidStack = fluidStack; }

    public static SimpleFluidContent copyOf(FluidStack fluidStack) {
        return fluidStack.isEmpty() ? EMPTY : new SimpleFluidContent(fluidStack.copy());
    }

    public FluidStack copy() { return fluidStack.copy(); }

    public boolean isEmpty() { return fluidStack.isEmpty(); }

    public Fluid getFluid() { return fluidStack.getFluid(); }

    public int getAmount() { return fluidStack.getAmount(); }

    public boolean is(Fluid fluid) { return fluidStack.is(fluid); }

    public boolean matches(FluidStack other) { return FluidStack.matches(fluidStack, other); }

    public boolean isSameFluid(FluidStack other) { return FluidStack.isSameFluid(fluidStack, other); }

    public boolean isSameFluidSameComponents(FluidStack other) { return FluidStack.isSameFluidSameComponents(fluidStack, other); }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof SimpleFluidContent o && FluidStack.matches(fluidStack, o.fluidStack);
    }

    @Override
    public int hashCode() { return FluidStack.hashFluidAndComponents(fluidStack) * 31 + fluidStack.getAmount(); }

    @Override
    public String toString() { return "SimpleFluidContent[" + fluidStack + "]"; }
}
