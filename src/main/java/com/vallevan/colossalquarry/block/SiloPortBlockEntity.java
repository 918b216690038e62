/*
 * Binds a silo port to a terminal block entity and serves that terminal's storage as an item or
 * fluid handler, chosen by the port's part. Callers get two fixed wrapper objects that look up a
 * cached view on every call. Views are rebuilt when the storage object or mode differs, and
 * dropped by invalidate when the link, mode or filter changes, which also tells the platform to
 * drop cached capabilities. pushTick, driven by the block's ticker, moves a configured amount per
 * interval into the neighbour on the outward side. Link, filter and linked rigs persist to NBT,
 * and every cache is reset on load.
 */
package com.vallevan.colossalquarry.block;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.config.ServerConfig;
import com.vallevan.colossalquarry.menu.SiloPortMenu;
import com.vallevan.colossalquarry.platform.Platform;
import com.vallevan.colossalquarry.silo.SiloFluidHandler;
import com.vallevan.colossalquarry.silo.SiloItemHandler;
import com.vallevan.colossalquarry.silo.SiloPart;
import com.vallevan.colossalquarry.silo.SiloPortMode;
import com.vallevan.colossalquarry.silo.SiloStorage;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Ports expose a formed silo's storage to the world.
 *
 * <p>Capabilities are gated by the port's type (an item port answers with nothing to a fluid
 * query), and an unlinked port answers with nothing at all.
 *
 * <p>Ports in push mode move stock toward the adjacent inventory on a configured interval.
 */
public class SiloPortBlockEntity extends BlockEntity implements MenuProvider {
  /**
   * Length of the filter array and the cap on filter entries read back on load.
   */
  public static final int FILTER_SLOTS = 9;

  @Nullable private BlockPos terminalPos;
  @Nullable private Direction outward;
  /**
   * Empty slots hold AIR, never null; the constructor and loadAdditional both fill with AIR before
   * use.
   */
  private final Item[] filter = new Item[FILTER_SLOTS];
  /**
   * Counts pushTick calls since the last push attempt; it is not saved.
   */
  private int pushTimer;

  /**
   * These are the objects handed out as capabilities; they forward to itemView() or fluidView() on
   * each call, so a relink or mode change takes effect without issuing new handlers.
   */
  private final IItemHandler items = new LiveItems();
  private final IFluidHandler fluids = new LiveFluids();

  /**
   * Cached views plus the storage and mode they were built for; viewStorage and viewMode are
   * shared, which works because a port's part makes it build only one kind of view.
   */
  @Nullable private SiloItemHandler itemView;
  @Nullable private SiloFluidHandler fluidView;
  @Nullable private SiloStorage viewStorage;
  @Nullable private SiloPortMode viewMode;

  /**
   * Last terminal resolved from terminalPos; terminal() re-resolves it when null or removed, and
   * link and load clear it.
   */
  @Nullable private SiloTerminalBlockEntity found;

  public SiloPortBlockEntity(BlockPos pos, BlockState state) {
    super(ModContent.SILO_PORT_BE.get(), pos, state);
    Arrays.fill(filter, Items.AIR);
  }

  /** Positions of the rigs linked to this port. */
  private Set<BlockPos> linkedRigs = Set.of();

  public Set<BlockPos> linkedRigs() {
    return linkedRigs;
  }

  public void setLinkedRigs(Set<BlockPos> rigs) {
    // An equal set returns early, so repeated identical calls don't mark the block entity changed;
    // the stored set is an immutable copy.
    if (rigs.equals(linkedRigs)) return;
    linkedRigs = Set.copyOf(rigs);
    setChanged();
  }

  public SiloPart part() {
    // Falls back to CASING when the block isn't a port, which makes both capability methods and
    // both views return null.
    return getBlockState().getBlock() instanceof SiloPortBlock b ? b.part : SiloPart.CASING;
  }

  public SiloPortMode mode() {
    var state = getBlockState();
    return state.hasProperty(SiloPortBlock.MODE)
        ? state.getValue(SiloPortBlock.MODE) : SiloPortMode.PIPE;
  }

  public SiloPortMode cycleMode() {
    SiloPortMode next = mode().next();
    setMode(next);
    return next;
  }

