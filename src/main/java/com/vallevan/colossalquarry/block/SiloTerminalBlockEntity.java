/*
 * Holds a silo's storage and tracks whether the surrounding shell is formed, with its layout, port
 * positions and glass flag. requestRecheck and onLoad set a pending flag and schedule a block
 * tick; scheduledTick then calls recheck, which uses explain (the shape check plus a shared-shell
 * check against SiloRegistry) to form, unform, or just refresh the registry entry. Forming links
 * each port block entity back to this terminal, turns the block to face outward and sizes storage
 * capacity from the layout volume. It then notifies the registry, comparators, clients and
 * conveyor lines. The storage's change callback marks the entity dirty, updates comparators and
 * schedules a throttled fill sync, and clients read the formed flag, layout, glass, fill and top
 * item from the update tag.
 */
package com.vallevan.colossalquarry.block;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.config.ServerConfig;
import com.vallevan.colossalquarry.conveyor.ConveyorLines;
import com.vallevan.colossalquarry.menu.SiloTerminalMenu;
import com.vallevan.colossalquarry.platform.Platform;
import com.vallevan.colossalquarry.silo.SiloContents;
import com.vallevan.colossalquarry.silo.SiloFillSync;
import com.vallevan.colossalquarry.silo.SiloLayout;
import com.vallevan.colossalquarry.silo.SiloRegistry;
import com.vallevan.colossalquarry.silo.SiloShape;
import com.vallevan.colossalquarry.silo.SiloStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * The terminal block-entity. It owns the silo's storage and the form result
 * for its shell.
 */
public class SiloTerminalBlockEntity extends BlockEntity implements MenuProvider {
    /**
     * Minimum spacing in game ticks between fill syncs; onStorageChanged never schedules the next
     * sync earlier than lastFillSync plus this.
     */
    private static final int FILL_SYNC_TICKS = 20;
    /**
     * The callback runs from a field initializer before level is set, which is why
     * onStorageChanged checks for a server level before doing anything beyond setChanged.
     */
    private final SiloStorage storage = new SiloStorage(this::onStorageChanged);
    private boolean formed;
    @Nullable private SiloLayout layout;
    /**
     * Kept in order because recheck compares it to the shape result with List equality and
     * saveAdditional writes it in order; portSet mirrors it for constant-time hasPort lookups.
     */
    private final List<BlockPos> ports = new ArrayList<>();
    private final Set<BlockPos> portSet = new HashSet<>();
    private boolean hasGlass;

    private boolean recheckPending;
    private boolean fillPending;
    /**
     * Starting at half of Long.MIN_VALUE lets lastFillSync + FILL_SYNC_TICKS be computed without
     * overflow, and makes the first sync land at now + 1.
     */
    private long lastFillSync = Long.MIN_VALUE / 2;
    /**
     * Signals are 0 to 15, so -1 forces the first updateComparators call to notify neighbours.
     */
    private int lastComparator = -1;
    /**
     * Fill is 0 to 1000, so -1 makes the first syncFillNow always send an update.
     */
    private int sentFill = -1;
    private ItemStack sentTop = ItemStack.EMPTY;

    // Client-side copies of the synced fill state.
    private int clientFill;
    private ItemStack clientTop = ItemStack.EMPTY;

    public SiloTerminalBlockEntity(final BlockPos pos, final BlockState state) {
        super(ModContent.SILO_TERMINAL_BE.get(), pos, state);
    }

    public SiloStorage storage() {
        return this.storage;
    }

    public boolean isFormed() {
        return this.formed;
    }

    /** The interior. On the client this comes from the synced form result. */
    @Nullable
    public SiloLayout layout() {
        return this.layout;
    }

    public List<BlockPos> ports() {
        return this.ports;
    }

    public boolean hasPort(final BlockPos pos) {
        return this.portSet.contains(pos);
    }

