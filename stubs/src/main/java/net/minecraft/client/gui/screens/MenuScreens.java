// Stand-in for Minecraft 1.21.1's MenuScreens: the screen factory per menu type. The factory's
// screen parameter is bounded by Screen only, which the mod's implicit-lambda registrations need
// to infer (RegisterMenuScreensEvent.register still asks for a MenuAccess screen).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class MenuScreens {
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
