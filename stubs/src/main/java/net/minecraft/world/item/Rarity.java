// Stand-in for Minecraft 1.21.1's Rarity: an item's rarity tier (name colour is left out).
package net.minecraft.world.item;

public enum Rarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC
}
