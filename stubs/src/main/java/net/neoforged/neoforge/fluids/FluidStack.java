// Stand-in for NeoForge's FluidStack: a fluid, an amount in mB and a patch of data components; mutable
// amount, identity equality (as NeoForge). Codecs: CODEC (non-empty, {id, amount, components}),
// OPTIONAL_CODEC, and the stream codecs (varint amount, id string, component patch).
package net.neoforged.neoforge.fluids;

import java.util.Objects;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import org.jetbrains.annotations.Nullable;

public final class FluidStack {
    private static final Codec<Fluid> FLUID_BY_ID = ResourceLocation.CODEC.xmap(BuiltInRegistries.FLUID::get, BuiltInRegistries.FLUID::getKey);

    public static final FluidStack EMPTY = new FluidStack(null, 0, DataComponentPatch.EMPTY, true);

    /**
     * An id the registry lacks decodes here to the registry's default fluid, which gives an empty
     * stack; NeoForge's CODEC instead fails on an unknown or empty fluid.
     */
    public static final Codec<FluidStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            FLUID_BY_ID.fieldOf("id").forGetter(FluidStack::getFluid),
            ExtraCodecs.POSITIVE_INT.fieldOf("amount").forGetter(FluidStack::getAmount),
            DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY).forGetter(FluidStack::getComponentsPatch)
    ).apply(i, (fluid, amount, patch) -> new FluidStack(fluid, amount, patch, false)));

    public static final Codec<FluidStack> OPTIONAL_CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.optionalFieldOf("id").forGetter(s -> s.isEmpty() ? Optional.empty() : Optional.of(BuiltInRegistries.FLUID.getKey(s.getFluid()))),
            Codec.INT.optionalFieldOf("amount", 0).forGetter(FluidStack::getAmount),
            DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY).forGetter(FluidStack::getComponentsPatch)
    ).apply(i, (id, amount, patch) -> id.isEmpty() || amount <= 0 ? EMPTY
            : new FluidStack(BuiltInRegistries.FLUID.get(id.get()), amount, patch, false)));

    public static final StreamCodec<RegistryFriendlyByteBuf, FluidStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public FluidStack decode(RegistryFriendlyByteBuf buf) {
            int amount = buf.readVarInt();
            if (amount <= 0) return EMPTY;
            // The fluid is written and read as its id string here; NeoForge's stream codec sends
            // the registry holder instead, so the bytes differ from NeoForge's.
            Fluid fluid = BuiltInRegistries.FLUID.get(ResourceLocation.parse(buf.readUtf()));
            DataComponentPatch patch = DataComponentPatch.STREAM_CODEC.decode(buf);
            return new FluidStack(fluid, amount, patch, false);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, FluidStack stack) {
            if (stack.isEmpty()) {
                buf.writeVarInt(0);
                return;
            }
            buf.writeVarInt(stack.getAmount());
            buf.writeUtf(BuiltInRegistries.FLUID.getKey(stack.getFluid()).toString());
            DataComponentPatch.STREAM_CODEC.encode(buf, stack.getComponentsPatch());
        }
    };

    public static final StreamCodec<RegistryFriendlyByteBuf, FluidStack> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public FluidStack decode(RegistryFriendlyByteBuf buf) {
            FluidStack stack = OPTIONAL_STREAM_CODEC.decode(buf);
            if (stack.isEmpty()) throw new DecoderException("Empty FluidStack not allowed");
            return stack;
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, FluidStack stack) {
            if (stack.isEmpty()) throw new EncoderException("Empty FluidStack not allowed");
            OPTIONAL_STREAM_CODEC.encode(buf, stack);
        }
    };

    @Nullable
    private final Fluid fluid;
    private int amount;
    private final PatchedDataComponentMap components;

    private FluidStack(@Nullable Fluid fluid, int amount, DataComponentPatch patch, boolean unusedMarker) {
        this.fluid = fluid;
        this.amount = amount;
        this.components = PatchedDataComponentMap.fromPatch(DataComponentMap.EMPTY, patch);
    }

    private FluidStack(Fluid fluid, int amount, PatchedDataComponentMap components) {
        this.fluid = fluid;
        this.amount = amount;
        this.components = components;
    }

    public FluidStack(Fluid fluid, int amount) { this(fluid, amount, DataComponentPatch.EMPTY, false); }

    public FluidStack(Holder<Fluid> fluid, int amount) { this(fluid.value(), amount); }

    public FluidStack(Holder<Fluid> fluid, int amount, DataComponentPatch patch) { this(fluid.value(), amount, patch, false); }

    public static Optional<FluidStack> parse(HolderLookup.Provider lookupProvider, Tag tag) {
        return CODEC.parse(lookupProvider.createSerializationContext(NbtOps.INSTANCE), tag).result();
    }

    public static FluidStack parseOptional(HolderLookup.Provider lookupProvider, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(lookupProvider, tag).orElse(EMPTY);
    }

    public Tag save(HolderLookup.Provider lookupProvider) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty FluidStack");
        return CODEC.encodeStart(lookupProvider.createSerializationContext(NbtOps.INSTANCE), this).getOrThrow();
    }

    public Tag save(HolderLookup.Provider lookupProvider, Tag prefix) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty FluidStack");
        Tag saved = save(lookupProvider);
        if (prefix instanceof CompoundTag out && saved instanceof CompoundTag in) {
            for (String key : in.getAllKeys()) out.put(key, in.get(key));
            return out;
        }
        return saved;
    }

    public Tag saveOptional(HolderLookup.Provider lookupProvider) {
        return isEmpty() ? new CompoundTag() : save(lookupProvider);
    }

    public boolean isEmpty() { return this == EMPTY || fluid == null || fluid == Fluids.EMPTY || amount <= 0; }

    public Fluid getFluid() { return isEmpty() ? Fluids.EMPTY : fluid; }

    public FluidType getFluidType() { return getFluid().getFluidType(); }

    public int getAmount() { return isEmpty() ? 0 : amount; }

    /**
     * On EMPTY this quietly does nothing here, where NeoForge throws IllegalStateException, so
     * grow and shrink on EMPTY also pass silently.
     */
    public void setAmount(int amount) { if (this != EMPTY) this.amount = amount; }

    public void grow(int addedAmount) { setAmount(amount + addedAmount); }

    public void shrink(int removedAmount) { grow(-removedAmount); }

    public void limitSize(int maxSize) { if (!isEmpty() && amount > maxSize) amount = maxSize; }

    public FluidStack split(int amount) {
        int taken = Math.min(amount, getAmount());
        FluidStack out = copyWithAmount(taken);
        shrink(taken);
        return out;
    }

    public FluidStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        FluidStack out = copy();
        setAmount(0);
        return out;
    }

    public boolean is(Fluid fluid) { return getFluid() == fluid; }

    public boolean is(TagKey<Fluid> tag) { return getFluid().is(tag); }

    public boolean is(Holder<Fluid> holder) { return is(holder.value()); }

    public boolean is(FluidType fluidType) { return getFluidType() == fluidType; }

    public DataComponentPatch getComponentsPatch() { return isEmpty() ? DataComponentPatch.EMPTY : components.asPatch(); }

    @Nullable
    public <T> T get(DataComponentType<? extends T> type) { return components.get(type); }

    public boolean has(DataComponentType<?> type) { return components.has(type); }

    @Nullable
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) { return components.set(type, value); }

    public void applyComponents(DataComponentPatch patch) { components.applyPatch(patch); }

    public FluidStack copy() {
        if (isEmpty()) return EMPTY;
        return new FluidStack(fluid, amount, components.copy());
    }

    public FluidStack copyWithAmount(int amount) {
        if (isEmpty()) return EMPTY;
        FluidStack out = copy();
        out.setAmount(amount);
        return out;
    }

    public Component getHoverName() { return getFluidType().getDescription(this); }

    public String getDescriptionId() { return getFluidType().getDescriptionId(this); }

    public static boolean isSameFluid(FluidStack first, FluidStack second) { return first.is(second.getFluid()); }

    public static boolean isSameFluidSameComponents(FluidStack first, FluidStack second) {
        if (!first.is(second.getFluid())) return false;
        if (first.isEmpty() && second.isEmpty()) return true;
        return Objects.equals(first.getComponentsPatch(), second.getComponentsPatch());
    }

    public static boolean matches(FluidStack first, FluidStack second) {
        return first.getAmount() == second.getAmount() && isSameFluidSameComponents(first, second);
    }

    public static int hashFluidAndComponents(@Nullable FluidStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        return 31 * System.identityHashCode(stack.getFluid()) + stack.getComponentsPatch().hashCode();
    }

    @Override
    public String toString() {
        return getAmount() + " " + (isEmpty() ? "empty" : BuiltInRegistries.FLUID.getKey(getFluid()));
    }
}
