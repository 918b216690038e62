/*
 * Draws the silo's contents from a server-synced view held in menu.view. It filters and sorts a
 * local list only when the view's version, the search query or the sort mode changes, and it
 * checks this at the start of every render. Clicks on the item grid or the fluid rows change
 * nothing locally: each becomes a SiloAction packet sent to the server, carrying the action, the
 * mouse button and the clicked stack or fluid. Sync payloads reach the open menu through receive.
 * The grid drawing, hit testing, mouse wheel and scrollbar drag all share one scroll value,
 * counted in whole rows.
 */
package com.vallevan.colossalquarry.client;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.menu.SiloTerminalMenu;
import com.vallevan.colossalquarry.silo.SiloAction;
import com.vallevan.colossalquarry.silo.SiloContents;
import com.vallevan.colossalquarry.silo.SiloStorage;
import com.vallevan.colossalquarry.silo.SiloSync;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The silo's terminal — a searchable grid of the structure's items, with its tanks listed in a
 * fluid column along the right.
 */
public class SiloTerminalScreen extends AbstractContainerScreen<SiloTerminalMenu> {

    private static final ResourceLocation TEXTURE = ModContent.id("textures/gui/silo_terminal.png");
    /**
     * The texture's real pixel size, passed to the blits so texture coordinates are divided by 256
     * by 512 rather than a 256 square; the two 12x15 scrollbar thumb sprites sit at v=256, below
     * the panel.
     */
    private static final int TEX_W = 256;
    private static final int TEX_H = 512;

    private static final int LABEL = 0xD8DEE8;
    private static final int AMBER = 0xFFB840;
    private static final int AMBER_DIM = 0xC08A30;
    private static final int RED = 0xFF7060;

    // left column (items)
    static final int GRID_X = 8;
    /**
     * Grid offsets are measured from leftPos/topPos to the first slot, and each slot is 18 pixels,
     * so the grid covers 162 by 90 pixels.
     */
    static final int GRID_Y = 34;
    /**
     * COLS times ROWS gives 45 visible entries; scrolling moves by whole rows of COLS entries.
     */
    static final int COLS = 9;
    static final int ROWS = 5;
    /**
     * The scrollbar track is 12 wide and BAR_H tall, so the 15-pixel thumb travels BAR_H - 15 = 75
     * pixels.
     */
    static final int BAR_X = 174;
    static final int BAR_Y = 34;
    static final int BAR_H = 90;

    // right column (fluids)
    static final int FLUID_X = 192;
    /**
     * Up to four fluid rows of FLUID_ROW pixels each, so the fluid column covers 88 pixels below
     * FLUID_Y.
     */
    static final int FLUID_Y = 34;
    static final int FLUID_W = 48;
    static final int FLUID_ROW = 22;

    // capacity strip
    static final int CAP_Y = 128;

    /**
     * sortLabel builds a translation key from the lowercased constant name, so renaming a constant
     * changes which key is looked up.
     */
    enum Sort {
        COUNT, NAME, MOD;

        Sort next() {
            // Wraps around: MOD has ordinal 2, so (2 + 1) % 3 gives 0 and the cycle returns to
            // COUNT.
            return values()[(ordinal() + 1) % values().length];
        }
    }

    /** Static: the choice survives closing and reopening. */
    private static Sort sort = Sort.COUNT;

    /**
     * Pairs the stack used for drawing and tooltips with its stored count taken from the view.
     */
    private record Entry(ItemStack stack, long count) {}

    private EditBox search;
    private Button sortButton;

    private final List<Entry> shown = new ArrayList<>();
    /**
     * These three fields are the key that tells refresh when to rebuild; shownSort starts null, so
     * the first refresh always rebuilds.
     */
    private int shownVersion = -1;
    private String shownQuery = "";
    private Sort shownSort;
    /**
     * Index of the first visible row, kept within 0 to maxScroll().
     */
    private int scroll;
    /**
     * Set only by a left click on the scrollbar; mouseDragged follows the cursor until any mouse
     * button is released.
     */
    private boolean dragging;

