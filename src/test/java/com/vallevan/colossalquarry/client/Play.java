package com.vallevan.colossalquarry.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.QuarryControllerBlock;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.block.SiloTerminalBlock;
import com.vallevan.colossalquarry.block.SiloTerminalBlockEntity;
import com.vallevan.colossalquarry.rig.RigLayout;
import com.vallevan.colossalquarry.silo.SiloLayout;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.fml.startup.Singleplayer;

/**
 * Shared set-up of the client tests: the JVM's singleplayer session (one per JVM, like the mod),
 * a formed rig built where a test asks, and the player's reach into screens. Each test works at
 * its own spot, far from the others.
 */
public final class Play {
    private Play() {}

    public static Singleplayer session() {
        if (System.getProperty("colossalquarry.runDir") == null) {
            try {
                System.setProperty("colossalquarry.runDir", Files.createTempDirectory("cq-run").toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return Launcher.singleplayer();
    }

    /** A 5x5x5 rig facing north at origin (standing on the flat floor at y -60), formed. */
    public static QuarryControllerBlockEntity rig(Singleplayer sp, BlockPos origin) {
        RigLayout layout = new RigLayout(origin, Direction.NORTH, 5);
        for (int w = 0; w < 5; w++) {
            for (int v = 0; v < 5; v++) {
                for (int u = 0; u < 5; u++) {
                    if (!layout.isShell(u, v, w)) continue;
                    BlockState state = ModContent.QUARRY_CASING.get().defaultBlockState();
                    if (u == 2 && v == 2 && w == 0) {
                        state = ModContent.QUARRY_CONTROLLER.get().defaultBlockState().setValue(QuarryControllerBlock.FACING, Direction.NORTH);
                    } else if (u == 2 && v == 4 && w == 2) {
                        state = ModContent.ENERGY_PORT.get().defaultBlockState();
                    } else if (u == 0 && v == 2 && w == 2) {
                        state = ModContent.ITEM_PORT.get().defaultBlockState();
                    }
                    sp.level.setBlock(layout.at(u, v, w), state, 3);
                }
            }
        }
        sp.tick(3);
        QuarryControllerBlockEntity rig = assertInstanceOf(QuarryControllerBlockEntity.class,
                sp.level.getBlockEntity(layout.at(2, 2, 0)));
        assertTrue(rig.isFormed(), "the rig formed");
        return rig;
    }

    /** A 3x3x3 silo of casing (one block of glass on top when asked) with its terminal on the north face, formed. */
    static SiloTerminalBlockEntity silo(Singleplayer sp, BlockPos min, boolean glass) {
        SiloLayout layout = new SiloLayout(min, min.offset(2, 2, 2));
        BlockPos terminal = min.offset(1, 1, 0);
        for (BlockPos pos : BlockPos.betweenClosed(layout.min(), layout.max())) {
            if (layout.extremes(pos) == 0) continue;
            BlockState state = ModContent.SILO_CASING.get().defaultBlockState();
            if (pos.equals(terminal)) {
                state = ModContent.SILO_TERMINAL.get().defaultBlockState().setValue(SiloTerminalBlock.FACING, Direction.NORTH);
            } else if (glass && pos.equals(min.offset(1, 2, 1))) {
                state = ModContent.SILO_GLASS.get().defaultBlockState();
            }
            sp.level.setBlock(pos.immutable(), state, 3);
        }
        sp.tick(3);
        SiloTerminalBlockEntity be = assertInstanceOf(SiloTerminalBlockEntity.class, sp.level.getBlockEntity(terminal));
        assertTrue(be.isFormed(), "the silo formed");
        return be;
    }

    /** Clicks a menu slot of the open container screen with the left button. */
    static void clickSlot(AbstractContainerScreen<?> screen, int slot) {
        Slot s = screen.getMenu().getSlot(slot);
        clickAt(screen, s.x + 1, s.y + 1);
    }

    /** Clicks at a point of the screen's image (relative to its top-left corner). */
    static void clickAt(AbstractContainerScreen<?> screen, int x, int y) {
        screen.mouseClicked(screen.getGuiLeft() + x, screen.getGuiTop() + y, 0);
    }

    /** The player steps up to the block's face and right-clicks it; the server answers within two ticks. */
    static void use(Singleplayer sp, BlockPos pos, Direction face) {
        sp.lookAt(pos, face, 2.5);
        sp.use(pos, face);
        sp.tick(2);
    }

    /** The open screen, of the expected class. */
    static <T extends Screen> T screen(Singleplayer sp, Class<T> type) {
        return assertInstanceOf(type, sp.minecraft.screen);
    }

    /** Clicks, as the mouse would, the first shown widget labelled with the translation of the key. */
    static void click(Screen screen, String key) {
        String label = Component.translatable(key).getString();
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget w && w.visible && w.getMessage().getString().equals(label)) {
                assertTrue(screen.mouseClicked(w.getX() + 1, w.getY() + 1, 0), label + " took the click");
                return;
            }
        }
        throw new AssertionError("no widget labelled " + label);
    }

    /** Clicks the screen's first widget (a filter's or port's mode button). */
    static void clickFirst(Screen screen) {
        AbstractWidget w = (AbstractWidget) screen.children().get(0);
        assertTrue(screen.mouseClicked(w.getX() + 1, w.getY() + 1, 0), "the first widget took the click");
    }
}
