// Stand-in for DataFixerUpper's Dynamic: a value paired with the ops that read it (Codec.PASSTHROUGH).
package com.mojang.serialization;

public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public DynamicOps<T> getOps() {
        return ops;
    }

    public T getValue() {
        return value;
    }

    @SuppressWarnings("unchecked")
    public <R> Dynamic<R> convert(DynamicOps<R> outOps) {
        return outOps == (DynamicOps<?>) ops ? (Dynamic<R>) this : new Dynamic<>(outOps, ops.convertTo(outOps, value));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Dynamic<?> d && ops == d.ops && value.equals(d.value);
    }

    @Override
    public int hashCode() {
        return ops.hashCode() * 31 + value.hashCode();
    }

    @Override
    public String toString() {
        return ops + "[" + value + "]";
    }
}
