/*
 * Client-side panel for the quarry controller menu. init builds the buttons, containerTick
 * refreshes their labels, tooltips and enabled or visible state from the menu's synced data each
 * tick, and renderBg and renderLabels draw the art, tanks, energy bar and readout from the same
 * data. No button changes anything locally: each one sends a numeric id through press to the
 * server, and the result only shows up when later synced values arrive. showTanks and showXp
 * decide, in the same way for the tick, both render passes and the hover tooltips, whether the
 * tank and XP parts appear.
 */
package com.vallevan.colossalquarry.client;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.menu.ControllerMenu;
import com.vallevan.colossalquarry.recipe.RecipeSet;
import com.vallevan.colossalquarry.rig.RedstoneMode;
import com.vallevan.colossalquarry.upgrade.SieveFilter;
import com.vallevan.colossalquarry.upgrade.VoidFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;

import org.jetbrains.annotations.Nullable;

/**
 * The controller panel: status readout, start/stop and redstone controls, dig-area steppers,
 * energy bar, Remove Frame, and the auto-process fluid/XP tanks.
 */
public class ControllerScreen extends AbstractContainerScreen<ControllerMenu> {

    private static final ResourceLocation TEXTURE = ModContent.id("textures/gui/controller.png");

    /**
     * Size of the whole texture sheet, passed to every blit so UVs map correctly; the sheet is
     * taller than the 266 px panel because the energy-bar strip and gear sprites sit below it.
     */
    private static final int TEX_W = 256;
    private static final int TEX_H = 512;

    private static final int LABEL = 0xD8DEE8;
    /**
     * Amber is used for the first readout line (status) and the dimmer shade for every line after
     * it.
     */
    private static final int AMBER = 0xFFB840;
    private static final int AMBER_DIM = 0xC08A30;

    /**
     * These widgets are created in init and updated in containerTick, so containerTick relies on
     * init having run first.
     */
    private Button startStop;
    private Button redstone;
    private Button removeFrame;
    /**
     * Filled in stepper order: width -, width +, length -, length +, stop -, stop +; containerTick
     * relies on indices 4 and 5 being the Stop Y pair.
     */
    private final List<Button> areaButtons = new ArrayList<>();
    /**
     * One gear per upgrade slot, added in slot order; each stays hidden until its slot holds a
     * void or sieve upgrade.
     */
    private final List<GearButton> filterButtons = new ArrayList<>();
    private Button tanksFull;
    private Button takeXp;

    // Tank display rects (top-left corners) — must match the background art.
    private static final int TANK_X = 8;
    private static final int TANK_Y = 118;
    /**
     * With a 10 px width and 12 px gap, the second tank starts at x 20, leaving 2 px between the
     * tanks.
     */
    private static final int TANK_W = 10;
    private static final int TANK_H = 50;
    private static final int TANK_GAP = 12;

    public ControllerScreen(ControllerMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 230;
        this.imageHeight = 266;
        this.inventoryLabelX = 34;
        this.inventoryLabelY = 174;
        this.titleLabelX = 8;
        this.titleLabelY = 6;
    }

