/*
 * Serves a silo terminal's screen, whose silo contents are virtual and have no slots; only the 36
 * player-inventory slots exist. The server instance holds the live terminal. On each
 * broadcastChanges it compares the storage version, formed state, linked-rig count and item
 * capacity with what it last sent, and at most once every SYNC_TICKS game ticks it sends a
 * SiloSync from buildSync. That packet carries only item counts that differ from the sent map,
 * plus zero-count entries for removed items. The client instance has no terminal and folds each
 * packet into its View. GUI requests come in through handle, which moves items and fluids between
 * storage, the carried stack and the player slots.
 */
package com.vallevan.colossalquarry.menu;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.SiloTerminalBlockEntity;
import com.vallevan.colossalquarry.silo.SiloAction;
import com.vallevan.colossalquarry.silo.SiloContents;
import com.vallevan.colossalquarry.silo.SiloShape;
import com.vallevan.colossalquarry.silo.SiloStorage;
import com.vallevan.colossalquarry.silo.SiloSync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The terminal's menu. Silo items are virtual and have no slots; only the
 * player inventory does. Storage changes are diffed and synced over the packet
 * channel; the operations the GUI requests are handled here, on the server, in
 * {@link #handle}.
 */
public class SiloTerminalMenu extends AbstractContainerMenu {
    /** Only the player inventory is drawn in the terminal screen. */
    public static final int INV_X = 8, INV_Y = 170, HOTBAR_Y = 228;
    /**
     * 27 main-inventory slots plus 9 hotbar slots, which fill menu indices 0–35, the range
     * moveItemStackTo searches.
     */
    private static final int PLAYER_SLOTS = 36;

    /* Server-handled GUI operations, sent as the action id. */
    public static final int A_TAKE = 0;             // + item (button 1 = half stack)
    public static final int A_TAKE_TO_INVENTORY = 1;// + item
    public static final int A_PUT_CARRIED = 2;      // + button (0 = all, 1 = one)
    public static final int A_FILL_CONTAINER = 3;   // + fluid hint (FluidStack)
    public static final int A_EMPTY_CONTAINER = 4;

    /**
     * Minimum game-tick gap between two sync packets.
     */
    private static final int SYNC_TICKS = 10;

    private final BlockPos pos;
    private final Player player;
    private final ContainerLevelAccess access;
    @Nullable
    private final SiloTerminalBlockEntity terminal;

    /** What the client currently shows (item counts by template). */
    private final Map<SiloStorage.Key, Long> sent = new HashMap<>();
    /**
     * Integer.MIN_VALUE means nothing has been sent yet, which makes the first sync a full one.
     */
    private int sentVersion = Integer.MIN_VALUE;
    /**
     * Half of Long.MIN_VALUE, so that time - lastSent on the first check is a large positive
     * number rather than an overflow.
     */
    private long lastSent = Long.MIN_VALUE / 2;
    private boolean sentFormed;
    private int sentRigs = -1;
    private long sentCapacity = -1;
    @Nullable
    private Component problem;
    private long problemTime = Long.MIN_VALUE / 2;

    /** Client-side mirror: the current terminal view, updated by sync packets. */
    public final View view = new View();

    /** Client side: rebuilt from the extra data the block bound on open. */
    public SiloTerminalMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, buf.readBlockPos(), null);
    }

    /** Server side: bound to the live terminal. */
    public SiloTerminalMenu(int id, Inventory inv, SiloTerminalBlockEntity terminal) {
        this(id, inv, terminal.getBlockPos(), terminal);
    }

    private SiloTerminalMenu(int id, Inventory inv, BlockPos pos, @Nullable SiloTerminalBlockEntity terminal) {
        super(ModContent.SILO_TERMINAL_MENU.get(), id);
        this.pos = pos;
        this.terminal = terminal;
        this.player = inv.player;
        this.access = ContainerLevelAccess.create(inv.player.level(), pos);
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                addSlot(new Slot(inv, c + r * 9 + 9, INV_X + c * 18, INV_Y + r * 18));
        for (int c = 0; c < 9; c++)
            addSlot(new Slot(inv, c, INV_X + c * 18, HOTBAR_Y));
    }

    public BlockPos pos() { return pos; }

    @Nullable
    public SiloTerminalBlockEntity terminal() { return terminal; }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (terminal == null || terminal.getLevel() == null)
            return; // client-side copy: views arrive by packet
        long time = terminal.getLevel().getGameTime();
        SiloStorage storage = terminal.storage();
        // Only these four values are compared, so item and fluid contents reach the client only
        // when one of them differs from what was last sent.
        boolean shapeChanged = storage.version() != sentVersion
                || terminal.isFormed() != sentFormed
                || terminal.linkedRigs() != sentRigs
                || storage.itemCapacity() != sentCapacity;
        // Throttles sends: after a send at tick 95, a change seen at tick 100 waits until tick
        // 105; it is still detected then, because the sent values only change inside buildSync.
        if (shapeChanged && time - lastSent >= SYNC_TICKS) {
            lastSent = time;
            sendSync(sentVersion == Integer.MIN_VALUE);
        }
    }

    /** The view the client needs now, diffed against the last sent state. */
    public SiloSync buildSync(boolean full) {
        // Needs the server-side terminal; the client instance has none.
        SiloStorage storage = terminal.storage();
        List<SiloContents.ItemEntry> items = new ArrayList<>();
        Map<SiloStorage.Key, Long> now = new LinkedHashMap<>();
        for (SiloStorage.Type type : storage.items())
            now.put(new SiloStorage.Key(type.template), type.count());
        // Clearing the map first makes every current item count as new, so the client gets the
        // whole list.
        if (full)
            sent.clear();
        // Diff example: sent {A:5, B:3} and now {A:5, C:2} produce C:2 and B:0, and A is left out
        // as unchanged.
        for (Map.Entry<SiloStorage.Key, Long> entry : now.entrySet()) {
            Long old = sent.get(entry.getKey());
            if (old == null || old.longValue() != entry.getValue().longValue())
                items.add(new SiloContents.ItemEntry(entry.getKey().stack(), entry.getValue()));
        }
        for (SiloStorage.Key key : sent.keySet())
            if (!now.containsKey(key))
                items.add(new SiloContents.ItemEntry(key.stack(), 0));
        // Replaces the record of what the client shows, so the next diff starts from this packet.
        sent.clear();
        sent.putAll(now);
        sentVersion = storage.version();
        sentFormed = terminal.isFormed();
        sentRigs = terminal.linkedRigs();
        sentCapacity = storage.itemCapacity();

        // Fluids are not diffed; the whole list goes in every packet.
        List<SiloContents.FluidEntry> fluids = new ArrayList<>();
        for (SiloStorage.FluidType type : storage.fluids())
            fluids.add(new SiloContents.FluidEntry(type.template, type.amount()));

        long time = terminal.getLevel().getGameTime();
        if (terminal.isFormed()) {
            problem = null;
        } else if (problem == null || time - problemTime >= 20) {
            SiloShape.Result explained = terminal.explain();
            problem = explained.error();
            problemTime = time;
        }
        // The size text is empty unless the silo is formed and has a layout.
        String size = terminal.layout() != null && terminal.isFormed()
                ? terminal.layout().sizeText() : "";
        return new SiloSync(containerId, full, items, fluids,
                storage.itemCapacity(), storage.fluidCapacity(),
                terminal.isFormed(), size, terminal.linkedRigs(), Optional.ofNullable(problem));
    }

    private void sendSync(boolean full) {
        // Sends nothing unless the player is a server player with a live connection.
        if (!(player instanceof ServerPlayer sp) || sp.connection == null)
            return;
        PacketDistributor.sendToPlayer(sp, buildSync(full));
    }

    /** Handles one GUI request from the terminal screen (server side). */
    public void handle(ServerPlayer sp, SiloAction action) {
        SiloTerminalBlockEntity term = terminal;
        // Ignores requests for a missing or removed terminal, from spectators, or from a player
        // who no longer passes stillValid.
        if (term == null || term.isRemoved() || sp.isSpectator() || !stillValid(sp))
            return;
        SiloStorage storage = term.storage();
        ItemStack carried = getCarried();
        switch (action.action()) {
            case A_TAKE -> {
                if (action.item().isEmpty())
                    return;
                ItemStack shape = action.item();
                int max = shape.getMaxStackSize();
                int want;
                if (carried.isEmpty()) {
                    // With an empty hand, button 1 takes min(max, stored+1)/2 and at least 1: 7
                    // stored with a max of 64 gives 8/2 = 4, and 200 stored gives 64/2 = 32; any
                    // other button asks for a full stack.
                    want = action.button() == 1
                            ? Math.max(1, (int) Math.min(max, storage.count(shape) + 1) / 2) : max;
                } else if (ItemStack.isSameItemSameComponents(carried, shape)) {
                    // Holding the same item, button 1 adds one if below the stack limit, otherwise
                    // tops up to full: carrying 60 of 64 asks for 4.
                    want = action.button() == 1 ? (carried.getCount() < max ? 1 : 0) : max - carried.getCount();
                } else {
                    return;
                }
                if (want <= 0)
                    return;
                // Extract can return less than want; only what was actually taken is added to the
                // carried count, which counts as 0 when the hand is empty.
                long got = storage.extract(shape, want, false);
                if (got > 0)
                    setCarried(shape.copyWithCount(carried.getCount() + (int) got));
            }
            case A_TAKE_TO_INVENTORY -> {
                if (action.item().isEmpty())
                    return;
                ItemStack shape = action.item();
                // Takes at most one full stack per request.
                long got = storage.extract(shape, shape.getMaxStackSize(), false);
                if (got <= 0)
                    return;
                ItemStack give = shape.copyWithCount((int) got);
                // With reverse order the search runs from index 35 down, so the hotbar slots (menu
                // indices 27–35) are tried before the main inventory.
                moveItemStackTo(give, 0, PLAYER_SLOTS, true);
                if (!give.isEmpty())
                    storage.giveBack(give); // inventory full: keep the items in the silo.
            }
            case A_PUT_CARRIED -> {
                if (carried.isEmpty())
                    return;
                // Button 1 puts in one item, and any other button puts in the whole carried stack.
                int want = action.button() == 1 ? 1 : carried.getCount();
                long put = storage.insert(carried, want, false);
                if (put > 0) {
                    // The carried stack shrinks only by what the storage accepted.
                    carried.shrink((int) put);
                    setCarried(carried.isEmpty() ? ItemStack.EMPTY : carried);
                }
            }
            case A_FILL_CONTAINER -> fillContainer(sp, storage, action.fluid());
            case A_EMPTY_CONTAINER -> emptyContainer(sp, storage);
        }
    }

    private void fillContainer(ServerPlayer sp, SiloStorage storage, FluidStack hint) {
        ItemStack carried = getCarried();
        if (carried.isEmpty() || hint.isEmpty())
            return;
        // Works on a one-item copy, so carrying a stack of containers fills just one.
        ItemStack one = carried.copyWithCount(1);
        Optional<IFluidHandlerItem> handler = FluidUtil.getFluidHandler(one);
        if (handler.isEmpty())
            return;
        IFluidHandlerItem handle = handler.get();
        // Simulate to learn how much the container accepts, then drain that much;
        // whatever the container refuses goes back to the silo.
        FluidStack peek = storage.drain(hint, Integer.MAX_VALUE, true);
        int canTake = handle.fill(peek, IFluidHandler.FluidAction.SIMULATE);
        if (canTake <= 0)
            return;
        // Drains exactly the simulated amount, so drawn is limited both by what the silo holds and
        // by what the container accepts.
        FluidStack drawn = storage.drain(hint, canTake, false);
        int filled = handle.fill(drawn, IFluidHandler.FluidAction.EXECUTE);
        if (filled < drawn.getAmount())
            storage.giveBackFluid(drawn.copyWithAmount(drawn.getAmount() - filled));
        giveResult(sp, carried, handle.getContainer());
    }

    private void emptyContainer(ServerPlayer sp, SiloStorage storage) {
        ItemStack carried = getCarried();
        if (carried.isEmpty())
            return;
        ItemStack one = carried.copyWithCount(1);
        Optional<IFluidHandlerItem> handler = FluidUtil.getFluidHandler(one);
        if (handler.isEmpty())
            return;
        IFluidHandlerItem handle = handler.get();
        // Simulates draining everything to learn which fluid the container holds and how much.
        FluidStack container = handle.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE);
        if (container.isEmpty())
            return;
        // A simulated fill reports how much of that fluid the storage has room for; if it is zero,
        // nothing changes.
        int canStore = storage.fill(container, true);
        if (canStore <= 0)
            return;
        // Drains up to the amount the storage accepts, and whatever the container actually gave up
        // is what gets stored.
        FluidStack drained = handle.drain(container.copyWithAmount(canStore), IFluidHandler.FluidAction.EXECUTE);
        if (drained.isEmpty())
            return;
        storage.fill(drained, false);
        giveResult(sp, carried, handle.getContainer());
    }

    /** Takes one item from the carried stack and delivers the container result. */
    private void giveResult(ServerPlayer sp, ItemStack carried, ItemStack result) {
        // One carried container is used up; if it was the last, the result goes into the hand,
        // otherwise the rest stays carried and the result goes to the inventory, or is dropped at
        // the player if the inventory has no room.
        carried.shrink(1);
        if (carried.isEmpty()) {
            setCarried(result);
        } else {
            setCarried(carried);
            moveItemStackTo(result, 0, PLAYER_SLOTS, true);
            if (!result.isEmpty())
                sp.drop(result, false);
        }
    }

    /** Shift-clicking inventory items absorbs them into the silo. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        SiloTerminalBlockEntity term = terminal;
        // The client instance has no terminal, so shift-clicks do nothing there.
        if (term == null || index < 0 || index >= slots.size())
            return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem())
            return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        // Inserts as much of the slot's stack as storage accepts and shrinks the slot by that;
        // returning EMPTY ends the quick-move, so it runs once per click.
        long put = term.storage().insert(stack, stack.getCount(), false);
        if (put > 0) {
            stack.shrink((int) put);
            slot.setChanged();
        }
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // A removed terminal closes the menu in addition to the usual block and distance check.
        return (terminal == null || !terminal.isRemoved())
                && stillValid(access, player, ModContent.SILO_TERMINAL.get());
    }

    /** The client-side mirror of the silo contents. */
    public static final class View {
        /**
         * Item counts keyed by template, in the order the packets delivered them.
         */
        public final Map<SiloStorage.Key, Long> items = new LinkedHashMap<>();
        public List<SiloContents.FluidEntry> fluids = List.of();
        public long totalItems;
        public long itemCapacity;
        public long totalFluid;
        public long fluidCapacity;
        /**
         * Starts as formed, so no problem is shown before the first packet arrives.
         */
        public boolean formed = true;
        public String size = "";
        public int linkedRigs;
        @Nullable
        public Component problem;
        /** Bumped on every apply, so screens can rebuild their row list. */
        public int version;

        public void apply(SiloSync sync) {
            // A full packet replaces the whole map, and a diff packet is merged into it.
            if (sync.full())
                items.clear();
            for (SiloContents.ItemEntry entry : sync.items()) {
                SiloStorage.Key key = new SiloStorage.Key(entry.stack());
                // A count of zero or less removes the entry, which matches the zero entries
                // buildSync sends for removed items.
                if (entry.count() <= 0)
                    items.remove(key);
                else
                    items.put(key, entry.count());
            }
            // The total is recomputed over the whole merged map, not just the entries in this
            // packet.
            long total = 0;
            for (long count : items.values())
                total += count;
            totalItems = total;
            // Fluids and the other fields are replaced outright, since every packet carries them
            // whole.
            fluids = sync.fluids();
            totalFluid = fluids.stream().mapToLong(SiloContents.FluidEntry::amount).sum();
            itemCapacity = sync.itemCapacity();
            fluidCapacity = sync.fluidCapacity();
            formed = sync.formed();
            size = sync.size();
            linkedRigs = sync.linkedRigs();
            problem = sync.problem().orElse(null);
            version++;
        }
    }
}
