// Stand-in for DataFixerUpper's RecordBuilder: collects the fields of a map being encoded, then merges
// them into a prefix. Errors are gathered and reported by build.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

public interface RecordBuilder<T> {
    DynamicOps<T> ops();

    RecordBuilder<T> add(T key, T value);

    RecordBuilder<T> add(T key, DataResult<T> value);

    RecordBuilder<T> add(DataResult<T> key, DataResult<T> value);

    RecordBuilder<T> withErrorsFrom(DataResult<?> result);

    DataResult<T> build(T prefix);

    default RecordBuilder<T> add(String key, T value) {
        return add(ops().createString(key), value);
    }

    default RecordBuilder<T> add(String key, DataResult<T> value) {
        return add(ops().createString(key), value);
    }

    default <E> RecordBuilder<T> add(String key, E value, Encoder<E> encoder) {
        return add(key, encoder.encodeStart(ops(), value));
    }

    default DataResult<T> build(DataResult<T> prefix) {
        return prefix.flatMap(this::build);
    }

    final class MapBuilder<T> implements RecordBuilder<T> {
        private final DynamicOps<T> ops;
        private final List<Pair<T, T>> fields = new ArrayList<>();
        private final List<String> errors = new ArrayList<>();

        public MapBuilder(DynamicOps<T> ops) {
            this.ops = ops;
        }

        @Override
        public DynamicOps<T> ops() {
            return ops;
        }

        @Override
        public RecordBuilder<T> add(T key, T value) {
            fields.add(Pair.of(key, value));
            return this;
        }

        @Override
        public RecordBuilder<T> add(T key, DataResult<T> value) {
            value.ifError(e -> errors.add(e.message())).resultOrPartial().ifPresent(v -> fields.add(Pair.of(key, v)));
            return this;
        }

        @Override
        public RecordBuilder<T> add(DataResult<T> key, DataResult<T> value) {
            withErrorsFrom(key);
            key.result().ifPresent(k -> add(k, value));
            return this;
        }

        @Override
        public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
            result.ifError(e -> errors.add(e.message()));
            return this;
        }

        /**
         * Fields and errors stay in this builder after build, so a second call repeats them; the
         * real builder starts from an empty state after each build.
         */
        @Override
        public DataResult<T> build(T prefix) {
            DataResult<T> result = DataResult.success(prefix.equals(ops.empty()) ? ops.emptyMap() : prefix);
            for (Pair<T, T> f : fields) result = result.flatMap(m -> ops.mergeToMap(m, f.getFirst(), f.getSecond()));
            if (!errors.isEmpty()) {
                String msg = String.join("; ", errors);
                result = DataResult.error(() -> msg, result.resultOrPartial().orElse(null));
            }
            return result;
        }
    }
}