    @Override
    protected void init() {
        // super.init() centres the panel and sets leftPos/topPos from imageWidth/imageHeight, so
        // it must run before any bounds below are computed.
        super.init();
        int x = leftPos, y = topPos;
        // Start/Stop, Redstone, Remove Frame across one row.
        startStop = addRenderableWidget(Button.builder(Component.empty(), b -> press(ControllerMenu.BTN_START_STOP))
                .bounds(x + 8, y + 78, 56, 14).build());
        redstone = addRenderableWidget(Button.builder(Component.empty(), b -> press(ControllerMenu.BTN_REDSTONE))
                .bounds(x + 68, y + 78, 84, 14).build());
        removeFrame = addRenderableWidget(Button.builder(Component.translatable("gui.colossalquarry.remove_frame"), b -> press(ControllerMenu.BTN_REMOVE_FRAME))
                .bounds(x + 156, y + 78, 66, 14).tooltip(Tooltip.create(Component.translatable("gui.colossalquarry.remove_frame.tip"))).build());

        // Width / Length / Stop Y steppers — -/+ around the value; Shift sends the alternate step ids.
        areaButtons.clear();
        stepper(x + 8, y + 96, ControllerMenu.BTN_W, "gui.colossalquarry.width.tip");
        stepper(x + 82, y + 96, ControllerMenu.BTN_L, "gui.colossalquarry.length.tip");
        stepper(x + 156, y + 96, ControllerMenu.BTN_Y, "gui.colossalquarry.stop_y.tip");

        // Placed just under the tank rects: x = 8 - 3 = 5, y = 118 + 50 + 4 = 172 relative to the
        // panel.
        tanksFull = addRenderableWidget(Button.builder(Component.empty(), b -> press(ControllerMenu.BTN_TANKS_FULL))
                .bounds(x + TANK_X - 3, y + TANK_Y + TANK_H + 4, 28, 12).build());
        takeXp = addRenderableWidget(Button.builder(Component.translatable("gui.colossalquarry.take_xp"), b -> press(ControllerMenu.BTN_TAKE_XP))
                .bounds(x + 198, y + 150, 28, 12).build());

        filterButtons.clear();
        for (int i = 0; i < menu.rig.upgrades().getSlots(); i++) {
            // Beside each upgrade slot in the right-hand column.
            int sx = ControllerMenu.UPGRADE_X + (i % 2) * 18, sy = ControllerMenu.UPGRADE_Y + (i / 2) * 18;
            // Even slots are in the left column and get the gear 9 px to their left; odd slots get
            // it 17 px to the right, i.e. just past the 16 px slot. For example, slot 3 sits at
            // row 1 of the right column.
            int gx = (i % 2 == 0) ? sx - 9 : sx + 17;
            filterButtons.add(addRenderableWidget(new GearButton(x + gx, y + sy + 4, i)));
        }
    }

    /**
     * Each stepper is 66 px wide: minus at 0..12, plus at 54..66, with the value box between them.
     * Ids run base for -, base+1 for +, base+2 for Shift -, base+3 for Shift +, so a Shift-click
     * on the width plus sends BTN_W + 3.
     */
    private void stepper(int x, int y, int base, String tip) {
        var tooltip = Tooltip.create(Component.translatable(tip));
        Button minus = Button.builder(Component.literal("-"), b -> press(base + (Screen.hasShiftDown() ? 2 : 0)))
                .bounds(x, y, 12, 14).tooltip(tooltip).build();
        Button plus = Button.builder(Component.literal("+"), b -> press(base + (Screen.hasShiftDown() ? 3 : 1)))
                .bounds(x + 54, y, 12, 14).tooltip(tooltip).build();
        areaButtons.add(addRenderableWidget(minus));
        areaButtons.add(addRenderableWidget(plus));
    }

