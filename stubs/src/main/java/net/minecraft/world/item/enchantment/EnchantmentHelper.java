// Stand-in for Minecraft 1.21.1's EnchantmentHelper: reads enchantment levels off stacks and applies the tool's
// block_experience effects (Silk Touch sets it to 0) looked up in the level's enchantment registry.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return stack.getTagEnchantments().getLevel(enchantment);
    }

    public static int processBlockExperience(ServerLevel level, ItemStack tool, int experience) {
        Registry<Enchantment> registry = level.registryAccess().<Enchantment>registry(Registries.ENCHANTMENT).orElse(null);
        if (registry == null || tool.isEmpty()) return experience;
        float value = experience;
        for (var e : tool.getTagEnchantments().levels().entrySet()) {
            Enchantment enchantment = registry.get(e.getKey());
            if (enchantment != null) value = enchantment.modifyBlockExperience(e.getValue(), value);
        }
        return Math.max(0, (int) value);
    }
}
