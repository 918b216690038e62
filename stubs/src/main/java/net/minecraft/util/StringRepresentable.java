// Stand-in for Minecraft 1.21.1's StringRepresentable: a value with a serialized name, and the enum codec
// that reads and writes it by that name.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.function.Function;
import java.util.function.Supplier;
import org.jetbrains.annotations.Nullable;

public interface StringRepresentable {
    String getSerializedName();

    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnum(Supplier<E[]> values) {
        return new EnumCodec<>(values.get(), Function.identity());
    }

    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnumWithMapping(Supplier<E[]> values, Function<String, String> keyMapper) {
        return new EnumCodec<>(values.get(), keyMapper);
    }

    /** A string codec over an enum's serialized names (unknown names fail to decode). */
    class EnumCodec<E extends Enum<E> & StringRepresentable> implements Codec<E> {
        private final E[] values;
        private final Function<String, String> keyMapper;
        private final Codec<E> codec;

        EnumCodec(E[] values, Function<String, String> keyMapper) {
            this.values = values;
            this.keyMapper = keyMapper;
            this.codec = Codec.STRING.comapFlatMap(name -> {
                E e = byName(name);
                return e != null ? DataResult.success(e) : DataResult.error(() -> "Unknown element name: " + name);
            }, StringRepresentable::getSerializedName);
        }

        @Override public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) { return codec.decode(ops, input); }
        @Override public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) { return codec.encode(input, ops, prefix); }

        public @Nullable E byName(@Nullable String name) {
            if (name == null) return null;
            // The key mapper runs on the requested name as well as on each serialized name, and
            // decoding goes through this lookup. Minecraft's EnumCodec maps only the serialized
            // names, so this codec can match names that Minecraft's would reject.
            for (E e : values) if (keyMapper.apply(e.getSerializedName()).equals(keyMapper.apply(name))) return e;
            return null;
        }

        public E byName(@Nullable String name, E fallback) {
            E e = byName(name);
            return e != null ? e : fallback;
        }
    }
}
