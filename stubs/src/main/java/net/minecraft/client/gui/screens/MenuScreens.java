// Stand-in for Minecraft 1.21.1's MenuScreens: the screen factory per menu type (filled by NeoForge's
// RegisterMenuScreensEvent) and the opening of a menu on the client: the menu made by its type from the extra
// data the server wrote (NeoForge's IMenuTypeExtension.create), the screen made by the registered constructor,
// the menu set as the player's and the screen shown. The factory's screen parameter is bounded by Screen only,
// which the mod's implicit-lambda registrations need to infer.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MenuScreens {
    private static final Logger LOGGER = LoggerFactory.getLogger("MenuScreens");
    /** Stand-in helper: the registered factories, the map RegisterMenuScreensEvent fills. */
    public static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft minecraft, int windowId,
            Component title, RegistryFriendlyByteBuf extraData) {
        ScreenConstructor<T, ?> constructor = (ScreenConstructor<T, ?>) SCREENS.get(type);
        if (constructor == null || minecraft.player == null) {
            LOGGER.warn("Failed to create screen for menu type {}", type);
            return;
        }
        T menu = type.create(windowId, minecraft.player.getInventory(), extraData);
        Screen screen = constructor.create(menu, minecraft.player.getInventory(), title);
        minecraft.player.containerMenu = menu;
        minecraft.setScreen(screen);
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