    /**
     * Both collections are cleared before copying, so callers must not pass this.ports itself;
     * unform copies the list before passing an empty one.
     */
    private void setPorts(final Collection<BlockPos> ports) {
        this.ports.clear();
        this.ports.addAll(ports);
        this.portSet.clear();
        this.portSet.addAll(ports);
    }

    public boolean hasGlass() {
        return this.hasGlass;
    }

    /**
     * Counts distinct rigs across all loaded ports, so a rig linked through several ports counts
     * once; unloaded ports are skipped, and an unformed terminal or one with no level reports 0.
     */
    public int linkedRigs() {
        if (this.level == null || !this.formed) return 0;
        final Set<BlockPos> rigs = new HashSet<>();
        for (final BlockPos p : this.ports) {
            if (this.level.isLoaded(p) && this.level.getBlockEntity(p) instanceof final SiloPortBlockEntity port) {
                rigs.addAll(port.linkedRigs());
            }
        }
        return rigs.size();
    }

    public int clientFill() {
        return this.clientFill;
    }

    public ItemStack clientTop() {
        return this.clientTop;
    }

    /**
     * Read from the server config on every call; updateCapacity multiplies the layout volume by
     * this and by fluidPerBlock.
     */
    public static long itemsPerBlock() {
        return ServerConfig.get(ServerConfig.INSTANCE.siloItemsPerBlock);
    }

    public static long fluidPerBlock() {
        return ServerConfig.get(ServerConfig.INSTANCE.siloFluidPerBlock);
    }

    // ---- form/unform -------------------------------------------------------

    public void requestRecheck() {
        // The flag records that a check is owed and the scheduled tick one tick later performs it
        // through scheduledTick.
        this.recheckPending = true;
        if (this.level instanceof final ServerLevel level) {
            level.scheduleTick(this.worldPosition, getBlockState().getBlock(), 1);
        }
    }

    public void scheduledTick() {
        if (!(this.level instanceof final ServerLevel level)) return;
        // Also rechecks when the registry has no entry for this position, so a terminal missing
        // from the registry retries on any scheduled tick.
        if (this.recheckPending || !registered()) {
            // The flag is cleared before the chunk test, so a check skipped for unloaded chunks is
            // not retried through this flag.
            this.recheckPending = false;
            final BlockPos pos = this.worldPosition;
            final int radius = 8;
            // Runs the shape check only when chunks 8 blocks out on each horizontal side are
            // loaded.
            if (level.hasChunksAt(pos.getX() - radius, pos.getZ() - radius, pos.getX() + radius, pos.getZ() + radius)) {
                recheck();
            }
        }
    }

    private boolean registered() {
        return this.level instanceof final ServerLevel level && SiloRegistry.get(level).get(this.worldPosition) != null;
    }

    public void recheck() {
        if (!(this.level instanceof ServerLevel)) return;
        SiloShape.Result result = explain();
        if (result.formed()) {
            // Re-forms when anything observable changed; ports are compared in order, so the same
            // ports found in a different order still trigger form.
            if (!this.formed
                    || !result.layout().equals(this.layout)
                    || !result.ports().equals(this.ports)
                    || result.hasGlass() != this.hasGlass) {
                form(result);
            }
        } else if (this.formed) {
            unform();
        } else {
            updateRegistry();   // keep the registry entry current
        }
    }

    /** The shape check result for this terminal, including the shared-shell error. */
    public SiloShape.Result explain() {
        // Falls back to NORTH when the state yields no facing.
        final Direction facing = SiloTerminalBlock.facing(getBlockState());
        SiloShape.Result result = SiloShape.check(this.level, this.worldPosition,
                facing != null ? facing : Direction.NORTH);
        if (result.formed() && this.level instanceof final ServerLevel level) {
            // When the registry reports another terminal for this box, the result becomes unformed
            // with a message and that terminal's position, while keeping the layout and ports
            // found.
            final BlockPos other = SiloRegistry.get(level).sharedShell(this.worldPosition, result.layout().box());
            if (other != null) {
                result = new SiloShape.Result(false, result.layout(), result.outward(),
                        Component.translatable("message.colossalquarry.silo.shared"), other,
                        result.ports(), result.hasGlass(), 1);
            }
        }
        return result;
    }

