// Stand-in for Minecraft 1.21.1's HolderSet: a list of holders, either direct or named by a tag.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();
    int size();
    Holder<T> get(int index);
    boolean contains(Holder<T> holder);
    Optional<TagKey<T>> unwrapKey();
    default boolean canSerializeIn(HolderOwner<T> owner) { return true; }

    @SafeVarargs static <T> Direct<T> direct(Holder<T>... holders) { return new Direct<>(List.of(holders)); }
    static <T> Direct<T> direct(List<? extends Holder<T>> holders) { return new Direct<>(List.copyOf(holders)); }
    static <T> Direct<T> empty() { return new Direct<>(List.of()); }

    abstract class ListBacked<T> implements HolderSet<T> {
        protected abstract List<Holder<T>> contents();
        @Override public int size() { return contents().size(); }
        @Override public Iterator<Holder<T>> iterator() { return contents().iterator(); }
        @Override public Stream<Holder<T>> stream() { return contents().stream(); }
        @Override public Holder<T> get(int i) { return contents().get(i); }
    }

    final class Direct<T> extends ListBacked<T> {
        private final List<Holder<T>> contents;
        Direct(List<Holder<T>> contents) { this.contents = contents; }
        @Override protected List<Holder<T>> contents() { return contents; }
        @Override public boolean contains(Holder<T> h) { return contents.contains(h); }
        @Override public Optional<TagKey<T>> unwrapKey() { return Optional.empty(); }
        @Override public String toString() { return "DirectSet[" + contents + "]"; }
    }

    class Named<T> extends ListBacked<T> {
        private final HolderOwner<T> owner;
        private final TagKey<T> key;
        /**
         * A named set that was never bound reads as an empty list in this stub, unlike Minecraft,
         * where reading the contents of an unbound named set throws IllegalStateException.
         */
        private List<Holder<T>> contents = new ArrayList<>();

        public Named(HolderOwner<T> owner, TagKey<T> key) { this.owner = owner; this.key = key; }
        public void bind(List<Holder<T>> holders) { contents = List.copyOf(holders); }
        public TagKey<T> key() { return key; }
        @Override protected List<Holder<T>> contents() { return contents; }
        @Override public boolean contains(Holder<T> h) { return h.is(key); }
        @Override public Optional<TagKey<T>> unwrapKey() { return Optional.of(key); }
        @Override public boolean canSerializeIn(HolderOwner<T> o) { return owner.canSerializeIn(o); }
        @Override public String toString() { return "NamedSet(" + key + ")[" + contents + "]"; }
    }
}