  public void setMode(SiloPortMode next) {
    var state = getBlockState();
    // No-op without a level or when the mode is already set; after setBlock replaces the state,
    // invalidate drops any view built for the old mode.
    if (level == null || state.getValue(SiloPortBlock.MODE) == next) return;
    level.setBlock(worldPosition, state.setValue(SiloPortBlock.MODE, next), Block.UPDATE_ALL);
    invalidate();
  }

  public @Nullable BlockPos terminalPos() {
    return terminalPos;
  }

  /** Which way this port faces, as seen from inside the silo. */
  public @Nullable Direction outward() {
    return outward;
  }

  /** Links this port to a terminal (or unlinks it with nulls); does nothing if unchanged. */
  public void link(@Nullable BlockPos terminal, @Nullable Direction outward) {
    // Checking both values first means relinking to the same terminal and side keeps the cached
    // terminal and capabilities.
    if (Objects.equals(terminal, terminalPos) && outward == this.outward) return;
    terminalPos = terminal;
    this.outward = outward;
    found = null;
    setChanged();
    invalidate();
  }

  public @Nullable SiloTerminalBlockEntity terminal() {
    if (terminalPos == null || level == null) return null;
    SiloTerminalBlockEntity t = found;
    // Looks the terminal up again only when the cache is empty or removed, and skips positions
    // that aren't loaded.
    if (t == null || t.isRemoved()) {
      t = level.isLoaded(terminalPos)
              && level.getBlockEntity(terminalPos) instanceof SiloTerminalBlockEntity be
          ? be : null;
      found = t;
    }
    // A live terminal is still withheld unless it is formed and lists this port, so a broken-apart
    // silo makes the port answer null without relinking.
    return t != null && !t.isRemoved() && t.isFormed() && t.hasPort(worldPosition) ? t : null;
  }

  // Item filter (meaningful on item ports; ignored elsewhere).

  /** AIR slots are empty; with every slot empty the port accepts anything. */
  public Item filterSlot(int i) {
    return filter[i];
  }

  public void setFilterSlot(int i, Item item) {
    // Identity comparison is enough because items are registry singletons; only real changes mark
    // the port changed and rebuild the view.
    if (filter[i] == item) return;
    filter[i] = item;
    setChanged();
    invalidate();
  }

  public boolean hasFilter() {
    for (Item item : filter) if (item != Items.AIR) return true;
    return false;
  }

  public boolean passes(ItemStack stack) {
    // With filter [COBBLESTONE, AIR×8], a cobblestone stack passes and a dirt stack fails; with
    // all nine slots AIR, every stack passes.
    if (!hasFilter()) return true;
    for (Item item : filter) {
      if (item != Items.AIR && stack.is(item)) return true;
    }
    return false;
  }

  /**
   * viewMode is left alone; clearing the views is enough to force the next lookup to rebuild.
   */
  private void invalidate() {
    itemView = null;
    fluidView = null;
    viewStorage = null;
    if (level != null) Platform.invalidateCapabilities(level, worldPosition);
  }

  // Capabilities.

  public @Nullable IItemHandler itemHandler(@Nullable Direction side) {
    // A handler is returned only for the matching part and a resolved terminal, so an item port
    // gives null for fluids and an unlinked port gives null for both.
    return part() == SiloPart.ITEM_PORT && terminal() != null ? items : null;
  }

  public @Nullable IFluidHandler fluidHandler(@Nullable Direction side) {
    return part() == SiloPart.FLUID_PORT && terminal() != null ? fluids : null;
  }

  private @Nullable SiloItemHandler itemView() {
    var t = part() == SiloPart.ITEM_PORT ? terminal() : null;
    if (t == null) return null;
    var mode = mode();
    // Rebuilt when the terminal's storage is a different object or the mode differs; filter edits
    // reach here through invalidate clearing itemView.
    if (itemView == null || viewStorage != t.storage() || viewMode != mode) {
      viewStorage = t.storage();
      viewMode = mode;
      // The filter predicate is passed only when some slot is set; otherwise the handler gets
      // null.
      itemView = new SiloItemHandler(
          t.storage(), mode.canInsert(), mode.canExtract(), hasFilter() ? this::passes : null);
    }
    return itemView;
  }

