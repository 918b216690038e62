// Stand-in for Minecraft 1.21.1's DataComponentType: the type of one data component, with its optional
// persistent codec and its network stream codec; registered in BuiltInRegistries.DATA_COMPONENT_TYPE.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.jetbrains.annotations.Nullable;

public interface DataComponentType<T> {
    Codec<DataComponentType<?>> CODEC = BuiltInRegistries.DATA_COMPONENT_TYPE.byNameCodec();

    @Nullable Codec<T> codec();
    StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec();

    default Codec<T> codecOrThrow() {
        Codec<T> c = codec();
        if (c == null) throw new IllegalStateException(this + " is not a persistent component");
        return c;
    }
    default boolean isTransient() { return codec() == null; }

    static <T> Builder<T> builder() { return new Builder<>(); }

    class Builder<T> {
        private @Nullable Codec<T> codec;
        private @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        public Builder<T> persistent(Codec<T> codec) { this.codec = codec; return this; }
        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) { this.streamCodec = streamCodec; return this; }

        public DataComponentType<T> build() {
            StreamCodec<? super RegistryFriendlyByteBuf, T> sc = streamCodec;
            if (sc == null) {
                // With neither codec set, this throws IllegalStateException. Minecraft's builder
                // fails here with a NullPointerException from Objects.requireNonNull instead.
                if (codec == null) throw new IllegalStateException("Missing Codec for component: not persistent and not synchronized");
                sc = net.minecraft.network.codec.ByteBufCodecs.fromCodecWithRegistries(codec);
            }
            return new SimpleType<>(codec, sc);
        }

        static class SimpleType<T> implements DataComponentType<T> {
            private final @Nullable Codec<T> codec;
            private final StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

            SimpleType(@Nullable Codec<T> codec, StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
                this.codec = codec;
                this.streamCodec = streamCodec;
            }
            @Override public @Nullable Codec<T> codec() { return codec; }
            @Override public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() { return streamCodec; }
            @Override public String toString() {
                Object id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
                return id != null ? id.toString() : "[unregistered component]";
            }
        }
    }
}
