// Stand-in for DataFixerUpper's DynamicOps: how a serialized form (JSON, NBT...) is built and read.
// Same abstract methods as the real interface; the rest are plain defaults over them. No compression.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    <U> U convertTo(DynamicOps<U> outOps, T input);

    DataResult<Number> getNumberValue(T input);

    T createNumeric(Number i);

    DataResult<String> getStringValue(T input);

    T createString(String value);

    DataResult<T> mergeToList(T list, T value);

    DataResult<T> mergeToMap(T map, T key, T value);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    T createMap(Stream<Pair<T, T>> map);

    DataResult<Stream<T>> getStream(T input);

    T createList(Stream<T> input);

    T remove(T input, String key);

    default T emptyMap() {
        return createMap(Stream.empty());
    }

    default T emptyList() {
        return createList(Stream.empty());
    }

    default Number getNumberValue(T input, Number defaultValue) {
        return getNumberValue(input).result().orElse(defaultValue);
    }

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    default T createBoolean(boolean value) {
        return createByte((byte) (value ? 1 : 0));
    }

    default DataResult<T> mergeToList(T list, List<T> values) {
        // Given empty() as the list, this stub builds the result with a single createList call, so
        // an empty values list yields an empty list; the real default folds mergeToList over the
        // values and, with no values, returns the given list unchanged.
        if (list.equals(empty())) return DataResult.success(createList(values.stream()));
        DataResult<T> result = DataResult.success(list);
        for (T v : values) result = result.flatMap(l -> mergeToList(l, v));
        return result;
    }

    default DataResult<T> mergeToPrimitive(T prefix, T value) {
        return prefix.equals(empty()) ? DataResult.success(value)
                : DataResult.error(() -> "Do not know how to append a primitive value " + value + " to " + prefix, value);
    }

    default DataResult<T> mergeToMap(T map, Map<T, T> values) {
        DataResult<T> result = DataResult.success(map);
        for (Map.Entry<T, T> e : values.entrySet()) result = result.flatMap(m -> mergeToMap(m, e.getKey(), e.getValue()));
        return result;
    }

    default DataResult<T> mergeToMap(T map, MapLike<T> values) {
        DataResult<T> result = DataResult.success(map);
        for (Pair<T, T> e : (Iterable<Pair<T, T>>) values.entries()::iterator) {
            result = result.flatMap(m -> mergeToMap(m, e.getFirst(), e.getSecond()));
        }
        return result;
    }

    default DataResult<MapLike<T>> getMap(T input) {
        // The entries stay a list here, so a repeated key raises no error and a lookup finds its
        // first occurrence; the real default collects them into a map and reports a duplicate key
        // as an error.
        return getMapValues(input).map(s -> MapLike.forEntries(s.toList(), this));
    }

    default T createMap(Map<T, T> map) {
        return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())));
    }

    default DataResult<Consumer<Consumer<T>>> getList(T input) {
        return getStream(input).map(s -> s.toList()::forEach);
    }

    default DataResult<ByteBuffer> getByteBuffer(T input) {
        return getStream(input).flatMap(s -> {
            List<T> list = s.toList();
            ByteBuffer buffer = ByteBuffer.allocate(list.size());
            for (int i = 0; i < list.size(); i++) {
                DataResult<Number> n = getNumberValue(list.get(i));
                if (n.isError()) return DataResult.error(() -> "Some elements are not bytes: " + input);
                buffer.put(i, n.getOrThrow().byteValue());
            }
            return DataResult.success(buffer);
        });
    }

    default T createByteList(ByteBuffer input) {
        List<T> out = new ArrayList<>();
        for (int i = 0; i < input.limit(); i++) out.add(createByte(input.get(i)));
        return createList(out.stream());
    }

    default DataResult<IntStream> getIntStream(T input) {
        return getStream(input).flatMap(s -> {
            List<T> list = s.toList();
            if (!list.stream().allMatch(e -> getNumberValue(e).isSuccess())) {
                return DataResult.error(() -> "Some elements are not ints: " + input);
            }
            return DataResult.success(list.stream().mapToInt(e -> getNumberValue(e).getOrThrow().intValue()));
        });
    }

    default T createIntList(IntStream input) {
        return createList(input.mapToObj(this::createInt));
    }

    default DataResult<LongStream> getLongStream(T input) {
        return getStream(input).flatMap(s -> {
            List<T> list = s.toList();
            if (!list.stream().allMatch(e -> getNumberValue(e).isSuccess())) {
                return DataResult.error(() -> "Some elements are not longs: " + input);
            }
            return DataResult.success(list.stream().mapToLong(e -> getNumberValue(e).getOrThrow().longValue()));
        });
    }

    default T createLongList(LongStream input) {
        return createList(input.mapToObj(this::createLong));
    }

    default DataResult<T> get(T input, String key) {
        return getMap(input).flatMap(m -> {
            T value = m.get(key);
            return value == null ? DataResult.error(() -> "No element " + key + " in the map " + input) : DataResult.success(value);
        });
    }

    default T set(T input, String key, T value) {
        return mergeToMap(input, createString(key), value).result().orElse(input);
    }

    default RecordBuilder<T> mapBuilder() {
        return new RecordBuilder.MapBuilder<>(this);
    }

    default <U> U convertList(DynamicOps<U> outOps, T input) {
        return outOps.createList(getStream(input).result().orElse(Stream.empty()).map(e -> convertTo(outOps, e)));
    }

    default <U> U convertMap(DynamicOps<U> outOps, T input) {
        return outOps.createMap(getMapValues(input).result().orElse(Stream.empty())
                .map(e -> Pair.of(convertTo(outOps, e.getFirst()), convertTo(outOps, e.getSecond()))));
    }
}
