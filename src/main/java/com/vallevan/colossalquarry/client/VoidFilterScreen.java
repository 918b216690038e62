/*
 * Draws one filter menu in two variants chosen by menu.sieve(). The void filter variant has mode
 * and junk-list toggle buttons and labels that depend on the mode. The ore-sieve variant uses its
 * own texture, shows fixed labels and hides those buttons. The buttons change nothing locally:
 * press sends the button id to the server through the game mode's inventory-button click.
 * containerTick then re-reads the whitelist and junk-list state from the menu every tick to
 * relabel the buttons.
 */
package com.vallevan.colossalquarry.client;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.menu.VoidFilterMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class VoidFilterScreen extends AbstractContainerScreen<VoidFilterMenu> {

    private static final ResourceLocation TEXTURE = ModContent.id("textures/gui/void_filter.png");
    private static final ResourceLocation SIEVE_TEXTURE = ModContent.id("textures/gui/ore_sieve_filter.png");

    private static final int LABEL = 0xD8DEE8;
    private static final int WARNING = 0xFF5050;

    private Button mode;
    private Button junkList;

    public VoidFilterScreen(VoidFilterMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 218;
        // A taller panel than the standard chest layout, so the player inventory label sits at y
        // 125.
        this.inventoryLabelY = 125;
    }

    @Override
    protected void init() {
        super.init();

        int x = leftPos;
        int y = topPos;

        // The sieve variant shows neither the mode nor the junk-list button.
        mode = addRenderableWidget(Button.builder(Component.empty(), button -> press(VoidFilterMenu.BTN_MODE))
                .bounds(x + 7, y + 17, 80, 14)
                .tooltip(Tooltip.create(Component.translatable("gui.colossalquarry.void_filter.mode.tip")))
                .build());

        junkList = addRenderableWidget(Button.builder(Component.empty(), button -> press(VoidFilterMenu.BTN_JUNK_LIST))
                .bounds(x + 89, y + 17, 80, 14)
                .tooltip(Tooltip.create(Component.translatable("gui.colossalquarry.void_filter.junk_list.tip")))
                .build());

        // Both buttons are created in both variants, which keeps the unconditional setMessage
        // calls in containerTick valid; the sieve variant only hides them.
        mode.visible = !menu.sieve();
        junkList.visible = !menu.sieve();

        // The back button appears only when the menu was opened from a rig. It sits at the top
        // right, 7 pixels in from the edge and 36 pixels wide.
        if (menu.fromRig()) {
            addRenderableWidget(Button.builder(Component.translatable("gui.colossalquarry.back"),
                            button -> press(VoidFilterMenu.BTN_BACK))
                    .bounds(x + imageWidth - 7 - 36, y + 3, 36, 12).build());
        }

        // The buttons are built with empty text, so one tick here labels them before the first
        // frame.
        containerTick();
    }

    private void press(int id) {
        // Nothing is sent when the client or its game mode is absent.
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();

        boolean whitelist = menu.whitelist();
        mode.setMessage(Component.translatable("gui.colossalquarry.void_filter.mode",
                Component.translatable(whitelist
                        ? "gui.colossalquarry.void_filter.whitelist"
                        : "gui.colossalquarry.void_filter.blacklist")));
        junkList.setMessage(Component.translatable("gui.colossalquarry.void_filter.junk_list",
                Component.translatable(menu.junkList()
                        ? "gui.colossalquarry.on" : "gui.colossalquarry.off")));
        // The junk-list button is disabled while in whitelist mode.
        junkList.active = !whitelist;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // The tooltip is drawn after super.render so it appears on top of the widgets.
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // Uses the default 256 by 256 texture size for whichever panel texture is chosen.
        g.blit(menu.sieve() ? SIEVE_TEXTURE : TEXTURE, leftPos, topPos, 0, 0, imageWidth, imageHeight);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, titleLabelX, titleLabelY, LABEL, false);

        // The sieve variant draws its fixed labels and returns, skipping the mode-dependent text
        // and the warning.
        if (menu.sieve()) {
            g.drawString(font, Component.translatable("gui.colossalquarry.ore_sieve_filter.also_mine"),
                    7, 36, LABEL, false);
            g.drawString(font, Component.translatable("gui.colossalquarry.ore_sieve_filter.leave"),
                    7, 84, LABEL, false);
            g.drawString(font, Component.translatable("gui.colossalquarry.ore_sieve_filter.blocks"),
                    7, 68, 0x9AA4B4, false);
            g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, LABEL, false);
            return;
        }

        boolean whitelist = menu.whitelist();
        g.drawString(font, Component.translatable(whitelist
                ? "gui.colossalquarry.void_filter.keep_only"
                : "gui.colossalquarry.void_filter.also_void"), 7, 36, LABEL, false);
        g.drawString(font, Component.translatable("gui.colossalquarry.void_filter.never_void"),
                7, 84, LABEL, false);

        // A red warning line appears when the menu reports that the current settings delete
        // everything.
        if (menu.deletesEverything()) {
            g.drawString(font, Component.translatable("gui.colossalquarry.void_filter.deletes_everything"),
                    7, 114, WARNING, false);
        }

        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, LABEL, false);
    }
}
