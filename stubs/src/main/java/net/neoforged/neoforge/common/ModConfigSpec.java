// Stand-in for NeoForge's ModConfigSpec: a config schema built with a Builder (push/pop paths, comments,
// define/defineInRange/defineListAllowEmpty/defineEnum) whose values hold a default and a current value.
// get() before the spec is loaded throws, as NeoForge does; setLoaded() is what ModConfig load/unload
// call. The launcher's ConfigFiles reads and writes the TOML files; the values themselves live here.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final Map<List<String>, ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(Map<List<String>, ConfigValue<?>> values) {
        this.values = Collections.unmodifiableMap(values);
        for (ConfigValue<?> v : values.values()) v.spec = this;
    }

    @Override
    public boolean isEmpty() { return values.isEmpty(); }

    public boolean isLoaded() { return loaded; }

    /** Loads (values reset to their defaults) or unloads the spec (stand-in helper for ModConfig). */
    public void setLoaded(boolean loaded) {
        if (loaded && !this.loaded) for (ConfigValue<?> v : values.values()) v.reset();
        this.loaded = loaded;
    }

    /** The values by dotted path, in definition order (stand-in helper). */
    public Map<List<String>, ConfigValue<?>> getValues() { return values; }

    public static class Builder {
        private final Map<List<String>, ConfigValue<?>> values = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String[] comment = new String[0];

        public Builder comment(String comment) { return comment(new String[] {comment}); }

        public Builder comment(String... comment) { this.comment = comment; return this; }

        /**
         * The key is ignored here, while NeoForge keeps it as the entry's translation key for its
         * config screen.
         */
        public Builder translation(String translationKey) { return this; }

        /**
         * A pending comment is dropped on push here, while NeoForge attaches it to the section
         * being entered; the list overload below does the same.
         */
        public Builder push(String path) { currentPath.addAll(List.of(path.split("\\."))); comment = new String[0]; return this; }

        public Builder push(List<String> path) { currentPath.addAll(path); comment = new String[0]; return this; }

        public Builder pop() { return pop(1); }

        public Builder pop(int count) {
            if (count > currentPath.size()) throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + currentPath);
            for (int i = 0; i < count; i++) currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(String path, V value) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(List.of(path.split("\\.")));
            value.path = List.copyOf(full);
            value.comment = comment;
            comment = new String[0];
            values.put(value.path, value);
            return value;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(path, defaultValue, o -> o != null && defaultValue.getClass().isAssignableFrom(o.getClass()));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(path, new ConfigValue<>(() -> defaultValue, validator));
        }

        public <T> ConfigValue<T> define(String path, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            return add(path, new ConfigValue<>(defaultSupplier, validator));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(path, new BooleanValue(() -> defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(path, new IntValue(() -> defaultValue, min, max));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(path, new LongValue(() -> defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(path, new DoubleValue(() -> defaultValue, min, max));
        }

        /**
         * newElementSupplier is ignored here, while NeoForge uses it to create new entries when
         * the list is edited in its config screen.
         */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return add(path, new ConfigValue<>(() -> defaultValue,
                    o -> o instanceof List<?> l && l.stream().allMatch(elementValidator)));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(path, new EnumValue<>(() -> defaultValue));
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) throw new IllegalStateException("Config path not popped: " + currentPath);
            return new ModConfigSpec(values);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final Supplier<T> defaultSupplier;
        private final Predicate<Object> validator;
        List<String> path = List.of();
        String[] comment = new String[0];
        ModConfigSpec spec;
        private T value;

        ConfigValue(Supplier<T> defaultSupplier, Predicate<Object> validator) {
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
            this.value = defaultSupplier.get();
        }

        public List<String> getPath() { return path; }

        public T getDefault() { return defaultSupplier.get(); }

        /** The comment lines given with the value (stand-in helper, for config files). */
        public String[] getComment() { return comment.clone(); }

        @Override
        public T get() {
            if (spec == null) throw new NullPointerException("Cannot get config value before spec is built");
            if (!spec.isLoaded()) throw new IllegalStateException("Cannot get config value before config is loaded.");
            return value;
        }

        public T getRaw() { return value; }

        public void set(T value) { this.value = correct(value); }

        /**
         * Does nothing in this stub, while NeoForge's save() writes the loaded config back to its
         * file.
         */
        public void save() {}

        /** Whether a raw value would be accepted as is (stand-in helper). */
        public boolean test(Object value) { return validator.test(value); }

        T correct(T value) { return validator.test(value) ? value : getDefault(); }

        void reset() { value = getDefault(); }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Supplier<Boolean> def) { super(def, o -> o instanceof Boolean); }

        public boolean getAsBoolean() { return get(); }

        public boolean isTrue() { return get(); }

        public boolean isFalse() { return !get(); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min, max;

        IntValue(Supplier<Integer> def, int min, int max) {
            super(def, o -> o instanceof Integer i && i >= min && i <= max);
            this.min = min;
            this.max = max;
        }

        public int getAsInt() { return get(); }

        @Override
        Integer correct(Integer value) { return value == null ? getDefault() : Math.max(min, Math.min(max, value)); }
    }

    public static class LongValue extends ConfigValue<Long> {
        private final long min, max;

        LongValue(Supplier<Long> def, long min, long max) {
            super(def, o -> o instanceof Long l && l >= min && l <= max);
            this.min = min;
            this.max = max;
        }

        public long getAsLong() { return get(); }

        @Override
        Long correct(Long value) { return value == null ? getDefault() : Math.max(min, Math.min(max, value)); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min, max;

        DoubleValue(Supplier<Double> def, double min, double max) {
            super(def, o -> o instanceof Double d && d >= min && d <= max);
            this.min = min;
            this.max = max;
        }

        public double getAsDouble() { return get(); }

        @Override
        Double correct(Double value) { return value == null ? getDefault() : Math.max(min, Math.min(max, value)); }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        /**
         * Any enum constant passes this check, even one of another enum type, while NeoForge
         * accepts only values of the default's enum class.
         */
        EnumValue(Supplier<T> def) { super(def, o -> o instanceof Enum<?>); }
    }
}
