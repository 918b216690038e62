/*
 * Opens each of the mod's screens the way a player does and presses one control on it. The player
 * uses a block or item, the session ticks so the server opens the menu and the client shows the
 * screen, and a control is clicked. After more ticks the test checks the server-side block entity
 * or item, and often the client menu as well. Every test closes its screen at the end.
 */
package com.vallevan.colossalquarry.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.CoalGeneratorBlockEntity;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.block.SiloPortBlockEntity;
import com.vallevan.colossalquarry.block.SiloTerminalBlock;
import com.vallevan.colossalquarry.block.SiloTerminalBlockEntity;
import com.vallevan.colossalquarry.menu.VoidFilterMenu;
import com.vallevan.colossalquarry.silo.SiloPortMode;
import com.vallevan.colossalquarry.upgrade.VoidFilter;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.startup.Singleplayer;
import org.junit.jupiter.api.Test;

/** The five screens open as a player opens them, and one control of each acts on the server. */
class ScreensTest {
    private final Singleplayer sp = Play.session();

    @Test
    void controllerStartStartsFormedRig() {
        QuarryControllerBlockEntity rig = Play.rig(sp, new BlockPos(1000, -60, 0));
        // Empties the hand so the use acts on the controller block alone.
        sp.hold(ItemStack.EMPTY);
        Play.use(sp, rig.getBlockPos(), Direction.NORTH);
        sp.tick(2);
        ControllerScreen screen = Play.screen(sp, ControllerScreen.class);
        assertFalse(rig.isRunning());
        // Finds the button by its translation key.
        Play.click(screen, "gui.colossalquarry.start");
        sp.tick(2);
        assertTrue(rig.isRunning(), "Start started the rig");
        sp.frame();
        screen.onClose();
    }

    @Test
    void generatorScreenShowsTheBurn() {
        BlockPos pos = new BlockPos(0, -60, 1000);
        sp.level.setBlock(pos, ModContent.COAL_GENERATOR.get().defaultBlockState(), 3);
        CoalGeneratorBlockEntity generator = (CoalGeneratorBlockEntity) sp.level.getBlockEntity(pos);
        // Puts four coal in the fuel slot; the five ticks that follow let the generator light
        // before its screen opens.
        generator.fuel().setStackInSlot(0, new ItemStack(Items.COAL, 4));
        sp.tick(5);
        sp.hold(ItemStack.EMPTY);
        Play.use(sp, pos, Direction.UP);
        sp.tick(3);
        CoalGeneratorScreen screen = Play.screen(sp, CoalGeneratorScreen.class);
        assertTrue(generator.isBurning());
        // The burn time read here comes from the client menu, so a positive value shows it was
        // synced.
        assertTrue(screen.getMenu().burnTime() > 0, "the burn reached the client");
        sp.frame();
        GuiGraphics gui = sp.minecraft.gameRenderer.lastGui();
        // A blit taken from texture column 176 with a positive height is what this test accepts as
        // the drawn flame.
        assertTrue(gui.blits().stream().anyMatch(b -> b.u() == 176 && b.height() > 0), "the flame is drawn");
        screen.onClose();
    }

    @Test
    void voidFilterFromHandModeButtonChangesTheItem() {
        // Using the void upgrade from the hand opens its filter screen with no block involved.
        sp.hold(ModContent.VOID_UPGRADE.toStack());
        sp.useItem();
        sp.tick(2);
        VoidFilterScreen screen = Play.screen(sp, VoidFilterScreen.class);
        // A fresh upgrade starts with whitelist off.
        assertFalse(VoidFilter.of(sp.serverPlayer.getMainHandItem()).whitelist());
        Play.clickFirst(screen);
        sp.tick(2);
        assertTrue(VoidFilter.of(sp.serverPlayer.getMainHandItem()).whitelist(), "the mode button set whitelist on the item");
        // The client menu reflecting the same value shows the change came back from the server.
        assertTrue(screen.getMenu().whitelist(), "and the screen shows it");
        screen.onClose();
        // Empties the hand again so the upgrade is not held in later tests.
        sp.hold(ItemStack.EMPTY);
    }

