// Stand-in for Minecraft 1.21.1's Enchantment (a data-driven registry entry): kept to its description and
// maximum level; the definition, exclusive set and effect components are left out. What fortune and silk touch
// do is read by the loot code from the enchantment's key.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;

public record Enchantment(Component description, int maxLevel) {
    public int getMaxLevel() {
        return maxLevel;
    }
}