    public SiloTerminalScreen(SiloTerminalMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 248;
        this.imageHeight = 252;
        this.inventoryLabelX = 7;
        this.inventoryLabelY = 159;
        this.titleLabelX = 8;
        this.titleLabelY = 6;
    }

    /** Applies a sync payload to the open terminal's view, if it belongs to that menu. */
    public static void receive(SiloSync sync) {
        Minecraft mc = Minecraft.getInstance();
        // The payload is dropped when no terminal is open or the container id differs, so a late
        // payload cannot reach a different menu.
        if (mc.player != null && mc.player.containerMenu instanceof SiloTerminalMenu menu
                && menu.containerId == sync.containerId()) {
            menu.view.apply(sync);
        }
    }

    @Override
    protected void init() {
        super.init();

        int x = leftPos;
        int y = topPos;

        // init runs again whenever the screen is resized and rebuilds the widgets, so the old
        // box's text is copied over to keep the search across the rebuild.
        String query = search != null ? search.getValue() : "";
        search = new EditBox(font, x + 9, y + 19, 108, 11, Component.translatable("gui.colossalquarry.silo.search"));
        search.setMaxLength(64);
        search.setBordered(false);
        search.setTextColor(AMBER);
        search.setValue(query);
        search.setHint(Component.translatable("gui.colossalquarry.silo.search.hint"));
        addRenderableWidget(search);

        // The click only advances the static sort and relabels the button; the next render
        // re-sorts because refresh sees that sort differs from shownSort.
        sortButton = Button.builder(sortLabel(), button -> {
            sort = sort.next();
            button.setMessage(sortLabel());
        }).bounds(x + 122, y + 17, 66, 14)
                .tooltip(Tooltip.create(Component.translatable("gui.colossalquarry.silo.sort.tip")))
                .build();
        addRenderableWidget(sortButton);
    }

    private Component sortLabel() {
        return Component.translatable("gui.colossalquarry.silo.sort." + sort.name().toLowerCase(Locale.ROOT));
    }

    private void refresh() {
        // The query is trimmed and lowercased once here, so matches can compare it directly
        // against lowercased names.
        String query = search.getValue().trim().toLowerCase(Locale.ROOT);
        SiloTerminalMenu.View view = menu.view;
        // Returns early when nothing has changed, so the list is rebuilt only after a sync, an
        // edit to the search or a change of sort.
        if (view.version == shownVersion && query.equals(shownQuery) && sort == shownSort) return;
        shownVersion = view.version;
        shownQuery = query;
        shownSort = sort;

        shown.clear();
        for (var e : view.items.entrySet()) {
            ItemStack stack = e.getKey().stack();
            if (matches(stack, query)) shown.add(new Entry(stack, e.getValue()));
        }
        // Case-insensitive display-name order, used for NAME sorting and as the tiebreaker for the
        // other two modes.
        Comparator<Entry> byName = Comparator.comparing(
                entry -> entry.stack.getHoverName().getString().toLowerCase(Locale.ROOT));
        switch (sort) {
            // Highest count first, with ties broken by name; for example 500 cobblestone comes
            // before 64 diamonds, and two items stored at 64 appear alphabetically.
            case COUNT -> shown.sort(Comparator.comparingLong((Entry entry) -> entry.count)
                    .reversed().thenComparing(byName));
            case NAME -> shown.sort(byName);
            case MOD -> shown.sort(Comparator.comparing(
                    (Entry entry) -> BuiltInRegistries.ITEM.getKey(entry.stack.getItem()).getNamespace())
                    .thenComparing(byName));
            default -> {
            }
        }
        // Clamped because the list may have shrunk: filtering 100 entries (12 rows, max 7) down to
        // 10 (2 rows, max 0) pulls a scroll of 5 back to 0.
        scroll = Mth.clamp(scroll, 0, maxScroll());
    }

