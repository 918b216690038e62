package com.vallevan.colossalquarry.client;

import com.vallevan.colossalquarry.menu.SiloPortMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * Settings screen of a silo item port: the nine ghost filter slots, the player inventory, and a
 * button that cycles the port's mode. The port has no background art, so the panel and the slot
 * wells are drawn as plain fills at the positions {@link SiloPortMenu} gives its slots.
 */
public class SiloPortScreen extends AbstractContainerScreen<SiloPortMenu> {

    private static final int LABEL = 0xD8DEE8;
    private static final int PANEL = 0xFF2B3039;
    private static final int PANEL_EDGE = 0xFF14171C;
    private static final int WELL_EDGE = 0xFF22262E;
    private static final int WELL = 0xFF0C0E12;

    private Button mode;

    public SiloPortScreen(SiloPortMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The default 176x166 panel fits the menu's layout: filters at y 36, inventory at y 84 and
        // hotbar at y 142. The inventory label sits at y 72, between the filter row and the
        // inventory.
        this.imageWidth = 176;
        this.imageHeight = 166;
        this.inventoryLabelY = 72;
    }

    @Override
    protected void init() {
        super.init();
        // One row between the title and the filter slots, like the filter screens' mode button.
        mode = addRenderableWidget(Button.builder(Component.empty(), button -> press(SiloPortMenu.BTN_MODE))
                .bounds(leftPos + 7, topPos + 17, 80, 14)
                .build());
        // The button was built with an empty label; running the tick here labels it before the
        // first frame.
        containerTick();
    }

    /** Sends the id to the server-side menu; the new mode comes back through the synced data. */
    private void press(int id) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Re-read every tick: the mode is owned by the server port and can change while open.
        mode.setMessage(Component.translatable("silo_port_mode.colossalquarry." + menu.mode().id));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        g.fill(x, y, x + imageWidth, y + imageHeight, PANEL_EDGE);
        g.fill(x + 1, y + 1, x + imageWidth - 1, y + imageHeight - 1, PANEL);
        // An 18x18 well behind each slot: filters, inventory and hotbar alike.
        for (Slot slot : menu.slots) {
            int sx = x + slot.x - 1;
            int sy = y + slot.y - 1;
            g.fill(sx, sy, sx + 18, sy + 18, WELL_EDGE);
            g.fill(sx + 1, sy + 1, sx + 17, sy + 17, WELL);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, titleLabelX, titleLabelY, LABEL, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, LABEL, false);
    }
}
