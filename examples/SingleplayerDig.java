import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.CoalGeneratorBlockEntity;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.client.CoalGeneratorScreen;
import com.vallevan.colossalquarry.client.ControllerScreen;
import com.vallevan.colossalquarry.rig.RigLayout;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.inventory.Slot;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.fml.startup.Singleplayer;

/**
 * Singleplayer through the launcher, doing what a player does: builds, block by block from the hand, a rig
 * with a coal generator at its energy port and a chest at its item port, sneak-uses the item port to push,
 * fuels the generator through its screen, lays a 3x3 dig area of stone and ore, sets the area and presses
 * Start on the controller screen, and runs until the rig finishes. Prints the controller screen's status
 * line and what reached the chest.
 */
public class SingleplayerDig {
    public static void main(String[] args) {
        Singleplayer sp = Launcher.singleplayer();
        RigLayout rig = new RigLayout(new BlockPos(0, -60, 0), Direction.NORTH, 5);
        BlockPos controller = rig.at(2, 2, 0), energyPort = rig.at(2, 4, 2), itemPort = rig.at(0, 2, 2);

        // Build the shell from the ground up, standing in front of the controller's spot and looking at it
        // (south): a controller faces the player who places it, here north, as the rig needs.
        sp.lookAt(controller, rig.facing(), 2.5);
        for (int v = 0; v < 5; v++) {
            for (int u = 0; u < 5; u++) {
                for (int w = 0; w < 5; w++) {
                    if (!rig.isShell(u, v, w)) continue;
                    BlockPos pos = rig.at(u, v, w);
                    place(sp, pos.equals(controller) ? ModContent.QUARRY_CONTROLLER_ITEM
                            : pos.equals(energyPort) ? ModContent.ENERGY_PORT_ITEM
                            : pos.equals(itemPort) ? ModContent.ITEM_PORT_ITEM
                            : ModContent.QUARRY_CASING_ITEM, pos);
                }
            }
        }
        // The generator on the energy port, the chest beside the item port.
        BlockPos generator = energyPort.above(), chest = itemPort.relative(rig.right().getOpposite());
        place(sp, ModContent.COAL_GENERATOR_ITEM, generator);
        place(sp, Items.CHEST, chest);
        sp.tick(5);

        // Sneak-use the item port until it pushes (the action bar tells the mode).
        sp.sneak(true);
        sp.hold(ItemStack.EMPTY);
        sp.lookAt(itemPort, rig.right().getOpposite(), 2.5);
        String mode = "";
        for (int i = 0; i < 2 && !mode.contains("Push"); i++) {
            sp.use(itemPort, rig.right().getOpposite());
            sp.tick(2);
            mode = sp.minecraft.gui.overlayMessage().getString();
        }
        sp.sneak(false);
        System.out.println("Item port: " + mode);

        // Coal into the generator: open it, shift-click the coal in the hotbar.
        sp.hold(new ItemStack(Items.COAL, 32));
        sp.lookAt(generator, Direction.UP, 2.5);
        sp.use(generator, Direction.UP);
        sp.tick(2);
        CoalGeneratorScreen generatorScreen = (CoalGeneratorScreen) sp.minecraft.screen;
        Screen.shiftDown = true;
        clickSlot(generatorScreen, generatorScreen.getMenu().slots.size() - 9 + sp.player.getInventory().selected);
        Screen.shiftDown = false;
        sp.tick(2);
        generatorScreen.onClose();
        sp.tick(2);

        // A 3x3 dig area: three layers of stone with some ore, laid on the ground behind the rig.
        QuarryControllerBlockEntity be = (QuarryControllerBlockEntity) sp.level.getBlockEntity(controller);
        BoundingBox area = rig.digArea(3, 3);
        for (int y = rig.bottomY(); y < rig.bottomY() + 3; y++) {
            for (int x = area.minX(); x <= area.maxX(); x++) {
                for (int z = area.minZ(); z <= area.maxZ(); z++) {
                    boolean ore = Math.floorMod(x + y + z, 4) == 0;
                    place(sp, ore ? (y == rig.bottomY() ? Items.IRON_ORE : Items.COAL_ORE) : Items.STONE,
                            new BlockPos(x, y, z));
                }
            }
        }

        // Open the controller, shrink the area to 3x3 with the steppers, press Start.
        sp.lookAt(controller, Direction.NORTH, 2.5);
        sp.use(controller, Direction.NORTH);
        sp.tick(2);
        ControllerScreen screen = (ControllerScreen) sp.minecraft.screen;
        for (int stepper : new int[] {0, 1}) { // the width's and the length's minus buttons
            Screen.shiftDown = true;
            press(screen, "-", stepper); // Shift: 8 less
            Screen.shiftDown = false;
            sp.tick(1);
            for (int i = 0; i < 16 && (stepper == 0 ? be.areaWidth() : be.areaLength()) > 3; i++) {
                press(screen, "-", stepper);
                sp.tick(1);
            }
        }
        System.out.println("Area: " + be.areaWidth() + "x" + be.areaLength() + ", generator fuel: "
                + ((CoalGeneratorBlockEntity) sp.level.getBlockEntity(generator)).fuel().getStackInSlot(0).getCount() + " coal");
        press(screen, Component.translatable("gui.colossalquarry.start").getString(), 0);
        sp.tick(1);
        for (int t = 0; t < 20 * 60 * 10 && be.status() != QuarryControllerBlockEntity.Status.FINISHED; t++) {
            sp.tick();
            if (t % 20 == 0) sp.frame();
        }
        sp.tick(40); // the last drops travel out through the item port
        sp.frame();

        GuiGraphics gui = sp.minecraft.gameRenderer.lastGui();
        String status = Component.translatable(be.status().key()).getString();
        System.out.println("Controller screen: " + gui.texts().stream().filter(s -> s.equals(status)).findFirst().orElse("?"));
        Map<String, Integer> got = new TreeMap<>();
        Container box = (Container) sp.level.getBlockEntity(chest);
        for (int i = 0; i < box.getContainerSize(); i++) {
            ItemStack s = box.getItem(i);
            if (!s.isEmpty()) got.merge(BuiltInRegistries.ITEM.getKey(s.getItem()).toString(), s.getCount(), Integer::sum);
        }
        System.out.println("Chest: " + got);
        screen.onClose();
        sp.stop();
        System.exit(be.status() == QuarryControllerBlockEntity.Status.FINISHED && !got.isEmpty() ? 0 : 1);
    }