    private static boolean matches(ItemStack stack, String query) {
        if (query.isEmpty()) return true;
        // An "@" query filters by mod: it matches when the item's registry namespace starts with
        // the text, or when that mod's display name contains it. A bare "@" leaves an empty
        // prefix, which every namespace starts with.
        if (query.startsWith("@")) {
            String mod = query.substring(1);
            String ns = BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace();
            if (ns.startsWith(mod)) return true;
            return ModList.get().getModContainerById(ns)
                    .map(container -> container.getModInfo().getDisplayName().toLowerCase(Locale.ROOT).contains(mod))
                    .orElse(false);
        }
        return stack.getHoverName().getString().toLowerCase(Locale.ROOT).contains(query);
    }

    private int rows() {
        // Ceiling division: 10 entries give (10 + 8) / 9 = 2 rows.
        return (shown.size() + COLS - 1) / COLS;
    }

    private int maxScroll() {
        // Zero whenever every row fits in the five visible rows.
        return Math.max(0, rows() - ROWS);
    }

    @Nullable
    private Entry entryAt(double mouseX, double mouseY) {
        // Math.floor rather than a cast, so a point 5 pixels left of the grid gives -5/18 → -1 and
        // is rejected, instead of truncating to column 0.
        int col = (int) Math.floor((mouseX - leftPos - GRID_X) / 18.0);
        int row = (int) Math.floor((mouseY - topPos - GRID_Y) / 18.0);
        if (col < 0 || col >= COLS || row < 0 || row >= ROWS) return null;
        // Same index formula as the grid drawing in renderBg; slots past the end of the list
        // return null.
        int i = (row + scroll) * COLS + col;
        return i < shown.size() ? shown.get(i) : null;
    }

    private boolean inGrid(double mouseX, double mouseY) {
        double x = mouseX - leftPos;
        double y = mouseY - topPos;
        // Checks the same 162x90 rectangle that entryAt accepts.
        return x >= GRID_X && x < GRID_X + COLS * 18 && y >= GRID_Y && y < GRID_Y + ROWS * 18;
    }

    /** The fluid row under the cursor, or {@code -1}. */
    private int fluidRowAt(double mouseX, double mouseY) {
        double x = mouseX - leftPos;
        double y = mouseY - topPos;
        // The four rows must match the Math.min(4, ...) in renderBg.
        if (x < FLUID_X || x >= FLUID_X + FLUID_W || y < FLUID_Y || y >= FLUID_Y + 4 * FLUID_ROW) return -1;
        // For example, 50 pixels below FLUID_Y gives row 50 / 22 = 2.
        return (int) ((y - FLUID_Y) / FLUID_ROW);
    }

