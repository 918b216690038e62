package com.vallevan.colossalquarry.client;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.menu.SiloPortMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * Settings screen of a silo item port: the nine ghost filter slots, the player inventory, and a
 * button that cycles the port's mode.
 */
public class SiloPortScreen extends AbstractContainerScreen<SiloPortMenu> {

    private static final ResourceLocation TEXTURE = ModContent.id("textures/gui/silo_port.png");

    private static final int LABEL = 0xD8DEE8;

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
        g.blit(TEXTURE, leftPos, topPos, 0, 0, imageWidth, imageHeight);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, titleLabelX, titleLabelY, LABEL, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, LABEL, false);
    }
}