    /**
     * Places the item's block at pos as a player does: holds one and right-clicks the face of a block
     * already there next to it (the one below first), sneaking so that a neighbour with a screen or a
     * sneak action doesn't take the click. The server places it at the next tick.
     */
    private static void place(Singleplayer sp, ItemLike item, BlockPos pos) {
        for (Direction side : Direction.values()) {
            BlockPos against = pos.relative(side);
            if (sp.level.getBlockState(against).isAir()) continue;
            sp.hold(new ItemStack(item));
            sp.sneak(true);
            sp.use(against, side.getOpposite());
            sp.tick();
            sp.sneak(false);
            return;
        }
        throw new IllegalStateException("nothing to place " + item.asItem() + " against at " + pos);
    }

    /** Clicks the nth visible widget labelled so, as the mouse would. */
    private static void press(Screen screen, String label, int nth) {
        List<AbstractWidget> found = screen.children().stream()
                .filter(c -> c instanceof AbstractWidget w && w.visible && w.getMessage().getString().equals(label))
                .map(c -> (AbstractWidget) c).toList();
        AbstractWidget w = found.get(nth);
        screen.mouseClicked(w.getX() + 1, w.getY() + 1, 0);
    }

    private static void clickSlot(AbstractContainerScreen<?> screen, int index) {
        Slot slot = screen.getMenu().getSlot(index);
        screen.mouseClicked(screen.getGuiLeft() + slot.x + 1, screen.getGuiTop() + slot.y + 1, 0);
    }
}