    private void form(final SiloShape.Result result) {
        // Captured before the flag is set so the closing sound plays only on the
        // unformed-to-formed transition.
        final boolean wasFormed = this.formed;
        // Runs against the old port list, so ports dropped from the shell are released before
        // setPorts replaces it.
        unlinkPorts();
        this.formed = true;
        this.layout = result.layout();
        this.hasGlass = result.hasGlass();
        setPorts(result.ports());
        for (final BlockPos p : this.ports) {
            if (this.level.getBlockEntity(p) instanceof final SiloPortBlockEntity port) {
                // Each port learns this terminal's position and its outward direction as given by
                // the layout.
                port.link(this.worldPosition, this.layout.outward(p));
            }
        }
        final BlockState state = getBlockState();
        // Turns the terminal to the shell's outward face, sending the change to clients only.
        if (state.hasProperty(SiloTerminalBlock.FACING) && state.getValue(SiloTerminalBlock.FACING) != result.outward()) {
            this.level.setBlock(this.worldPosition, state.setValue(SiloTerminalBlock.FACING, result.outward()), Block.UPDATE_CLIENTS);
        }
        updateCapacity();
        if (!wasFormed) this.level.playSound(null, this.worldPosition, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1f, 0.6f);
        updateRegistry();
        updateComparators();
        sendUpdate();
        setChanged();
        // Conveyor lines receive the new port positions after all state above is in place.
        if (this.level instanceof final ServerLevel server) ConveyorLines.portsChanged(server, this.ports);
    }

    public void unform() {
        if (!this.formed) return;
        this.formed = false;
        unlinkPorts();
        // Copied before setPorts empties the list, so conveyor lines still hear about the
        // positions just released.
        final List<BlockPos> oldPorts = List.copyOf(this.ports);
        setPorts(List.of());
        this.hasGlass = false;
        updateCapacity();
        updateRegistry();
        updateComparators();
        sendUpdate();
        setChanged();
        if (this.level instanceof final ServerLevel server) ConveyorLines.portsChanged(server, oldPorts);
    }

    private void updateCapacity() {
        // Capacity is zero when unformed; with a layout volume of 27 and a hypothetical 1000 items
        // per block, item capacity becomes 27000.
        final long volume = this.formed && this.layout != null ? this.layout.volume() : 0L;
        this.storage.setCapacity(volume * itemsPerBlock(), volume * fluidPerBlock());
    }

    private void unlinkPorts() {
        if (this.level == null) return;
        for (final BlockPos p : this.ports) {
            // Only ports still pointing at this terminal are cleared, so a port already linked to
            // another terminal keeps that link.
            if (this.level.isLoaded(p) && this.level.getBlockEntity(p) instanceof final SiloPortBlockEntity port
                    && this.worldPosition.equals(port.terminalPos())) {
                port.link(null, null);
            }
        }
    }

    private void updateRegistry() {
        if (!(this.level instanceof final ServerLevel level)) return;
        // An unformed terminal keeps a registry entry with a null box rather than being removed.
        SiloRegistry.get(level).put(this.worldPosition, this.formed && this.layout != null ? this.layout.box() : null);
    }

    // ---- lifecycle ---------------------------------------------------------

    public void onBroken() {
        // Unlike unform, the entry is removed outright and the port list is left unchanged; a copy
        // goes to the conveyor notification.
        if (!(this.level instanceof final ServerLevel level)) return;
        unlinkPorts();
        SiloRegistry.get(level).remove(this.worldPosition);
        ConveyorLines.portsChanged(level, List.copyOf(this.ports));
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (!(this.level instanceof final ServerLevel level)) return;
        // Registers the saved state right away, then schedules a recheck because the surrounding
        // blocks may have changed while unloaded.
        updateRegistry();
        this.recheckPending = true;
        level.scheduleTick(this.worldPosition, getBlockState().getBlock(), 1);
        // Let the ports re-resolve their capabilities.
        invalidatePortCapabilities();
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        // Port positions are invalidated on unload so anything querying them resolves capabilities
        // again.
        if (this.level instanceof ServerLevel) invalidatePortCapabilities();
    }