    @Test
    void sieveFilterFromTheControllerGearButton() {
        QuarryControllerBlockEntity rig = Play.rig(sp, new BlockPos(2000, -60, 0));
        // An ore sieve in the first upgrade slot means the filter opened from the controller is
        // the sieve's.
        rig.upgrades().setStackInSlot(0, ModContent.ORE_SIEVE_UPGRADE.toStack());
        sp.hold(ItemStack.EMPTY);
        Play.use(sp, rig.getBlockPos(), Direction.NORTH);
        sp.tick(2);
        ControllerScreen controller = Play.screen(sp, ControllerScreen.class);
        Play.click(controller, "gui.colossalquarry.void_filter");
        sp.tick(2);
        VoidFilterScreen screen = Play.screen(sp, VoidFilterScreen.class);
        // The menu knows it edits a sieve held by a rig rather than an item in the hand.
        assertTrue(screen.getMenu().sieve() && screen.getMenu().fromRig());
        // The server player's open menu switched too, not only the client screen.
        assertTrue(sp.serverPlayer.containerMenu instanceof VoidFilterMenu);
        screen.onClose();
    }

    @Test
    void siloTerminalTakesAndPutsAnItem() {
        SiloTerminalBlockEntity terminal = Play.silo(sp, new BlockPos(3000, -60, 0), false);
        sp.hold(new ItemStack(Items.COBBLESTONE, 5));
        Play.use(sp, terminal.getBlockPos(), terminal.getBlockState().getValue(SiloTerminalBlock.FACING));
        sp.tick(2);
        SiloTerminalScreen screen = Play.screen(sp, SiloTerminalScreen.class);
        // Pick the stack up from the hotbar, then drop it on the grid.
        int hotbar = screen.getMenu().slots.size() - 9 + sp.player.getInventory().selected;
        // The hotbar is the last nine slots of the menu, so the selected slot is at size - 9 +
        // selected. For example, with 50 slots and slot 0 selected, the index is 41.
        Play.clickSlot(screen, hotbar);
        sp.tick(2);
        // A click four pixels in from the grid's top-left corner, made with the stack on the
        // cursor, puts the stack into storage.
        Play.clickAt(screen, SiloTerminalScreen.GRID_X + 4, SiloTerminalScreen.GRID_Y + 4);
        // Twelve ticks give the put time to reach the server and for the result to sync back.
        sp.tick(12);
        assertEquals(5, terminal.storage().count(new ItemStack(Items.COBBLESTONE)), "the terminal put the stack");
        assertTrue(screen.getMenu().getCarried().isEmpty());
        sp.frame();
        // The same click, now with an empty cursor, takes the stack back out.
        Play.clickAt(screen, SiloTerminalScreen.GRID_X + 4, SiloTerminalScreen.GRID_Y + 4);
        sp.tick(12);
        assertEquals(0, terminal.storage().count(new ItemStack(Items.COBBLESTONE)), "the terminal took it back");
        // The five cobblestone are on the server player's cursor, not in storage.
        assertEquals(5, sp.serverPlayer.containerMenu.getCarried().getCount());
        screen.onClose();
    }

    @Test
    void siloPortModeButtonCyclesTheMode() {
        SiloTerminalBlockEntity terminal = Play.silo(sp, new BlockPos(4000, -60, 0), false);
        BlockPos port = terminal.getBlockPos().above();
        // The port goes directly above the terminal.
        sp.level.setBlock(port, ModContent.SILO_ITEM_PORT.get().defaultBlockState(), 3);
        sp.tick(3);
        SiloPortBlockEntity be = (SiloPortBlockEntity) sp.level.getBlockEntity(port);
        sp.hold(ItemStack.EMPTY);
        Play.use(sp, port, Direction.NORTH);
        sp.tick(2);
        SiloPortScreen screen = Play.screen(sp, SiloPortScreen.class);
        SiloPortMode before = be.mode();
        // The first button on the port screen is its mode button.
        Play.clickFirst(screen);
        sp.tick(2);
        assertNotEquals(before, be.mode(), "the mode button cycled the port");
        // The client menu shows the mode the server port now has.
        assertEquals(be.mode(), screen.getMenu().mode());
        screen.onClose();
    }
}
