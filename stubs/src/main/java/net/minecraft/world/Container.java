// Stand-in for Minecraft 1.21.1's Container: an indexed set of item stacks; the defaults behave like vanilla's.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface Container extends Clearable {
    int DEFAULT_DISTANCE_BUFFER = 4;

    int getContainerSize();

    boolean isEmpty();

    ItemStack getItem(int slot);

    ItemStack removeItem(int slot, int amount);

    ItemStack removeItemNoUpdate(int slot);

    void setItem(int slot, ItemStack stack);

    default int getMaxStackSize() {
        return 99;
    }

    default int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    void setChanged();

    boolean stillValid(Player player);

    default boolean canPlaceItem(int slot, ItemStack stack) {
        return true;
    }

    default int countItem(Item item) {
        int n = 0;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (s.getItem() == item) n += s.getCount();
        }
        return n;
    }

    static boolean stillValidBlockEntity(BlockEntity blockEntity, Player player) {
        return stillValidBlockEntity(blockEntity, player, DEFAULT_DISTANCE_BUFFER);
    }

    /** Valid while the block entity is still the one in the level and the player is within reach (plus the buffer). */
    static boolean stillValidBlockEntity(BlockEntity blockEntity, Player player, float distance) {
        var level = blockEntity.getLevel();
        var pos = blockEntity.getBlockPos();
        if (level == null || level.getBlockEntity(pos) != blockEntity) return false;
        return withinReach(player, pos, distance);
    }

    /** Vanilla's reach test: the player's eye within 4.5 blocks (plus the buffer) of the block's box. */
    static boolean withinReach(Player player, BlockPos pos, double buffer) {
        double dx = player.getX() - Math.max(pos.getX(), Math.min(pos.getX() + 1, player.getX()));
        double dy = player.getEyeY() - Math.max(pos.getY(), Math.min(pos.getY() + 1, player.getEyeY()));
        double dz = player.getZ() - Math.max(pos.getZ(), Math.min(pos.getZ() + 1, player.getZ()));
        double reach = 4.5 + buffer;
        return dx * dx + dy * dy + dz * dz < reach * reach;
    }
}
