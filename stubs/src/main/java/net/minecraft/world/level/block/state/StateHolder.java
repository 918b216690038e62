// Stand-in for Minecraft 1.21.1's StateHolder: one combination of property values of an owner (block or fluid).
// States are interned by their StateDefinition, so setValue returns the shared instance and == compares them,
// as in vanilla. Leaves out the codecs.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    private Map<Map<Property<?>, Comparable<?>>, S> table;
    private final Map<Property<?>, Map<Comparable<?>, S>> neighbours = new HashMap<>();

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /** Called by StateDefinition once every state of the owner exists. */
    void populateNeighbours(Map<Map<Property<?>, Comparable<?>>, S> table) { this.table = table; }

    public Collection<Property<?>> getProperties() { return values.keySet(); }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }

    public <T extends Comparable<T>> boolean hasProperty(Property<T> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(v);
    }

    public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) {
        Comparable<?> old = values.get(property);
        if (old == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        return with(property, value);
    }

    @SuppressWarnings("unchecked")
    private S self() { return (S) this; }

    private S with(Property<?> property, Comparable<?> value) {
        if (value.equals(values.get(property))) return self();
        // This stub looks neighbours up in the shared table and caches them on first use. Vanilla
        // builds the whole neighbour table eagerly in populateNeighbours and throws
        // IllegalStateException if that runs twice, whereas this stub simply replaces the table.
        S cached = neighbours.computeIfAbsent(property, p -> new HashMap<>()).get(value);
        if (cached != null) return cached;
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner + ", it is not an allowed value");
        }
        Map<Property<?>, Comparable<?>> key = new LinkedHashMap<>(values);
        key.put(property, value);
        S s = table.get(key);
        neighbours.get(property).put(value, s);
        return s;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String name(Property p, Comparable v) { return p.getName() + "=" + p.getName(v); }

    @Override
    public String toString() {
        String s = String.valueOf(owner);
        if (values.isEmpty()) return s;
        return s + values.entrySet().stream().map(e -> name(e.getKey(), e.getValue())).collect(Collectors.joining(",", "[", "]"));
    }
}