    private void send(int action, int button, ItemStack item, FluidStack fluid) {
        PacketDistributor.sendToServer(new SiloAction(menu.containerId, action, button, item, fluid));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left and right buttons are handled here; any other button goes straight to the
        // superclass.
        if (button == 0 || button == 1) {
            ItemStack carried = menu.getCarried();

            // Any click on the grid is consumed, even on an empty slot. A carried stack takes
            // priority and is put in whatever slot was clicked; shift with an empty cursor sends
            // the take-to-inventory action instead.
            if (inGrid(mouseX, mouseY)) {
                Entry e = entryAt(mouseX, mouseY);
                if (!carried.isEmpty()) {
                    send(SiloTerminalMenu.A_PUT_CARRIED, button, ItemStack.EMPTY, FluidStack.EMPTY);
                } else if (e != null) {
                    send(hasShiftDown() ? SiloTerminalMenu.A_TAKE_TO_INVENTORY : SiloTerminalMenu.A_TAKE, button, e.stack, FluidStack.EMPTY);
                }
                return true;
            }
            int row = fluidRowAt(mouseX, mouseY);
            if (row >= 0) {
                if (!carried.isEmpty()) {
                    // A carried container that already holds any fluid is emptied; an empty one is
                    // filled with the clicked row's fluid, but only when that row exists.
                    boolean full = FluidUtil.getFluidContained(carried).isPresent();
                    List<SiloContents.FluidEntry> fluids = menu.view.fluids;
                    // A_EMPTY_CONTAINER is sent for any of the four rows, even one past the end of the tank
                    // list.
                    if (full) {
                        send(SiloTerminalMenu.A_EMPTY_CONTAINER, button, ItemStack.EMPTY, FluidStack.EMPTY);
                    } else if (row < fluids.size()) {
                        send(SiloTerminalMenu.A_FILL_CONTAINER, button, ItemStack.EMPTY, fluids.get(row).fluid());
                    }
                }
                // Clicks on the fluid column are consumed even with an empty cursor, so they never
                // reach the slots or widgets underneath.
                return true;
            }
            // The scrollbar.
            double bx = mouseX - leftPos - BAR_X;
            double by = mouseY - topPos - BAR_Y;
            // Only the left button starts a drag, and it jumps the thumb to the cursor at once.
            if (button == 0 && bx >= 0 && bx < 12 && by >= 0 && by < BAR_H) {
                dragging = true;
                scrollTo(mouseY);
                return true;
            }
        }
        // All other clicks, such as those on player-inventory slots and the buttons, go to the
        // default container handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (dragging) {
            scrollTo(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any button release ends a drag, whichever button started it.
        dragging = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private void scrollTo(double mouseY) {
        int max = maxScroll();
        if (max <= 0) return;
        // Keeps the thumb centred on the cursor: 7.5 is half of the 15-pixel thumb and 75 is its
        // travel. With max 4, a cursor 45 pixels below the bar top gives t = 0.5 and scroll 2.
        double t = (mouseY - topPos - BAR_Y - 7.5) / (BAR_H - 15);
        scroll = Mth.clamp((int) Math.round(t * max), 0, max);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel scrolls over the grid or anywhere in the scrollbar's 12-pixel column, at any
        // height; signum limits each event to one row, and scrolling up lowers the offset.
        if (inGrid(mouseX, mouseY) || (mouseX - leftPos >= BAR_X && mouseX - leftPos < BAR_X + 12)) {
            scroll = Mth.clamp(scroll - (int) Math.signum(scrollY), 0, maxScroll());
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Key code 256 is GLFW's Escape. Escape still reaches the superclass so the screen can
        // close, while every other key goes to the focused search box, so typing the inventory key
        // does not close the terminal.
        if (key != 256 && search.isFocused()) {
            search.keyPressed(key, scanCode, modifiers);
            return true;
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Refreshes before super.render, because renderBg runs inside it and draws from the shown
        // list.
        refresh();

        super.render(g, mouseX, mouseY, partialTick);

        // The item tooltip appears only with an empty cursor and is extended with the stored
        // count.
        Entry hovered = inGrid(mouseX, mouseY) && menu.getCarried().isEmpty()
                ? entryAt(mouseX, mouseY) : null;
        if (hovered != null) {
            List<Component> lines = new ArrayList<>(getTooltipFromItem(minecraft, hovered.stack));
            lines.add(Component.translatable("gui.colossalquarry.silo.stored", Fmt.n(hovered.count))
                    .withColor(AMBER));
            g.renderTooltip(font, lines, hovered.stack.getTooltipImage(), hovered.stack, mouseX, mouseY);
        } else {
            int row = fluidRowAt(mouseX, mouseY);
            List<SiloContents.FluidEntry> fluids = menu.view.fluids;
            if (row >= 0 && row < fluids.size()) {
                SiloContents.FluidEntry f = fluids.get(row);
                g.renderComponentTooltip(font, List.of(
                        f.fluid().getHoverName(),
                        Component.translatable("gui.colossalquarry.silo.fluid_amount", Fmt.n(f.amount()))
                                .withColor(AMBER)), mouseX, mouseY);
            } else {
                // Falls back to the standard slot tooltip when neither an item nor a fluid row is
                // hovered.
                renderTooltip(g, mouseX, mouseY);
            }
        }
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;

        g.blit(TEXTURE, x, y, 0, 0, imageWidth, imageHeight, TEX_W, TEX_H);

        // Scrollbar thumb.
        int max = maxScroll();
        // Thumb offset is proportional: scroll 3 of max 6 gives 75 * 0.5 = 37.5, rounded to 38.
        // When there is nothing to scroll, the thumb stays at the top and uses the sprite at u=12.
        int thumbY = max <= 0 ? 0 : (int) Math.round((BAR_H - 15) * ((double) scroll / max));
        g.blit(TEXTURE, x + BAR_X, y + BAR_Y + thumbY, max > 0 ? 0 : 12, 256, 12, 15, TEX_W, TEX_H);

        SiloTerminalMenu.View v = menu.view;

        // Capacity strip.
        if (v.itemCapacity > 0 && v.totalItems > 0) {
            // The 232-pixel strip fills in proportion to the stored total, at least 1 pixel and at
            // most 232; for example 2,500 of 10,000 gives 58. It turns red once the total reaches
            // capacity.
            int w = (int) Math.max(1, Math.min(232, Math.round(232.0 * v.totalItems / v.itemCapacity)));
            g.fill(x + 8, y + CAP_Y, x + 8 + w, y + CAP_Y + 4,
                    v.totalItems >= v.itemCapacity ? 0xFFE04030 : 0xFFFFB840);
        }

        // Items, each with a half-scale count.
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                int i = (row + scroll) * COLS + col;
                // When the list runs out, break stops the current row, and every later row stops
                // at its first column.
                if (i >= shown.size()) break;
                Entry e = shown.get(i);
                // The +1 insets the 16-pixel item inside its 18-pixel slot.
                int ix = x + GRID_X + col * 18 + 1;
                int iy = y + GRID_Y + row * 18 + 1;
                g.renderItem(e.stack, ix, iy);
                // The count is right-aligned to the slot's right edge, near the item's bottom.
                drawCount(g, shortCount(e.count), ix + 17, iy + 12);
            }
        }

        // Fluids.
        List<SiloContents.FluidEntry> fluids = v.fluids;
        // At most four tanks are drawn, matching the four rows that fluidRowAt accepts.
        for (int i = 0; i < Math.min(4, fluids.size()); i++) {
            SiloContents.FluidEntry f = fluids.get(i);
            int fx = x + FLUID_X + 2;
            int fy = y + FLUID_Y + i * FLUID_ROW + 3;
            drawFluid(g, f.fluid(), fx, fy);
            drawCount(g, shortCount(f.amount()) + " mB", x + FLUID_X + FLUID_W - 2, fy + 5);
        }

        // Slot hover.
        if (inGrid(mouseX, mouseY)) {
            // Plain integer division is safe here because inGrid guarantees non-negative offsets;
            // empty slots are highlighted too.
            int col = (mouseX - x - GRID_X) / 18;
            int row = (mouseY - y - GRID_Y) / 18;
            int hx = x + GRID_X + col * 18 + 1;
            int hy = y + GRID_Y + row * 18 + 1;
            g.fill(hx, hy, hx + 16, hy + 16, 0x60FFFFFF);
        }
    }

    /** Draws text at half scale, right-aligned to {@code rightX}, above the items. */
    private void drawCount(GuiGraphics g, String text, int rightX, int y) {
        g.pose().pushPose();
        // Raised to z 200 so the count draws over the items rendered at lower depth.
        g.pose().translate(0, 0, 200);
        float s = 0.5f;
        g.pose().scale(s, s, 1f);
        // Coordinates are divided by the scale, so the text lands at rightX and y on screen; the
        // width is subtracted in scaled units, so the text's right edge meets rightX.
        g.drawString(font, text, (int) (rightX / s) - font.width(text), (int) (y / s), 0xFFFFFF, true);
        g.pose().popPose();
    }

    /** Paints a fluid icon: the fluid's still sprite, tinted with its colour. */
    private static void drawFluid(GuiGraphics g, FluidStack fluid, int x, int y) {
        IClientFluidTypeExtensions ext = IClientFluidTypeExtensions.of(fluid.getFluid());
        ResourceLocation still = ext.getStillTexture(fluid);
        // A fluid without a still texture draws no icon, though its amount is still drawn.
        if (still == null) return;
        TextureAtlasSprite sprite = Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(still);
        int c = ext.getTintColor(fluid);
        // The tint's red, green and blue bytes become 0 to 1 multipliers; its alpha is ignored and
        // drawn as 1.
        g.blit(x, y, 0, 16, 16, sprite, (c >> 16 & 255) / 255f, (c >> 8 & 255) / 255f, (c & 255) / 255f, 1f);
    }

    /** "11k", "3.5M" — grid numbers are about magnitude, not precision. */
    static String shortCount(long n) {
        // Below 1,000 the count is exact. From 1,000 to 9,999 it keeps one decimal, so 3,500 gives
        // "3.5k". From 10,000 to 999,999 it keeps whole thousands, truncated, so 11,999 gives
        // "11k". Millions follow the same pattern, and billions keep one decimal with no larger
        // unit.
        if (n < 1000) return Long.toString(n);
        if (n < 10000) return trim(n / 1000.0) + "k";
        if (n < 1_000_000) return n / 1000 + "k";
        if (n < 10_000_000) return trim(n / 1_000_000.0) + "M";
        if (n < 1_000_000_000) return n / 1_000_000 + "M";
        return trim(n / 1_000_000_000.0) + "B";
    }

    private static String trim(double v) {
        // Flooring before formatting means the value never rounds up: 9,999 gives 9.999 → 9.9 →
        // "9.9k", not "10.0k". A trailing ".0" is then removed, so 1,000 gives "1k".
        String s = String.format(Locale.US, "%.1f", Math.floor(v * 10) / 10);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        SiloTerminalMenu.View v = menu.view;

        // The structure size is added to the title only when the silo is formed and the size text
        // is not empty.
        Component title = v.formed && !v.size.isEmpty()
                ? Component.translatable("gui.colossalquarry.silo.title", this.title, v.size)
                : this.title;
        g.drawString(font, title, titleLabelX, titleLabelY, LABEL, false);

        g.drawString(font, Component.translatable("gui.colossalquarry.silo.fluids"),
                FLUID_X, FLUID_Y - 12, LABEL, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, LABEL, false);

        // Capacity + status, two lines.
        g.pose().pushPose();
        // Label positions are relative to the panel's corner; at 0.75 scale the second line's y of
        // 12 lands 9 screen pixels below the first.
        g.pose().translate(8, CAP_Y + 8, 0);
        float s = 0.75f;
        g.pose().scale(s, s, 1f);
        Component cap = Component.translatable("gui.colossalquarry.silo.capacity",
                Fmt.n(v.totalItems), Fmt.n(v.itemCapacity), v.items.size(), SiloStorage.MAX_TYPES);
        g.drawString(font, cap, 0, 0, AMBER, false);

        Component second;
        int color = AMBER_DIM;
        if (!v.formed) {
            // An unformed silo shows in red, with the reported problem when there is one.
            second = v.problem != null
                    ? Component.translatable("gui.colossalquarry.silo.not_formed", v.problem)
                    : Component.translatable("gui.colossalquarry.silo.not_formed_plain");
            color = RED;
        } else {
            second = Component.translatable("gui.colossalquarry.silo.linked",
                    v.linkedRigs, Fmt.n(v.totalFluid), Fmt.n(v.fluidCapacity));
        }
        g.drawString(font, second, 0, 12, color, false);
        g.pose().popPose();
    }
}