  private @Nullable SiloFluidHandler fluidView() {
    var t = part() == SiloPart.FLUID_PORT ? terminal() : null;
    if (t == null) return null;
    var mode = mode();
    if (fluidView == null || viewStorage != t.storage() || viewMode != mode) {
      viewStorage = t.storage();
      viewMode = mode;
      fluidView = new SiloFluidHandler(t.storage(), mode.canInsert(), mode.canExtract());
    }
    return fluidView;
  }

  /**
   * With no view every call gives the empty answer: zero slots, zero limit, EMPTY stacks, false
   * for validity, and inserted stacks handed back whole.
   */
  private final class LiveItems implements IItemHandler {
    @Override
    public int getSlots() {
      var h = itemView();
      return h == null ? 0 : h.getSlots();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
      var h = itemView();
      return h == null ? ItemStack.EMPTY : h.getStackInSlot(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
      var h = itemView();
      return h == null ? stack : h.insertItem(slot, stack, simulate);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
      var h = itemView();
      return h == null ? ItemStack.EMPTY : h.extractItem(slot, amount, simulate);
    }

    @Override
    public int getSlotLimit(int slot) {
      var h = itemView();
      return h == null ? 0 : h.getSlotLimit(slot);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
      var h = itemView();
      return h != null && h.isItemValid(slot, stack);
    }
  }

  /**
   * Same delegation for fluids: without a view there are zero tanks, fills accept 0 and drains
   * return EMPTY.
   */
  private final class LiveFluids implements IFluidHandler {
    @Override
    public int getTanks() {
      var h = fluidView();
      return h == null ? 0 : h.getTanks();
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
      var h = fluidView();
      return h == null ? FluidStack.EMPTY : h.getFluidInTank(tank);
    }

    @Override
    public int getTankCapacity(int tank) {
      var h = fluidView();
      return h == null ? 0 : h.getTankCapacity(tank);
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
      var h = fluidView();
      return h != null && h.isFluidValid(tank, stack);
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
      var h = fluidView();
      return h == null ? 0 : h.fill(resource, action);
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
      var h = fluidView();
      return h == null ? FluidStack.EMPTY : h.drain(resource, action);
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
      var h = fluidView();
      return h == null ? FluidStack.EMPTY : h.drain(maxDrain, action);
    }
  }

  // Auto-export.

  public void pushTick() {
    if (mode() != SiloPortMode.PUSH) return;
    // The interval is read on every call, so a config change applies at once. With an interval of
    // 20, calls 1 through 19 return here and the 20th proceeds.
    if (++pushTimer < ServerConfig.get(ServerConfig.INSTANCE.siloPortPushInterval)) return;
    // Reset before the terminal check, so an unlinked or unfaced port still waits a full interval
    // before it tries again.
    pushTimer = 0;

    var t = terminal();
    if (t == null || outward == null) return;
    BlockPos target = worldPosition.relative(outward);
    // The neighbour's handler is requested for its side that faces this port.
    Direction from = outward.getOpposite();

    // Every part other than an item port takes the fluid path.
    if (part() == SiloPart.ITEM_PORT) pushItems(t.storage(), target, from);
    else pushFluids(t.storage(), target, from);
  }

  private void pushItems(SiloStorage storage, BlockPos target, Direction from) {
    IItemHandler to = Platform.itemHandlerAt(level, target, from);
    if (to == null) return;
    int budget = ServerConfig.get(ServerConfig.INSTANCE.siloPortPushAmount);
    // Iterates a snapshot array, so extract and giveBack can change the storage while the loop
    // runs.
    for (SiloStorage.Type type : storage.items().toArray(new SiloStorage.Type[0])) {
      if (budget <= 0) return;
      if (!passes(type.template)) continue;
      // Each offer is capped by the remaining budget and one stack size; with a budget of 64,
      // ender pearls (max stack 16) are offered 16 at a time.
      ItemStack offer = type.stack(Math.min(budget, type.template.getMaxStackSize()));
      if (offer.isEmpty()) continue;
      // The simulated insert sizes the real extraction to what the target claims it will take.
      ItemStack left = ItemHandlerHelper.insertItemStacked(to, offer, true);
      int fits = offer.getCount() - left.getCount();
      if (fits <= 0) continue;
      long taken = storage.extract(type.template, fits, false);
      ItemStack rest = ItemHandlerHelper.insertItemStacked(to, type.template.copyWithCount((int) taken), false);
      // Budget drops only by what actually arrived; anything the real insert refused goes back
      // into storage.
      budget -= (int) taken - rest.getCount();
      if (!rest.isEmpty()) storage.giveBack(rest);
    }
  }

