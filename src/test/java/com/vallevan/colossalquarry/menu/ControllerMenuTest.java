package com.vallevan.colossalquarry.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.client.Play;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.startup.Singleplayer;
import org.junit.jupiter.api.Test;

/** The controller menu's server side: the steppers and the upgrade swap by shift-click. */
class ControllerMenuTest {

    /** Each stepper moves by 1 for its plain buttons and by 8 with Shift, Stop Y as much as width. */
    @Test
    void stopYStepsAsTheOtherSteppers() {
        Singleplayer sp = Play.session();
        QuarryControllerBlockEntity rig = Play.rig(sp, new BlockPos(8000, 40, 0));
        ControllerMenu menu = new ControllerMenu(0, sp.serverPlayer.getInventory(), rig);
        rig.setStopAtY(-40);
        menu.clickMenuButton(sp.serverPlayer, ControllerMenu.BTN_Y + 1);
        assertEquals(-39, rig.stopAtY(), "plain + steps Stop Y by 1");
        menu.clickMenuButton(sp.serverPlayer, ControllerMenu.BTN_Y + 2);
        assertEquals(-47, rig.stopAtY(), "Shift - steps Stop Y by 8");
        int width = rig.areaWidth();
        menu.clickMenuButton(sp.serverPlayer, ControllerMenu.BTN_W);
        assertEquals(width - 1, rig.areaWidth(), "plain - steps the width by 1");
    }

    /** A higher level shift-clicked in swaps places with the installed one, which goes back to the player. */
    @Test
    void swappedUpgradeGoesBackToThePlayer() {
        Singleplayer sp = Play.session();
        QuarryControllerBlockEntity rig = Play.rig(sp, new BlockPos(8000, -60, 100));
        ServerPlayer player = sp.serverPlayer;
        player.getInventory().clearContent();
        rig.upgrades().setStackInSlot(0, new ItemStack(ModContent.SPEED_UPGRADE_1.get()));
        player.getInventory().setItem(0, new ItemStack(ModContent.SPEED_UPGRADE_2.get()));
        ControllerMenu menu = new ControllerMenu(0, player.getInventory(), rig);
        int hotbar0 = rig.upgrades().getSlots() + rig.buffer().getSlots() + 27;
        menu.quickMoveStack(player, hotbar0);
        assertTrue(rig.upgrades().getStackInSlot(0).is(ModContent.SPEED_UPGRADE_2.get()), "Speed II installed");
        assertEquals(1, player.getInventory().countItem(ModContent.SPEED_UPGRADE_1.get()), "Speed I back with the player");
        player.getInventory().clearContent();
    }
}
