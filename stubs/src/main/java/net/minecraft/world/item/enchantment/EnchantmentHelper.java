// Stand-in for Minecraft 1.21.1's EnchantmentHelper: reads enchantment levels off stacks. Enchantment effects on
// block experience are not modelled (no vanilla enchantment changes it), so the base value is returned.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return stack.getTagEnchantments().getLevel(enchantment);
    }

    public static int processBlockExperience(ServerLevel level, ItemStack tool, int experience) {
        return experience;
    }
}
