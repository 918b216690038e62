// Stand-in for DataFixerUpper's DataResult: a success value or an error message with an optional partial
// value. Leaves out lifecycles and the applicative machinery.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {

    record Success<R>(R value) implements DataResult<R> {
        @Override
        public String toString() {
            return "DataResult.Success[" + value + "]";
        }
    }

    record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) implements DataResult<R> {
        public String message() {
            return messageSupplier.get();
        }

        @Override
        public String toString() {
            return "DataResult.Error['" + message() + "'" + partialValue.map(v -> ": " + v).orElse("") + "]";
        }
    }

    static <R> DataResult<R> success(R value) {
        return new Success<>(value);
    }

    static <R> DataResult<R> error(Supplier<String> message) {
        return new Error<>(message, Optional.empty());
    }

    static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new Error<>(message, Optional.ofNullable(partial));
    }

    default Optional<R> result() {
        return this instanceof Success<R> s ? Optional.ofNullable(s.value()) : Optional.empty();
    }

    default Optional<Error<R>> error() {
        return this instanceof Error<R> e ? Optional.of(e) : Optional.empty();
    }

    default boolean isSuccess() {
        return this instanceof Success;
    }

    default boolean isError() {
        return this instanceof Error;
    }

    default boolean hasResultOrPartial() {
        return resultOrPartial().isPresent();
    }

    default Optional<R> resultOrPartial() {
        return this instanceof Error<R> e ? e.partialValue() : result();
    }

    default Optional<R> resultOrPartial(Consumer<String> onError) {
        if (this instanceof Error<R> e) {
            onError.accept(e.message());
            return e.partialValue();
        }
        return result();
    }

    default <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (this instanceof Error<R> e) throw exception.apply(e.message());
        return ((Success<R>) this).value();
    }

    default R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    default <E extends Throwable> R getPartialOrThrow(Function<String, E> exception) throws E {
        if (this instanceof Error<R> e) {
            if (e.partialValue().isPresent()) return e.partialValue().get();
            throw exception.apply(e.message());
        }
        return ((Success<R>) this).value();
    }

    default R getPartialOrThrow() {
        return getPartialOrThrow(IllegalStateException::new);
    }

    default R orElse(R other) {
        return result().orElse(other);
    }

    default R orElseGet(Supplier<? extends R> other) {
        return isSuccess() ? ((Success<R>) this).value() : other.get();
    }

    default <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        if (this instanceof Error<R> e) return new Error<>(e.messageSupplier(), e.partialValue().map(f));
        return success(f.apply(((Success<R>) this).value()));
    }

    @SuppressWarnings("unchecked")
    default <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) {
        if (this instanceof Error<R> e) {
            if (e.partialValue().isEmpty()) return (DataResult<T>) (DataResult<?>) new Error<>(e.messageSupplier(), Optional.empty());
            DataResult<T> next = f.apply(e.partialValue().get());
            Optional<T> partial = next.resultOrPartial();
            Supplier<String> msg = next instanceof Error<T> e2
                    ? () -> e.message() + "; " + e2.message() : e.messageSupplier();
            return new Error<>(msg, partial);
        }
        return f.apply(((Success<R>) this).value());
    }

    default <R2, S> DataResult<S> apply2(BiFunction<R, R2, S> f, DataResult<R2> second) {
        // When this result is an error with no partial value, second is never looked at, so only
        // this message is kept; DataFixerUpper's apply2 joins the messages of both errors.
        return flatMap(a -> second.map(b -> f.apply(a, b)));
    }

    default DataResult<R> mapError(UnaryOperator<String> f) {
        return this instanceof Error<R> e ? new Error<>(() -> f.apply(e.message()), e.partialValue()) : this;
    }

    default DataResult<R> setPartial(R partial) {
        return this instanceof Error<R> e ? new Error<>(e.messageSupplier(), Optional.ofNullable(partial)) : this;
    }

    default DataResult<R> setPartial(Supplier<R> partial) {
        return this instanceof Error<R> e ? new Error<>(e.messageSupplier(), Optional.ofNullable(partial.get())) : this;
    }

    default DataResult<R> promotePartial(Consumer<String> onError) {
        if (this instanceof Error<R> e && e.partialValue().isPresent()) {
            onError.accept(e.message());
            return success(e.partialValue().get());
        }
        return this;
    }

    default DataResult<R> ifSuccess(Consumer<? super R> action) {
        if (this instanceof Success<R> s) action.accept(s.value());
        return this;
    }

    default DataResult<R> ifError(Consumer<? super Error<R>> action) {
        if (this instanceof Error<R> e) action.accept(e);
        return this;
    }
}
