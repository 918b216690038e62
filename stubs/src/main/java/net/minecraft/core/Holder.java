// Stand-in for Minecraft 1.21.1's Holder (with NeoForge 21.1's IHolderExtension): a value, optionally with its
// registry key and tags. Reference holders of a registry answer getData from that registry's data maps.
package net.minecraft.core;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import org.jetbrains.annotations.Nullable;

public interface Holder<T> {
    T value();
    boolean isBound();
    boolean is(ResourceLocation id);
    boolean is(ResourceKey<T> key);
    boolean is(Predicate<ResourceKey<T>> predicate);
    boolean is(TagKey<T> tag);
    @Deprecated boolean is(Holder<T> other);
    Stream<TagKey<T>> tags();
    Optional<ResourceKey<T>> unwrapKey();
    Kind kind();
    boolean canSerializeIn(HolderOwner<T> owner);

    /** NeoForge: the key, or null for a direct holder. */
    default @Nullable ResourceKey<T> getKey() { return unwrapKey().orElse(null); }
    default String getRegisteredName() { return unwrapKey().map(k -> k.location().toString()).orElse("[unregistered]"); }
    /** NeoForge data maps: the value attached to this holder's key, or null. */
    default <A> @Nullable A getData(DataMapType<T, A> type) { return null; }
    default Holder<T> getDelegate() { return this; }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    enum Kind { REFERENCE, DIRECT }

    record Direct<T>(T value) implements Holder<T> {
        @Override public boolean isBound() { return true; }
        @Override public boolean is(ResourceLocation id) { return false; }
        @Override public boolean is(ResourceKey<T> key) { return false; }
        @Override public boolean is(Predicate<ResourceKey<T>> predicate) { return false; }
        @Override public boolean is(TagKey<T> tag) { return false; }
        /**
         * This stub compares the two values with equals(), while Minecraft's direct holder
         * compares them by identity (==). Here two distinct but equal values match; in the game
         * they do not.
         */
        @Override public boolean is(Holder<T> other) { return value.equals(other.value()); }
        @Override public Stream<TagKey<T>> tags() { return Stream.of(); }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
        @Override public Kind kind() { return Kind.DIRECT; }
        @Override public boolean canSerializeIn(HolderOwner<T> owner) { return true; }
        @Override public String toString() { return "Direct{" + value + "}"; }
    }

    class Reference<T> implements Holder<T> {
        private final HolderOwner<T> owner;
        private Set<TagKey<T>> tags = Set.of();
        private final Type type;
        private @Nullable ResourceKey<T> key;
        private @Nullable T value;

        protected Reference(Type type, HolderOwner<T> owner, @Nullable ResourceKey<T> key, @Nullable T value) {
            this.type = type; this.owner = owner; this.key = key; this.value = value;
        }

        public static <T> Reference<T> createStandAlone(HolderOwner<T> owner, ResourceKey<T> key) {
            return new Reference<>(Type.STAND_ALONE, owner, key, null);
        }
        @Deprecated public static <T> Reference<T> createIntrusive(HolderOwner<T> owner, @Nullable T value) {
            return new Reference<>(Type.INTRUSIVE, owner, null, value);
        }

        public ResourceKey<T> key() {
            if (key == null) throw new IllegalStateException("Trying to access unbound value '" + value + "' from registry " + owner);
            return key;
        }
        @Override public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry " + owner);
            return value;
        }
        @Override public boolean is(ResourceLocation id) { return key().location().equals(id); }
        @Override public boolean is(ResourceKey<T> k) { return key() == k; }
        @Override public boolean is(TagKey<T> tag) { return tags.contains(tag); }
        @Override public boolean is(Holder<T> other) { return other.is(key()); }
        @Override public boolean is(Predicate<ResourceKey<T>> predicate) { return predicate.test(key()); }
        @Override public boolean canSerializeIn(HolderOwner<T> o) { return owner.canSerializeIn(o); }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.ofNullable(key); }
        @Override public Kind kind() { return Kind.REFERENCE; }
        @Override public boolean isBound() { return key != null && value != null; }
        @Override public Stream<TagKey<T>> tags() { return tags.stream(); }
        @Override public <A> @Nullable A getData(DataMapType<T, A> type) {
            @SuppressWarnings("unchecked") Registry<T> registry = owner instanceof Registry<?> r ? (Registry<T>) r : null;
            return key != null && registry != null ? registry.getData(type, key) : null;
        }
        public HolderOwner<T> owner() { return owner; }

        void bindKey(ResourceKey<T> k) {
            if (key != null && k != key) throw new IllegalStateException("Can't change holder key: existing=" + key + ", new=" + k);
            key = k;
        }
        protected void bindValue(T v) {
            if (type == Type.INTRUSIVE && value != v) throw new IllegalStateException("Can't change holder " + key + " value: existing=" + value + ", new=" + v);
            value = v;
        }
        void bindTags(Collection<TagKey<T>> t) { tags = Set.copyOf(t); }

        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }

        protected enum Type { STAND_ALONE, INTRUSIVE }
    }
}
