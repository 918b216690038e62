// Stand-in for Minecraft 1.21.1's Stat: a statistic about some value (block mined, item used...); the stat types,
// formatters and scoreboard criteria are left out.
package net.minecraft.stats;

public class Stat<T> {
    private final T value;

    public Stat(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
