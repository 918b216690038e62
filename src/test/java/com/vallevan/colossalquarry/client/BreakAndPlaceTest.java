package com.vallevan.colossalquarry.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.SiloTerminalBlockEntity;
import com.vallevan.colossalquarry.silo.SiloLayout;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.startup.Singleplayer;
import org.junit.jupiter.api.Test;

/** Blocks the player breaks drop as in the game, and a placed block item hands its data to the new block. */
class BreakAndPlaceTest {
    private final Singleplayer sp = Play.session();

    /** The player breaks the block with what it holds; the one dropped stack of the item is picked up. */
    private ItemStack breakAndPickUp(BlockPos pos, Item expected) {
        assertTrue(sp.serverPlayer.gameMode.destroyBlock(pos), "the player broke the block");
        List<ItemEntity> drops = sp.level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2),
                e -> e.getItem().is(expected));
        assertEquals(1, drops.size(), "one " + expected + " dropped");
        drops.get(0).discard();
        return drops.get(0).getItem();
    }

    @Test
    void terminalPlacedInANewSiloHoldsWhatItHeld() {
        SiloTerminalBlockEntity first = Play.silo(sp, new BlockPos(7000, -60, 0), false);
        first.storage().insert(new ItemStack(Items.DIAMOND), 500, false);
        ItemStack terminal = breakAndPickUp(first.getBlockPos(), ModContent.SILO_TERMINAL_ITEM.get());

        // A new box of casing with the terminal's spot left open; the player places the terminal there.
        BlockPos min = new BlockPos(7000, -60, 100), spot = min.offset(1, 1, 0);
        SiloLayout layout = new SiloLayout(min, min.offset(2, 2, 2));
        for (BlockPos pos : BlockPos.betweenClosed(layout.min(), layout.max())) {
            if (layout.extremes(pos) > 0 && !pos.equals(spot)) {
                sp.level.setBlock(pos.immutable(), ModContent.SILO_CASING.get().defaultBlockState(), 3);
            }
        }
        sp.hold(terminal);
        Play.use(sp, spot.west(), Direction.EAST);
        sp.tick(3);
        SiloTerminalBlockEntity placed = assertInstanceOf(SiloTerminalBlockEntity.class, sp.level.getBlockEntity(spot));
        assertTrue(placed.isFormed(), "the new silo formed");
        assertEquals(500, placed.storage().totalItems(), "the placed terminal holds the diamonds");
    }

    @Test
    void generatorBrokenWithAPickaxeDropsItself() {
        BlockPos pos = new BlockPos(7000, -60, 200);
        sp.level.setBlock(pos, ModContent.COAL_GENERATOR.get().defaultBlockState(), 3);
        sp.hold(new ItemStack(Items.NETHERITE_PICKAXE));
        breakAndPickUp(pos, ModContent.COAL_GENERATOR_ITEM.get());
    }
}