    private void invalidatePortCapabilities() {
        for (final BlockPos p : this.ports) {
            if (this.level.isLoaded(p)) Platform.invalidateCapabilities(this.level, p);
        }
    }

    // ---- storage changes ---------------------------------------------------

    private void onStorageChanged() {
        // Marked dirty on both sides; comparator and sync work below is server-only.
        setChanged();
        if (!(this.level instanceof final ServerLevel level)) return;
        updateComparators();
        // fillPending merges bursts of changes into one sync: last sync at tick 100 and a change
        // at 105 schedules tick 120, while a change at 200 schedules 201.
        if (!this.fillPending) {
            this.fillPending = true;
            final long now = level.getGameTime();
            SiloFillSync.schedule(this, Math.max(now + 1, this.lastFillSync + FILL_SYNC_TICKS));
        }
    }

    /**
     * Empty reads 0; items with no capacity read 15; otherwise 1 + total*14/cap capped at 15, so
     * with cap 27000 one item gives 1, 13500 gives 8 and 27000 gives 15.
     */
    public int comparatorSignal() {
        final long cap = this.storage.itemCapacity();
        final long total = this.storage.totalItems();
        if (total <= 0) return 0;
        if (cap <= 0) return 15;
        return (int) Math.min(15, 1 + total * 14 / cap);
    }

    private void updateComparators() {
        if (this.level == null || this.level.isClientSide) return;
        final int signal = comparatorSignal();
        // Neighbours are notified only when the signal level actually changes.
        if (signal == this.lastComparator) return;
        this.lastComparator = signal;
        this.level.updateNeighbourForOutputSignal(this.worldPosition, getBlockState().getBlock());
    }

    // ---- fill-level sync to clients ----------------------------------------

    public int fillPermille() {
        // Items per thousand of capacity, capped at 1000; cap 27000 holding 13500 gives 500, and
        // zero capacity gives 0.
        final long cap = this.storage.itemCapacity();
        if (cap <= 0) return 0;
        return (int) Math.min(1000, this.storage.totalItems() * 1000 / cap);
    }

    public void syncFillNow() {
        // Clearing the flag lets the next storage change schedule another sync.
        this.fillPending = false;
        if (this.level != null) this.lastFillSync = this.level.getGameTime();
        final int fill = fillPermille();
        final SiloStorage.Type top = this.storage.mostStored();
        final ItemStack topStack = top != null ? top.template : ItemStack.EMPTY;
        // Sends only when the fill or the most-stored item type differs from what sendUpdate last
        // recorded, including sends made by form and unform.
        if (fill != this.sentFill || !ItemStack.isSameItemSameComponents(topStack, this.sentTop)) {
            sendUpdate();
        }
    }