  private void pushFluids(SiloStorage storage, BlockPos target, Direction from) {
    IFluidHandler to = Platform.fluidHandlerAt(level, target, from);
    if (to == null) return;
    int budget = ServerConfig.get(ServerConfig.INSTANCE.siloFluidPortPushAmount);
    for (SiloStorage.FluidType type : storage.fluids().toArray(new SiloStorage.FluidType[0])) {
      if (budget <= 0) return;
      // One offer per fluid type, up to the whole remaining budget; fluids skip the item filter.
      FluidStack offer = type.stack(budget);
      int fits = to.fill(offer, IFluidHandler.FluidAction.SIMULATE);
      if (fits <= 0) continue;
      // Drains only the simulated amount. With a budget of 1000 and a simulation that accepts 600,
      // it drains 600; if the real fill takes 500, 100 is given back and the budget becomes 500.
      FluidStack taken = storage.drain(type.template, fits, false);
      int sent = to.fill(taken, IFluidHandler.FluidAction.EXECUTE);
      budget -= sent;
      if (sent < taken.getAmount()) {
        storage.giveBackFluid(taken.copyWithAmount(taken.getAmount() - sent));
      }
    }
  }

  // Menu.

  @Override
  public Component getDisplayName() {
    // The menu title is the block's translated name.
    return Component.translatable(getBlockState().getBlock().getDescriptionId());
  }

  @Override
  public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
    return new SiloPortMenu(id, inv, this);
  }

  @Override
  protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.saveAdditional(tag, registries);
    // Only non-empty values are written; loadAdditional treats missing keys as null, an empty set
    // or all-AIR filter slots.
    if (terminalPos != null) tag.put("terminal", NbtUtils.writeBlockPos(terminalPos));
    if (outward != null) tag.putString("outward", outward.getSerializedName());
    if (hasFilter()) {
      ListTag list = new ListTag();
      // All nine slots are written, AIR included, so each filter entry keeps its slot index across
      // reload.
      for (var item : filter) list.add(StringTag.valueOf(
          BuiltInRegistries.ITEM.getKey(item).toString()));
      tag.put("filter", list);
    }
    if (!linkedRigs.isEmpty()) {
      ListTag rigs = new ListTag();
      for (BlockPos p : linkedRigs) rigs.add(NbtUtils.writeBlockPos(p));
      tag.put("linked_rigs", rigs);
    }
  }

  @Override
  protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.loadAdditional(tag, registries);
    terminalPos = NbtUtils.readBlockPos(tag, "terminal").orElse(null);
    outward = tag.contains("outward") ? Direction.byName(tag.getString("outward")) : null;
    Set<BlockPos> rigs = new LinkedHashSet<>();
    // Entries are read as three-int arrays, the form written by writeBlockPos; arrays of any other
    // length are skipped.
    ListTag rigList = tag.getList("linked_rigs", Tag.TAG_INT_ARRAY);
    for (int i = 0; i < rigList.size(); i++) {
      int[] a = rigList.getIntArray(i);
      if (a.length == 3) rigs.add(new BlockPos(a[0], a[1], a[2]));
    }
    linkedRigs = Set.copyOf(rigs);
    Arrays.fill(filter, Items.AIR);
    ListTag list = tag.getList("filter", Tag.TAG_STRING);
    // At most FILTER_SLOTS entries are read; ids that don't parse or aren't registered become
    // empty slots.
    for (int i = 0; i < Math.min(FILTER_SLOTS, list.size()); i++) {
      var id = ResourceLocation.tryParse(list.getString(i));
      filter[i] = id == null ? Items.AIR
          : BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
    }
    // Views and the cached terminal are dropped so that the first access after load rebuilds them
    // from the loaded link and filter.
    itemView = null;
    fluidView = null;
    viewStorage = null;
    found = null;
  }
}
