// Stand-in for Minecraft 1.21.1's ComponentSerialization: the component codec (the usual JSON shape: a
// plain string, or an object with "text" or "translate"/"fallback"/"with", the style keys "color",
// "bold", "italic", "underlined", "strikethrough", "obfuscated", and "extra" siblings) and its stream
// codecs. Leaves out the other content kinds, click/hover events and fonts.
package net.minecraft.network.chat;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Reads and writes components through its own map-walking code rather than Minecraft's dispatched
 * content codecs; a map with neither "text" nor "translate" is rejected here, while Minecraft also
 * reads keybind, score, selector and nbt contents and the "insertion" style key.
 */
public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) {
            return read(ops, input).map(c -> Pair.of(c, ops.empty()));
        }

        @Override
        public <T> DataResult<T> encode(Component input, DynamicOps<T> ops, T prefix) {
            T value = write(ops, input);
            if (prefix.equals(ops.empty())) return DataResult.success(value);
            return ops.getMap(value).flatMap(m -> ops.mergeToMap(prefix, m));
        }

        @Override
        public String toString() {
            return "Component";
        }
    };
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = ByteBufCodecs.fromCodecWithRegistries(CODEC);
    public static final StreamCodec<RegistryFriendlyByteBuf, Optional<Component>> OPTIONAL_STREAM_CODEC = STREAM_CODEC.apply(ByteBufCodecs::optional);

    private ComponentSerialization() {}

    private static <T> T write(DynamicOps<T> ops, Component c) {
        Style style = c.getStyle();
        if (c.getContents() instanceof PlainTextContents p && style.isEmpty() && c.getSiblings().isEmpty()) {
            return ops.createString(p.text());
        }
        List<Pair<T, T>> fields = new ArrayList<>();
        if (c.getContents() instanceof TranslatableContents t) {
            fields.add(Pair.of(ops.createString("translate"), ops.createString(t.getKey())));
            if (t.getFallback() != null) fields.add(Pair.of(ops.createString("fallback"), ops.createString(t.getFallback())));
            if (t.getArgs().length > 0) {
                List<T> args = new ArrayList<>();
                for (Object a : t.getArgs()) args.add(writeArg(ops, a));
                fields.add(Pair.of(ops.createString("with"), ops.createList(args.stream())));
            }
        } else {
            // Contents other than plain or translatable text are flattened to their resolved
            // string under "text", where Minecraft would write their own content type.
            String text = c.getContents() instanceof PlainTextContents p ? p.text() : c.getString();
            fields.add(Pair.of(ops.createString("text"), ops.createString(text)));
        }
        if (style.getColor() != null) fields.add(Pair.of(ops.createString("color"), ops.createString(style.getColor().serialize())));
        addFlag(ops, fields, "bold", style.bold);
        addFlag(ops, fields, "italic", style.italic);
        addFlag(ops, fields, "underlined", style.underlined);
        addFlag(ops, fields, "strikethrough", style.strikethrough);
        addFlag(ops, fields, "obfuscated", style.obfuscated);
        if (!c.getSiblings().isEmpty()) {
            fields.add(Pair.of(ops.createString("extra"), ops.createList(c.getSiblings().stream().map(s -> write(ops, s)))));
        }
        return ops.createMap(fields.stream());
    }

    private static <T> void addFlag(DynamicOps<T> ops, List<Pair<T, T>> fields, String key, Boolean value) {
        if (value != null) fields.add(Pair.of(ops.createString(key), ops.createBoolean(value)));
    }

    private static <T> T writeArg(DynamicOps<T> ops, Object arg) {
        if (arg instanceof Component c) return write(ops, c);
        if (arg instanceof Boolean b) return ops.createBoolean(b);
        if (arg instanceof Number n) return ops.createNumeric(n);
        // Any other argument object is written as its string form here, while Minecraft's argument
        // codec accepts only components, numbers, booleans and strings.
        return ops.createString(String.valueOf(arg));
    }

    private static <T> DataResult<Component> read(DynamicOps<T> ops, T input) {
        Optional<String> plain = ops.getStringValue(input).result();
        if (plain.isPresent()) return DataResult.success(Component.literal(plain.get()));
        Optional<MapLike<T>> map = ops.getMap(input).result();
        if (map.isEmpty()) {
            return ops.getStream(input).flatMap(s -> {
                List<T> parts = s.toList();
                if (parts.isEmpty()) return DataResult.error(() -> "Empty component list");
                DataResult<Component> first = read(ops, parts.get(0));
                for (T part : parts.subList(1, parts.size())) {
                    first = first.flatMap(f -> read(ops, part).map(p -> (Component) f.copy().append(p)));
                }
                return first;
            }).mapError(e -> "Not a component: " + input);
        }
        MapLike<T> m = map.get();
        MutableComponent out;
        T translate = m.get("translate");
        if (translate != null) {
            // A wrongly typed "translate", "fallback", "text" or style flag falls back to an empty
            // string or null here instead of failing the decode as in Minecraft.
            String key = ops.getStringValue(translate).result().orElse("");
            String fallback = m.get("fallback") == null ? null : ops.getStringValue(m.get("fallback")).result().orElse(null);
            List<Object> args = new ArrayList<>();
            if (m.get("with") != null) {
                for (T a : ops.getStream(m.get("with")).result().map(s -> s.toList()).orElse(List.of())) {
                    DataResult<Component> asComponent = ops.getMap(a).isSuccess() || ops.getStream(a).isSuccess()
                            ? read(ops, a) : DataResult.error(() -> "primitive");
                    if (asComponent.isSuccess()) {
                        args.add(asComponent.getOrThrow());
                    } else {
                        // A boolean argument never comes back as a Boolean here, unlike Minecraft,
                        // which keeps booleans as translation arguments.
                        args.add(ops.getNumberValue(a).result().map(n -> (Object) plainNumber(n))
                                .or(() -> ops.getStringValue(a).result()).orElse(""));
                    }
                }
            }
            out = Component.translatableWithFallback(key, fallback, args.toArray());
        } else if (m.get("text") != null) {
            out = Component.literal(ops.getStringValue(m.get("text")).result().orElse(""));
        } else {
            return DataResult.error(() -> "Unknown component: " + input);
        }
        Style style = Style.EMPTY;
        if (m.get("color") != null) {
            DataResult<TextColor> color = ops.getStringValue(m.get("color")).flatMap(TextColor::parseColor);
            if (color.isError()) return DataResult.error(() -> "Bad color in " + input);
            style = style.withColor(color.getOrThrow());
        }
        style = style.withBold(flag(ops, m, "bold")).withItalic(flag(ops, m, "italic")).withUnderlined(flag(ops, m, "underlined"))
                .withStrikethrough(flag(ops, m, "strikethrough")).withObfuscated(flag(ops, m, "obfuscated"));
        out.setStyle(style);
        if (m.get("extra") != null) {
            for (T e : ops.getStream(m.get("extra")).result().map(s -> s.toList()).orElse(List.of())) {
                DataResult<Component> sibling = read(ops, e);
                if (sibling.isError()) return sibling;
                out.append(sibling.getOrThrow());
            }
        }
        return DataResult.success(out);
    }

    // Numbers read from JSON are lazily parsed; they come back as Integer, Long or Double.
    private static Number plainNumber(Number n) {
        if (n instanceof Integer || n instanceof Long || n instanceof Double || n instanceof Float
                || n instanceof Byte || n instanceof Short) return n;
        double d = n.doubleValue();
        if (d == Math.rint(d) && !Double.isInfinite(d)) {
            long l = n.longValue();
            return (int) l == l ? (Number) (int) l : (Number) l;
        }
        return d;
    }

    private static <T> Boolean flag(DynamicOps<T> ops, MapLike<T> m, String key) {
        T v = m.get(key);
        return v == null ? null : ops.getBooleanValue(v).result().orElse(null);
    }
}
