// Stand-in for Minecraft 1.21.1's BundleContents: the stacks in a bundle, weighed in 64ths of a full bundle
// (one item weighs 64 / its max stack size, a nested bundle 4 plus its contents). Refuses what
// canFitInsideContainerItems refuses.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.Codec;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public final class BundleContents {
    private static final int FULL = 64;
    public static final BundleContents EMPTY = new BundleContents(List.of());
    public static final Codec<BundleContents> CODEC = ItemStack.CODEC.listOf().xmap(BundleContents::new, b -> b.items);
    public static final StreamCodec<RegistryFriendlyByteBuf, BundleContents> STREAM_CODEC =
            ItemStack.STREAM_CODEC.apply(ByteBufCodecs.list()).map(BundleContents::new, b -> b.items);

    private final List<ItemStack> items;
    private final int weight;

    BundleContents(List<ItemStack> items) {
        this.items = List.copyOf(items);
        this.weight = weigh(this.items);
    }

    private static int weigh(List<ItemStack> items) {
        int w = 0;
        for (ItemStack s : items) w += weightOf(s) * s.getCount();
        return w;
    }

    /**
     * Weights are whole 64ths that round down, so an item whose max stack size is 10 weighs 6
     * instead of 6.4, whereas Minecraft keeps exact fractions. Minecraft also weighs a stack
     * holding bees as a full bundle, which this stub skips.
     */
    private static int weightOf(ItemStack stack) {
        BundleContents inner = stack.get(DataComponents.BUNDLE_CONTENTS);
        if (inner != null) return 4 + inner.weight;
        return FULL / Math.max(1, stack.getMaxStackSize());
    }

    public Iterable<ItemStack> items() {
        return items;
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BundleContents other) || other.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), other.items.get(i))) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (ItemStack s : items) h = 31 * h + ItemStack.hashItemAndComponents(s) * 31 + s.getCount();
        return h;
    }

    public static class Mutable {
        private final List<ItemStack> items;
        private int weight;

        public Mutable(BundleContents contents) {
            this.items = new ArrayList<>(contents.items);
            this.weight = contents.weight;
        }

        /** Moves as much of the stack in as fits; returns how many items went in. */
        public int tryInsert(ItemStack stack) {
            if (stack.isEmpty() || !stack.canFitInsideContainerItems()) return 0;
            int per = weightOf(stack);
            int n = Math.min(stack.getCount(), (FULL - weight) / Math.max(1, per));
            if (n <= 0) return 0;
            weight += per * n;
            ItemStack moved = stack.split(n);
            for (int i = 0; i < items.size(); i++) {
                if (ItemStack.isSameItemSameComponents(items.get(i), moved)) {
                    ItemStack merged = items.remove(i);
                    merged = merged.copyWithCount(merged.getCount() + n);
                    items.add(0, merged);
                    return n;
                }
            }
            items.add(0, moved);
            return n;
        }

        public BundleContents toImmutable() {
            return new BundleContents(items);
        }
    }
}
