/*
 * Places a coal generator in the shared singleplayer level, loads five coal into its fuel slot,
 * destroys it without block loot, and checks that exactly those five coal come out as item
 * entities around it.
 */
package com.vallevan.colossalquarry.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.client.Play;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.startup.Singleplayer;
import org.junit.jupiter.api.Test;

/** A broken coal generator gives back the fuel in its slot. */
class CoalGeneratorBlockTest {

    @Test
    void brokenGeneratorDropsItsFuel() {
        Singleplayer sp = Play.session();
        // The test's own spot, kept apart from the other tests' spots so that no other drops mix
        // into the count.
        BlockPos pos = new BlockPos(8000, -60, 400);
        sp.level.setBlock(pos, ModContent.COAL_GENERATOR.get().defaultBlockState(), 3);
        ((CoalGeneratorBlockEntity) sp.level.getBlockEntity(pos)).fuel().setStackInSlot(0, new ItemStack(Items.COAL, 5));
        // Without the block's own loot, so only what the generator held drops.
        sp.level.destroyBlock(pos, false);
        // Adds up the counts of every coal item entity within one block of the spot, so the five
        // still sum correctly if they drop as several stacks.
        int coal = sp.level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1), e -> e.getItem().is(Items.COAL))
                .stream().mapToInt(e -> e.getItem().getCount()).sum();
        assertEquals(5, coal);
    }
}