    public void sendUpdate() {
        if (this.level == null || this.level.isClientSide) return;
        // Records what is being sent so syncFillNow can skip identical updates.
        this.sentFill = fillPermille();
        final SiloStorage.Type top = this.storage.mostStored();
        this.sentTop = top != null ? top.template : ItemStack.EMPTY;
        // The same old and new state makes clients receive this entity's update packet without a
        // block change.
        this.level.sendBlockUpdated(this.worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    // ---- client sync -------------------------------------------------------

    @Override
    public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
        // Clients get only a summary: no storage contents or port list, and fill is computed fresh
        // at send time.
        final CompoundTag tag = new CompoundTag();
        tag.putBoolean("formed", this.formed);
        if (this.layout != null) tag.put("layout", this.layout.save());
        tag.putBoolean("glass", this.hasGlass);
        tag.putInt("fill", fillPermille());
        final SiloStorage.Type top = this.storage.mostStored();
        if (top != null) tag.put("top", top.template.save(registries));
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(final CompoundTag tag, final HolderLookup.Provider registries) {
        this.formed = tag.getBoolean("formed");
        // A missing layout clears the client layout; a missing or unparsable top stack becomes
        // empty.
        this.layout = tag.contains("layout", Tag.TAG_COMPOUND) ? SiloLayout.load(tag.getCompound("layout")) : null;
        this.hasGlass = tag.getBoolean("glass");
        // Fill goes to clientFill only; client-side storage is not touched.
        this.clientFill = tag.getInt("fill");
        this.clientTop = tag.contains("top", Tag.TAG_COMPOUND)
                ? ItemStack.parse(registries, tag.getCompound("top")).orElse(ItemStack.EMPTY) : ItemStack.EMPTY;
    }

    @Override
    public void onDataPacket(final Connection connection, final ClientboundBlockEntityDataPacket pkt, final HolderLookup.Provider registries) {
        // Data packets take the same path as chunk-load update tags.
        handleUpdateTag(pkt.getTag(), registries);
    }

    // ---- component + NBT ---------------------------------------------------

    /** The layout's bounds, or this block alone when there is no layout. */
    public AABB renderBox() {
        return this.layout != null ? this.layout.aabb() : new AABB(this.worldPosition);
    }

    @Override
    protected void applyImplicitComponents(final DataComponentInput input) {
        super.applyImplicitComponents(input);
        // Restores contents carried by an item stack component, such as a terminal placed from an
        // item.
        final SiloContents contents = input.get(ModContent.SILO_CONTENTS.get());
        if (contents != null) this.storage.setContents(contents);
    }

    @Override
    protected void collectImplicitComponents(final DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        // An empty storage writes no component, so an empty terminal item carries none.
        if (!this.storage.isEmpty()) builder.set(ModContent.SILO_CONTENTS.get(), this.storage.toContents());
    }

    @Override
    public void removeComponentsFromTag(final CompoundTag tag) {
        super.removeComponentsFromTag(tag);
        // Storage travels as the component, so the raw tag copy is stripped to avoid carrying it
        // twice.
        tag.remove("storage");
    }

    @Override
    protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Unlike the update tag, the save holds the full storage and the port list.
        tag.put("storage", this.storage.save(registries));
        tag.putBoolean("formed", this.formed);
        if (this.layout != null) tag.put("layout", this.layout.save());
        final ListTag portList = new ListTag();
        // Each position is written as an int array, matching the TAG_INT_ARRAY type and length-3
        // check used when loading.
        for (final BlockPos p : this.ports) portList.add(NbtUtils.writeBlockPos(p));
        tag.put("ports", portList);
        tag.putBoolean("glass", this.hasGlass);
    }

    @Override
    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.storage.load(tag.getCompound("storage"), registries);
        this.formed = tag.getBoolean("formed");
        this.layout = tag.contains("layout", Tag.TAG_COMPOUND) ? SiloLayout.load(tag.getCompound("layout")) : null;
        // A saved formed flag without a layout is treated as unformed.
        if (this.layout == null) this.formed = false;
        final List<BlockPos> saved = new ArrayList<>();
        final ListTag portList = tag.getList("ports", Tag.TAG_INT_ARRAY);
        for (int i = 0; i < portList.size(); i++) {
            final int[] coords = portList.getIntArray(i);
            // Entries without exactly three coordinates are skipped.
            if (coords.length == 3) saved.add(new BlockPos(coords[0], coords[1], coords[2]));
        }
        setPorts(saved);
        this.hasGlass = tag.getBoolean("glass");
        // Capacity is rebuilt from the loaded layout before any sync so fill and comparator values
        // use it.
        updateCapacity();
        // Runs only when a server level is already attached at load time.
        if (this.level instanceof ServerLevel) onStorageChanged();
    }

    // ---- menu --------------------------------------------------------------

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.colossalquarry.silo_terminal");
    }

    @Override
    public AbstractContainerMenu createMenu(final int id, final Inventory inv, final Player player) {
        // The menu is handed this entity directly.
        return new SiloTerminalMenu(id, inv, this);
    }
}
