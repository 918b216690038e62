// Stand-in for Minecraft 1.21.1's NbtOps: DynamicOps over NBT tags. Mixed lists are stored as compounds
// (non-compounds wrapped under the empty key); arrays read as lists of numbers.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (input instanceof ByteTag b) return outOps.createByte(b.getAsByte());
        if (input instanceof ShortTag s) return outOps.createShort(s.getAsShort());
        if (input instanceof IntTag i) return outOps.createInt(i.getAsInt());
        if (input instanceof LongTag l) return outOps.createLong(l.getAsLong());
        if (input instanceof FloatTag f) return outOps.createFloat(f.getAsFloat());
        if (input instanceof DoubleTag d) return outOps.createDouble(d.getAsDouble());
        if (input instanceof StringTag s) return outOps.createString(s.getAsString());
        if (input instanceof ByteArrayTag a) return outOps.createByteList(ByteBuffer.wrap(a.getAsByteArray()));
        if (input instanceof IntArrayTag a) return outOps.createIntList(Arrays.stream(a.getAsIntArray()));
        if (input instanceof LongArrayTag a) return outOps.createLongList(Arrays.stream(a.getAsLongArray()));
        if (input instanceof ListTag l) return convertList(outOps, l);
        if (input instanceof CompoundTag c) return convertMap(outOps, c);
        return outOps.empty();
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    /**
     * Picks the tag type from the Number's class and falls back to IntTag, so createNumeric(5)
     * gives an IntTag here; Minecraft's NbtOps always gives a DoubleTag of doubleValue().
     */
    @Override
    public Tag createNumeric(Number i) {
        if (i instanceof Byte b) return ByteTag.valueOf(b);
        if (i instanceof Short s) return ShortTag.valueOf(s);
        if (i instanceof Long l) return LongTag.valueOf(l);
        if (i instanceof Float f) return FloatTag.valueOf(f);
        if (i instanceof Double d) return DoubleTag.valueOf(d);
        return IntTag.valueOf(i.intValue());
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    /**
     * Builds its result with createList, so merging an IntTag into an IntArrayTag gives a ListTag
     * here. Minecraft keeps the IntArrayTag when the value matches the array's element type.
     */
    @Override
    public DataResult<Tag> mergeToList(Tag list, Tag value) {
        if (!(list instanceof CollectionTag<?>) && list != EndTag.INSTANCE) {
            return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
        }
        List<Tag> elements = new ArrayList<>();
        if (list instanceof CollectionTag<?> c) for (Tag t : c) elements.add(unwrap(t));
        elements.add(value);
        return DataResult.success(createList(elements.stream()));
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && map != EndTag.INSTANCE) {
            return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        }
        if (!(key instanceof StringTag k)) return DataResult.error(() -> "key is not a string: " + key, map);
        CompoundTag result = map instanceof CompoundTag c ? c.copy() : new CompoundTag();
        result.put(k.getAsString(), value);
        return DataResult.success(result);
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(c.getAllKeys().stream().map(k -> Pair.of((Tag) StringTag.valueOf(k), c.get(k))));
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag result = new CompoundTag();
        map.forEach(p -> result.put(p.getFirst().getAsString(), p.getSecond()));
        return result;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof CollectionTag<?> c) return DataResult.success(c.stream().map(t -> unwrap(t)));
        return DataResult.error(() -> "Not a list: " + input);
    }

    /**
     * Always gives a ListTag and wraps elements only when their ids differ. Three IntTags 1, 2, 3
     * give [1,2,3] here, but an IntArrayTag in Minecraft, which does the same for bytes and longs.
     * In a list of compounds, Minecraft wraps a compound whose only key is empty, while here it is
     * stored bare.
     */
    @Override
    public Tag createList(Stream<Tag> input) {
        List<Tag> elements = input.toList();
        boolean mixed = elements.stream().map(Tag::getId).distinct().count() > 1;
        ListTag result = new ListTag();
        for (Tag t : elements) result.add(mixed ? wrap(t) : t);
        return result;
    }

    // A list of mixed element types is stored as compounds; elements that aren't plain compounds are
    // wrapped under the empty key and unwrapped again on reading.
    private static Tag wrap(Tag t) {
        if (t instanceof CompoundTag c && !isWrapper(c)) return c;
        CompoundTag wrapper = new CompoundTag();
        wrapper.put("", t);
        return wrapper;
    }

    private static Tag unwrap(Tag t) {
        return t instanceof CompoundTag c && isWrapper(c) ? c.get("") : t;
    }

    private static boolean isWrapper(CompoundTag c) {
        return c.size() == 1 && c.contains("");
    }

    @Override
    public DataResult<ByteBuffer> getByteBuffer(Tag input) {
        return input instanceof ByteArrayTag a ? DataResult.success(ByteBuffer.wrap(a.getAsByteArray())) : DynamicOps.super.getByteBuffer(input);
    }

    @Override
    public Tag createByteList(ByteBuffer input) {
        byte[] data = new byte[input.limit()];
        input.duplicate().position(0).get(data);
        return new ByteArrayTag(data);
    }

    @Override
    public DataResult<IntStream> getIntStream(Tag input) {
        return input instanceof IntArrayTag a ? DataResult.success(Arrays.stream(a.getAsIntArray())) : DynamicOps.super.getIntStream(input);
    }

    @Override
    public Tag createIntList(IntStream input) {
        return new IntArrayTag(input.toArray());
    }

    @Override
    public DataResult<LongStream> getLongStream(Tag input) {
        return input instanceof LongArrayTag a ? DataResult.success(Arrays.stream(a.getAsLongArray())) : DynamicOps.super.getLongStream(input);
    }

    @Override
    public Tag createLongList(LongStream input) {
        return new LongArrayTag(input.toArray());
    }

    @Override
    public Tag remove(Tag input, String key) {
        if (input instanceof CompoundTag c) {
            CompoundTag result = c.copy();
            result.remove(key);
            return result;
        }
        return input;
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