    /**
     * Sends the id to the server, where the menu's button handler acts on it; if there is no game
     * mode the click is silently dropped.
     */
    private void press(int id) {
        if (minecraft == null || minecraft.gameMode == null) return;
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        boolean running = menu.data(ControllerMenu.D_RUNNING) == 1;

        QuarryControllerBlockEntity.Status status = menu.status();
        boolean formed = status != QuarryControllerBlockEntity.Status.NOT_FORMED;

        startStop.setMessage(Component.translatable(running ? "gui.colossalquarry.stop" : "gui.colossalquarry.start"));
        // Only usable once formed. While running it is always enabled so the rig can be stopped;
        // while stopped it is disabled in the FINISHED state.
        startStop.active = formed && (running || status != QuarryControllerBlockEntity.Status.FINISHED);

        RedstoneMode[] modes = RedstoneMode.values();
        // Clamps the synced value into the enum range so a bad index cannot throw: -1 becomes the
        // first mode, anything past the end becomes the last.
        RedstoneMode mode = modes[Math.max(0, Math.min(modes.length - 1, menu.data(ControllerMenu.D_REDSTONE)))];
        redstone.setMessage(Component.translatable("gui.colossalquarry.redstone." + mode.id));

        // Width/length edits and Remove Frame only while stopped; the Stop Y steppers stay usable while running.
        removeFrame.active = formed && !running && menu.data(ControllerMenu.D_FRAME_BUILT) == 1;
        for (int i = 0; i < areaButtons.size(); i++) {
            // Indices 0 to 3 are width and length and lock while running; 4 and 5 are Stop Y.
            areaButtons.get(i).active = formed && (i >= 4 || !running);
        }

        boolean tanks = showTanks();
        // A flag of 1 selects the pause wording; any other value selects the delete wording.
        boolean pause = menu.data(ControllerMenu.D_TANKS_FULL) == 1;
        tanksFull.visible = tanks;
        tanksFull.setMessage(Component.translatable(pause
                ? "gui.colossalquarry.tanks_full.pause.short"
                : "gui.colossalquarry.tanks_full.delete.short"));
        tanksFull.setTooltip(Tooltip.create(Component.translatable(
                pause ? "gui.colossalquarry.tanks_full.pause" : "gui.colossalquarry.tanks_full.delete")));

        int xp = menu.pair(ControllerMenu.D_XP_LO);
        takeXp.visible = showXp();
        // Stays visible whenever showXp holds but can only be clicked while the stored amount is
        // positive.
        takeXp.active = xp > 0;
        takeXp.setTooltip(Tooltip.create(Component.translatable("gui.colossalquarry.take_xp.tip", Fmt.n(xp))));

        for (GearButton gear : filterButtons) {
            ItemStack up = menu.getSlot(gear.slot).getItem();
            boolean sieve = SieveFilter.isSieveUpgrade(up);
            gear.visible = VoidFilter.isVoidUpgrade(up) || sieve;
            // The tooltip is rebuilt only when the upgrade kind changes. sieve starts false,
            // matching the void tooltip set in the constructor, so a void upgrade never triggers a
            // rebuild.
            if (gear.visible && gear.sieve != sieve) {
                gear.sieve = sieve;
                gear.setTooltip(Tooltip.create(Component.translatable(
                        sieve ? "gui.colossalquarry.ore_sieve_filter.open" : "gui.colossalquarry.void_filter.open")));
            }
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background, widgets, slots and labels; the extra tooltips are
        // drawn afterwards so they stay on top.
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
        // Hover box relative to the panel, matching the 12 x 52 energy bar drawn in renderBg.
        if (isHovering(9, 19, 12, 52, mouseX, mouseY)) {
            g.renderTooltip(font, Component.translatable("gui.colossalquarry.energy",
                    Fmt.n(menu.energy()), Fmt.n(menu.capacity())), mouseX, mouseY);
        }
        if (showTanks()) {
            for (int i = 0; i < 2; i++) {
                if (isHovering(TANK_X + i * TANK_GAP, TANK_Y, TANK_W, TANK_H, mouseX, mouseY)) {
                    Fluid f = tankFluid(i);
                    int amount = menu.pair(i == 0 ? ControllerMenu.D_TANK0_LO : ControllerMenu.D_TANK1_LO);
                    // Both tanks share a single capacity value.
                    int cap = menu.pair(ControllerMenu.D_TANK_CAP_LO);
                    Component name = f == null ? Component.translatable("gui.colossalquarry.tank.empty")
                            : f.getFluidType().getDescription();
                    g.renderTooltip(font, Component.translatable("gui.colossalquarry.tank", name, Fmt.n(amount), Fmt.n(cap)), mouseX, mouseY);
                }
            }
        }
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        g.blit(TEXTURE, x, y, 0, 0, imageWidth, imageHeight, TEX_W, TEX_H);

        if (showTanks()) {
            // The floor of 1 avoids dividing by zero while the capacity is still 0.
            int tankCap = Math.max(1, menu.pair(ControllerMenu.D_TANK_CAP_LO));
            for (int i = 0; i < 2; i++) {
                int tx = x + TANK_X + i * TANK_GAP, ty = y + TANK_Y;
                g.fill(tx - 1, ty - 1, tx + TANK_W + 1, ty + TANK_H + 1, 0xFF22262E);
                g.fill(tx, ty, tx + TANK_W, ty + TANK_H, 0xFF0C0E12);
                Fluid f = tankFluid(i);
                int amount = menu.pair(i == 0 ? ControllerMenu.D_TANK0_LO : ControllerMenu.D_TANK1_LO);
                // Rounded up so any nonzero amount shows: 100 of 8000 gives 50 * 0.0125 = 0.625,
                // which becomes 1 px. A missing fluid draws nothing whatever the amount, and
                // overfill is capped at full height.
                int fh = f == null ? 0 : (int) Math.ceil(TANK_H * Math.min(1D, amount / (double) tankCap));
                if (fh > 0) {
                    // The fill is anchored to the tank bottom and grows upward.
                    drawFluid(g, f, tx, ty + TANK_H - fh, TANK_W, fh);
                }
                // Subtle scale ticks on the right edge
                for (int m = 1; m < 4; m++) {
                    // Ticks land at integer offsets 12, 25 and 37 of the 50 px height, each 3 px
                    // wide on the right edge.
                    g.fill(tx + TANK_W - 3, ty + TANK_H * m / 4, tx + TANK_W, ty + TANK_H * m / 4 + 1, 0xFF7A8698);
                }
            }
        }

        // Energy fill (52 px tall), blitted from the bar in the texture.
        int cap = Math.max(1, menu.capacity());
        // Half capacity gives h = 26, drawn from y + 45, with source v = 324 - 26 = 298. The
        // bottom h rows of the strip ending at v 324 are copied, so the bar fills from the bottom.
        int h = (int) Math.round(52 * Math.min(1D, menu.energy() / (double) cap));
        if (h > 0) {
            g.blit(TEXTURE, x + 9, y + 19 + 52 - h, 0, 324 - h, 12, h, TEX_W, TEX_H);
        }

        // Centre the numeric area value inside each stepper's middle box.
        centered(g, String.valueOf(menu.data(ControllerMenu.D_AREA_W)), x + 8 + 12, 42, y + 99, LABEL);
        // The multiplication sign sits between the width and length boxes.
        g.drawString(font, "\u00d7", x + 75, y + 99, LABEL, false);
        centered(g, String.valueOf(menu.data(ControllerMenu.D_AREA_L)), x + 82 + 12, 42, y + 99, LABEL);
        int stopY = menu.data(ControllerMenu.D_STOP_Y);
        // Short.MIN_VALUE means "dig to the bottom".
        String stop = stopY == Short.MIN_VALUE ? Component.translatable("gui.colossalquarry.bottom").getString() : "Y " + stopY;
        centered(g, stop, x + 156 + 12, 42, y + 99, LABEL);
    }

    private void centered(GuiGraphics g, String text, int x, int width, int y, int color) {
        // Integer division rounds the offset down; text wider than the box gets a negative offset
        // and spills left.
        g.drawString(font, text, x + (width - font.width(text)) / 2, y, color, false);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Coordinates are relative to the panel, and the labels are drawn in the LABEL colour
        // instead of the default.
        g.drawString(font, title, titleLabelX, titleLabelY, LABEL, false);
        g.drawString(font, Component.translatable("gui.colossalquarry.buffer"), 34, 114, LABEL, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, LABEL, false);
        g.drawString(font, Component.translatable("gui.colossalquarry.upgrades"), 183, 7, LABEL, false);
        if (showTanks()) {
            g.drawString(font, Component.translatable("gui.colossalquarry.tanks"), 5, 108, LABEL, false);
        }
        if (showXp()) {
            g.drawString(font, Component.translatable("gui.colossalquarry.xp_label"), 199, 125, LABEL, false);
            // The XP figure is drawn at 0.75 scale around its own origin; push/pop restores the
            // pose so later text is unaffected.
            g.pose().pushPose();
            g.pose().translate(199, 137, 0);
            g.pose().scale(0.75F, 0.75F, 1F);
            g.drawString(font, Fmt.n(menu.pair(ControllerMenu.D_XP_LO)), 0, 0, AMBER, false);
            g.pose().popPose();
        }

        // Status, speed and mined plus max area and recipes always make five lines, and silo,
        // drills and protected are optional. With silos and drills present there are seven, so the
        // trim below drops the recipes line.
        List<Component> lines = new ArrayList<>();
        QuarryControllerBlockEntity.Status status = menu.status();
        lines.add(statusLine(status));

        // Speed is synced in hundredths: 150 shows as 1.5.
        double speed = menu.data(ControllerMenu.D_SPEED) / 100.0;
        lines.add(Component.translatable("gui.colossalquarry.speed", Fmt.dec(speed), Fmt.n(menu.data(ControllerMenu.D_FE_PER_TICK))));

        lines.add(Component.translatable("gui.colossalquarry.mined", Fmt.n(menu.mined())));
        int silos = menu.data(ControllerMenu.D_SILOS);
        if (silos > 0) {
            // Terse figures, in thousands.
            String have = kilo(menu.data(ControllerMenu.D_SILO_K)), room = kilo(menu.data(ControllerMenu.D_SILO_CAP_K));
            // A single silo uses the two-argument key; more than one uses the plural key, which
            // also takes the count.
            lines.add(silos == 1
                    ? Component.translatable("gui.colossalquarry.silo", have, room)
                    : Component.translatable("gui.colossalquarry.silos", silos, have, room));
        }
        int drills = menu.data(ControllerMenu.D_DRILLS);
        // Shown only with more than one drill.
        if (drills > 1) lines.add(Component.translatable("gui.colossalquarry.drills", drills));
        int protectedSkipped = menu.data(ControllerMenu.D_PROTECTED);
        if (protectedSkipped > 0) {
            lines.add(Component.translatable("gui.colossalquarry.protected", Fmt.n(protectedSkipped)));
        }
        int max = menu.data(ControllerMenu.D_MAX_AREA);
        // The same maximum fills both placeholders.
        lines.add(Component.translatable("gui.colossalquarry.max_area", max, max));
        lines.add(Component.translatable("gui.colossalquarry.recipes",
                RecipeSet.active().displayName));

        while (lines.size() > 6) lines.remove(lines.size() - 1); // the readout holds at most six lines

        g.pose().pushPose();
        g.pose().translate(30, 22, 0);
        float scale = 0.75F;
        // Lines step 11 units before scaling, about 8.25 screen px apart, starting at panel offset
        // (30, 22).
        g.pose().scale(scale, scale, 1F);
        int readoutY = 0;
        for (int i = 0; i < lines.size(); i++) {
            g.drawString(font, lines.get(i), 0, readoutY, i == 0 ? AMBER : AMBER_DIM, false);
            readoutY += 11;
        }
        g.pose().popPose();

    }

    /** A small filter button beside each void or sieve upgrade in the right column. */
    private final class GearButton extends AbstractButton {
        /**
         * Upgrade slot index; the press id is BTN_FILTER + slot, so slot 2 sends BTN_FILTER + 2.
         */
        final int slot;
        /**
         * Records which kind's tooltip is currently set, so containerTick can tell when it must be
         * rebuilt.
         */
        boolean sieve;

        GearButton(int x, int y, int slot) {
            super(x, y, 8, 8, Component.translatable("gui.colossalquarry.void_filter"));
            this.slot = slot;
            setTooltip(Tooltip.create(Component.translatable("gui.colossalquarry.void_filter.open")));
            // Hidden until containerTick finds a filterable upgrade in its slot.
            this.visible = false;
        }

        @Override
        public void onPress() {
            ControllerScreen.this.press(ControllerMenu.BTN_FILTER + slot);
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Two sprites: hovered/focused and idle.
            g.blit(TEXTURE, getX(), getY(), isHoveredOrFocused() ? 41F : 32F, 272, 8, 8, TEX_W, TEX_H);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            // Narration reads the message set in the constructor.
            defaultButtonNarrationText(output);
        }
    }

    /**
     * 0 or less gives "<1k", 750 gives "750k", and 1500 gives "1.50M"; Locale.US keeps a dot as
     * the decimal separator whatever the client locale.
     */
    private static String kilo(int thousands) {
        if (thousands >= 1000) return String.format(Locale.US, "%.2fM", thousands / 1000D);
        return thousands <= 0 ? "<1k" : thousands + "k";
    }

    /** Tanks show once the tank flag is set or either tank holds fluid. */
    private boolean showTanks() {
        // A tank that still holds fluid stays visible even after the flag clears.
        return (menu.data(ControllerMenu.D_FLAGS) & ControllerMenu.FLAG_PUMP) != 0
                || menu.pair(ControllerMenu.D_TANK0_LO) > 0
                || menu.pair(ControllerMenu.D_TANK1_LO) > 0;
    }

    private boolean showXp() {
        // Follows the same rule as the tanks: shown while the flag is set or XP is stored.
        return (menu.data(ControllerMenu.D_FLAGS) & ControllerMenu.FLAG_XP) != 0
                || menu.pair(ControllerMenu.D_XP_LO) > 0;
    }

    @Nullable
    private Fluid tankFluid(int i) {
        int id = menu.data(i == 0 ? ControllerMenu.D_TANK0_FLUID : ControllerMenu.D_TANK1_FLUID);
        // A negative id means the tank is empty.
        if (id < 0) return null;
        Fluid f = BuiltInRegistries.FLUID.byId(id);
        // EMPTY is treated like an unknown id, so renderBg draws no fill and the tooltip shows the
        // empty-tank name.
        return f == null || f == Fluids.EMPTY ? null : f;
    }

    /** Blit a fluid's tiled still sprite, tinted, into (x,y,w,h) — clipped to the rect. */
    private static void drawFluid(GuiGraphics g, Fluid fluid, int x, int y, int w, int h) {
        IClientFluidTypeExtensions ext = IClientFluidTypeExtensions.of(fluid);
        TextureAtlasSprite sprite = Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(ext.getStillTexture());
        int tint = ext.getTintColor();
        // Only the RGB bytes of the tint are used; the fill is always drawn at alpha 1.
        float r = ((tint >> 16) & 0xFF) / 255F, gr = ((tint >> 8) & 0xFF) / 255F, b = (tint & 0xFF) / 255F;
        // The scissor clips the 16 px tiles to the rect, both the partial top tile and the width
        // beyond w.
        g.enableScissor(x, y, x + w, y + h);
        // Tiles stack upward from the bottom edge. For h = 50 they land at y + 34, y + 18, y + 2
        // and y - 14, and the last one is cut by the scissor.
        for (int dy = 0; dy < h; dy += 16) {
            g.blit(x, y + h - dy - 16, 0, 16, 16, sprite, r, gr, b, 1F);
        }
        g.disableScissor();
    }

    /**
     * Percent is synced in tenths, so 425 shows as 42.5. Digging and filling back show Y and
     * percent, leftover digging shows a count, and every other status uses its own key.
     */
    private Component statusLine(QuarryControllerBlockEntity.Status status) {
        if (status == QuarryControllerBlockEntity.Status.DIGGING) {
            double pct = menu.data(ControllerMenu.D_PERCENT) / 10.0;
            return Component.translatable("status.colossalquarry.digging_at", menu.data(ControllerMenu.D_Y), Fmt.dec(pct));
        }
        if (status == QuarryControllerBlockEntity.Status.FILLING_BACK) {
            double pct = menu.data(ControllerMenu.D_PERCENT) / 10.0;
            return Component.translatable("status.colossalquarry.filling_back_at", menu.data(ControllerMenu.D_Y), Fmt.dec(pct));
        }
        if (status == QuarryControllerBlockEntity.Status.DIGGING_LEFTOVERS) {
            return Component.translatable("status.colossalquarry.digging_leftovers_n", Fmt.n(menu.data(ControllerMenu.D_LEFTOVERS)));
        }
        return Component.translatable(status.key());
    }

}
