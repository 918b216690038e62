// Stand-in for EMI's EmiStack: a single stack EMI lists (item stacks only; fluids and amounts left out).
package dev.emi.emi.api.stack;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public abstract class EmiStack implements EmiIngredient {
    public static EmiStack of(ItemStack stack) {
        return new ItemEmiStack(stack);
    }

    public static EmiStack of(ItemLike item) {
        return new ItemEmiStack(new ItemStack(item));
    }

    public abstract ItemStack getItemStack();

    public boolean isEqual(EmiStack other) {
        return ItemStack.isSameItemSameComponents(getItemStack(), other.getItemStack());
    }

    @Override
    public List<EmiStack> getEmiStacks() {
        return List.of(this);
    }
}
