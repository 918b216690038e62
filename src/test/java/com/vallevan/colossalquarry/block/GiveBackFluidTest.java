/*
 * Fills a formed rig's two tanks with water until only 200 mB of room is left, then hands 1000 mB
 * of water back to the rig. It checks that only the refused part reaches the XP bank. For the
 * test, the XP fluid setting is switched to water, and it is restored afterwards.
 */
package com.vallevan.colossalquarry.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vallevan.colossalquarry.client.Play;
import com.vallevan.colossalquarry.config.ServerConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.fml.startup.Singleplayer;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import org.junit.jupiter.api.Test;

/** Fluid a target refused comes back to the rig: the tanks take what they can, the XP bank the rest. */
class GiveBackFluidTest {

    @Test
    void onlyWhatTheTanksCantHoldGoesToTheXpBank() {
        Singleplayer sp = Play.session();
        QuarryControllerBlockEntity rig = Play.rig(sp, new BlockPos(8000, -60, 200));
        String xpFluid = ServerConfig.INSTANCE.xpFluid.get();
        // With water as the XP fluid, the water the tanks overflow is what the XP bank can take.
        // The old value is put back in the finally block.
        ServerConfig.INSTANCE.xpFluid.set("minecraft:water");
        try {
            int room = 200;
            int capacity = rig.fluids().tank(0).getCapacity() + rig.fluids().tank(1).getCapacity();
            // Whatever the two capacities are, exactly room (200) mB stay free across tanks 0 and
            // 1 after this fill.
            rig.fluids().fill(new FluidStack(Fluids.WATER, capacity - room), IFluidHandler.FluidAction.EXECUTE);
            long before = rig.xp();
            rig.giveBackFluid(new FluidStack(Fluids.WATER, 1000));
            // 1000 - 200 = 800 mB refused, and 800 / 20 = 40 points added to the XP that was there
            // before.
            assertEquals(before + (1000 - room) / 20, rig.xp(), "the 800 mB the tanks refused, at 20 mB a point");
        } finally {
            ServerConfig.INSTANCE.xpFluid.set(xpFluid);
        }
    }
}
