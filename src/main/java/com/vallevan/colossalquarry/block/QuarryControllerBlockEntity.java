/*
 * Runs a multiblock quarry from its controller block. It checks the shell around it and forms or
 * unforms the rig, builds a gantry frame piece by piece, then digs the area with one or more
 * drills. Each block is paid for from stored energy, drops go into a buffer with an ordered
 * overflow list, and upgrades can add pumping into tanks, refilling the hole, xp banking and a
 * recheck for blocks left behind. The server tick is the hub: it ships to linked silos, hands over
 * to frame removal or a finished-rig recheck, stops while a Sleep reason is set, checks redstone
 * and the shape, then dispatches on Phase to the frame, dig or fill-back routine. Sleep is cleared
 * by callbacks such as arriving energy, buffer room, a port signal flip, drained tanks or changed
 * upgrades, and Status is derived from phase, sleep and flags for display only. Full state goes to
 * NBT, a smaller update tag syncs heads, bites, strips and frame animation to clients, and
 * menuData feeds the GUI in 16-bit halves.
 */
package com.vallevan.colossalquarry.block;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.config.ServerConfig;
import com.vallevan.colossalquarry.conveyor.ConveyorLines;
import com.vallevan.colossalquarry.conveyor.SiloTransfer;
import com.vallevan.colossalquarry.dig.BlockHandler;
import com.vallevan.colossalquarry.dig.DigArea;
import com.vallevan.colossalquarry.dig.DigCursor;
import com.vallevan.colossalquarry.dig.ExtraDrill;
import com.vallevan.colossalquarry.dig.FillBack;
import com.vallevan.colossalquarry.dig.Recheck;
import com.vallevan.colossalquarry.dig.RigChunkLoader;
import com.vallevan.colossalquarry.hologram.Holograms;
import com.vallevan.colossalquarry.menu.ControllerMenu;
import com.vallevan.colossalquarry.platform.Platform;
import com.vallevan.colossalquarry.rig.LakeDrain;
import com.vallevan.colossalquarry.rig.RedstoneMode;
import com.vallevan.colossalquarry.rig.RigFluids;
import com.vallevan.colossalquarry.rig.RigLayout;
import com.vallevan.colossalquarry.rig.RigRegistry;
import com.vallevan.colossalquarry.rig.RigShape;
import com.vallevan.colossalquarry.rig.RigTier;
import com.vallevan.colossalquarry.rig.TierStats;
import com.vallevan.colossalquarry.rig.ToolChanger;
import com.vallevan.colossalquarry.upgrade.QuarryUpgrade;
import com.vallevan.colossalquarry.upgrade.SieveFilter;
import com.vallevan.colossalquarry.upgrade.UpgradeEffects;
import com.vallevan.colossalquarry.upgrade.VoidFilter;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The controller is the brain of the quarry: it validates the shell around itself,
 * builds the frame, runs the dig, owns the energy storage, and saves and syncs the rig.
 */
public class QuarryControllerBlockEntity extends BlockEntity implements BlockHandler.Sink, MenuProvider {
    /** Schema version written into every save. */
    public static final int DATA_VERSION = 1;

    private static final UUID NO_OWNER = UUID.fromString("6c0f7c51-2b5f-4a35-9f43-91d0a0c3e1aa");

    /** The shape is re-checked this often while running (staggered by position). */
    private static final int VALIDATE_INTERVAL = 100;
    /** Ticks to wait before retrying a blocked frame piece. */
    private static final int FRAME_BLOCKED_RETRY = 40;

    /**
     * Saved and synced by its id string, not its ordinal. The ordinal is only sent to the menu as
     * D_PHASE.
     */
    public enum Phase {
        /**
         * Nothing built yet, or state just reset. A running rig turns this into BUILDING_FRAME on
         * its next working tick.
         */
        IDLE("idle"),
        BUILDING_FRAME("frame"),
        DIGGING("dig"),
        FINISHED("finished"),
        /**
         * Entered from FINISHED or from the end of the dig when fill-back is still owed;
         * tickFillBack calls finish once the hole is refilled.
         */
        FILLING_BACK("fill_back");

        /**
         * Key written under "phase" in saves and update tags; changing an id makes older data load
         * as IDLE.
         */
        public final String id;

        Phase(String id) {
            this.id = id;
        }

        /**
         * Linear scan over the values. Anything unmatched, including the empty string a missing
         * tag gives, yields IDLE.
         */
        static Phase byId(String id) {
            for (Phase p : values()) {
                if (p.id.equals(id)) {
                    return p;
                }
            }
            return IDLE;
        }
    }

    /** Why a running rig is paused. Sleep means no mining this tick. */
    public enum Sleep {
        /**
         * Not asleep; the tick only works in this state, and every other value stops it before the
         * phase dispatch.
         */
        NONE,
        NO_POWER, // waiting for FE (wake when enough has arrived)
        OUTPUT_FULL, // waiting for buffer room
        REDSTONE, // waiting for the port signal
        AREA_TOO_BIG, // waiting for the user to shrink the dig area
        TANKS_FULL // fluids hit the tank cap - waiting for the tanks to be drained
        ;

    }

    /**
     * The single source of truth for what the rig is doing.
     */
    public enum Status {
        /**
         * Status is computed fresh by status() in a fixed priority order. Its ordinal is what the
         * menu sends as D_STATUS, so reordering the constants changes what the client reads.
         */
        NOT_FORMED,
        /**
         * Formed, not running and not in the FINISHED phase.
         */
        STOPPED,
        BUILDING_FRAME,
        DIGGING,
        NO_POWER,
        OUTPUT_FULL,
        /**
         * Shown while a running rig rebuilds a frame that something else broke, instead of
         * BUILDING_FRAME.
         */
        FRAME_DAMAGED,
        FINISHED,
        /** Running but waiting for the port signal. */
        REDSTONE_OFF,
        /** A block in the frame's way can't be removed; the build is waiting on it. */
        FRAME_BLOCKED,
        /** The dig area exceeds what the rig allows; nothing moves until it's shrunk. */
        AREA_TOO_BIG,
        /** Waiting for a chunk to load. */
        WAITING_FOR_CHUNK,
        /** Output full with silos linked. */
        SILO_FULL,
        /** Pump hit its tanks; waiting for them to be drained. */
        TANKS_FULL,
        /** Putting blocks back into the hole. */
        FILLING_BACK,
        /** The frame is being taken down. */
        REMOVING_FRAME,
        /** A tool is riding the trolley up and back down; nothing else moves. */
        CHANGING_TOOL,
        /** Fill-back is out of the item it needs to place. */
        FILL_BACK_NEEDS_ITEMS,
        /** Rescanning the dug hole for blocks left behind. */
        RECHECKING,
        /** Digging blocks the recheck found. */
        DIGGING_LEFTOVERS;


        /** Language key for this status. */
        public String key() {
            // Lower-cases the constant name with the root locale, so SILO_FULL gives
            // status.colossalquarry.silo_full whatever the server's default locale is.
            return "status.colossalquarry." + name().toLowerCase(Locale.ROOT);
        }

    }

/**
 * Rig size class, set from the shape check in form() and read back from NBT; its defaults size the
 * upgrade and buffer handlers.
 */
private RigTier tier = RigTier.SMALLEST;

/**
 * True while the last shape check passed; energy input and output, ticking work and the strip
 * geometry all depend on it.
 */
private boolean formed;

/**
 * Geometry of the formed rig; null before the first form and when a saved layout could not be
 * read.
 */
private @Nullable RigLayout layout;

/**
 * Port positions from the last shape check; form() clears and refills the list, and unform()
 * empties it.
 */
private final List<BlockPos> ports = new ArrayList<>();

private @Nullable UUID owner;

private String ownerName = "";

/**
 * Set by start and by tickFinishedRecheck, cleared by stop, finish and unform.
 */
private boolean running;

private Phase phase = Phase.IDLE;

/**
 * Requested dig-area sides in blocks. setArea clamps them to 3..maxArea(), and start puts the rig
 * to sleep with AREA_TOO_BIG if they exceed the current maximum.
 */
private int areaWidth, areaLength;

/**
 * Lowest layer to dig; null digs to the world's minimum build height, and area() never goes below
 * that minimum.
 */
private @Nullable Integer stopAtY;

private RedstoneMode redstoneMode = RedstoneMode.IGNORE;

/**
 * Input side of the energy store; its stored count is what every frame piece, block, fluid source
 * and fill-back spot is paid from.
 */
private final Energy energy = new Energy();

/**
 * Extract-only view that shares energy.stored and limits output per tick by the tier.
 */
private final EnergyOutput energyOutput = new EnergyOutput();

    /** Upgrade slots, sized by tier; one item per slot. */
private ItemStackHandler upgrades;

    /** Output buffer for mined items. */
private ItemStackHandler buffer;

    /**
     * Overflow that didn't fit in the buffer (tier downgrade or a full buffer), kept in order
     * until there is room.
     */
private final List<ItemStack> held = new ArrayList<>();

/**
 * Tanks for pumped fluid. Capacity comes from config when this block entity is built, and the two
 * callbacks mark it dirty and wake a TANKS_FULL sleep after a drain.
 */
private final RigFluids fluids =
        new RigFluids(ServerConfig.get(ServerConfig.INSTANCE.rigTankCapacity), this::setChanged,
                this::onFluidsDrained);

    /** Sleep when the tanks can't take another source, instead of dropping pumped fluid. */
private boolean pauseWhenTanksFull;

    /** Fill-back's state; see {@link FillBack}. Saved. */
private final FillBack fillBack = new FillBack();

    /** The item the fill-back needs and didn't have, if stalled. */
private @Nullable Item fillNeeds;

    /** Test override for {@link ServerConfig#fillBackUsesItems}. */
private @Nullable Boolean testFillUsesItems;

    /** Mined-out XP, banked for the collector upgrade. Saved. */
private long xpPoints;

    /** Cursors for strips 1..n-1. Cursor 0 is {@link #cursor}. */
private final List<ExtraDrill> extraDrills = new ArrayList<>();

    /** How many drills the strips are cut for. */
private int drillsFor = 1;

    /** Strips cut from the current dig area. Cleared with {@link #areaCache}. */
private @Nullable List<DigArea> stripsCache;

    /** Each strip's chunks. Built beside stripsCache. */
private @Nullable List<List<ChunkPos>> stripChunksCache;

/**
 * The waterline: the layer found with fluid sources just below the dig. The pump drains it
 * before the drills go on.
 */
private int wetY = Integer.MIN_VALUE;

    /** Which layer the pump is working now, and which part of it. */
private int pumpY = Integer.MIN_VALUE;

/**
 * Saved and restored with the pump tag, and set back to 0 whenever a new waterline starts.
 */
private int pumpIndex;

// How many layers the pump's pass covers.
private int pumpDepth = 1;

    /**
     * Whether the pump has drained the waterline layer. Saved.
     */
private boolean pumpDone;

    /** Cached silo positions; cleared when the ports change. */
private @Nullable List<BlockPos> siloLinksCache;

    /** Drill 0's dig cursor. */
private final DigCursor cursor = new DigCursor();

/**
 * Index into frame() of the next piece to check; set back to 0 whenever the frame must be walked
 * again, since standing pieces are skipped cheaply.
 */
private int frameIndex;

/**
 * True once the walk reached the end of frame(); cleared by onFrameBroken and frameGone.
 */
private boolean frameBuilt;

/**
 * Set when a frame block is broken while building or digging; makes status show FRAME_DAMAGED
 * until the walk completes.
 */
private boolean frameDamaged;

    /** 1 = legacy frame (being replaced), 2 = current frame. */
private int frameVersion = RigLayout.FRAME_V2;

    /** Bottom Y of each frame leg. Null = not surveyed yet. */
private @Nullable int[] legBottoms;

/**
 * True while the frame comes down piece by piece; the tick then runs only tickRemove after the
 * silo shipment.
 */
private boolean frameRemoving;

// Rebuild the frame once the removal finishes (legacy frame upgrade).
private boolean rebuildAfterRemoving;

/**
 * Counts down through frame() from its last position; removal ends once it drops below zero.
 */
private int removeIndex;

private final ToolChanger toolChanger = new ToolChanger();

private final LakeDrain lake = new LakeDrain();

    /** Recheck-on-load state. */
private final Recheck recheck = new Recheck();

    /** Test override for {@link ServerConfig#recheckOnLoad}; null defers to config. */
private @Nullable Boolean testRecheck;

    /** Test override for the lake source limit; 0 defers to config. */
private int testLakeLimit;

    /** Pump trips started. */
private int pumpTrips;

// Fluid sources the dig passed, drained by a lake trip afterwards.
private final LongArrayList lakeSeeds = new LongArrayList();

/**
 * Highest cursor layer a lake seed came from, MIN_VALUE when there is none; with lakeSeedLow it
 * bounds the layers the seed lake trip sweeps.
 */
private int lakeSeedTop = Integer.MIN_VALUE;

/**
 * Lowest bite layer a lake seed came from, MAX_VALUE when there is none.
 */
private int lakeSeedLow = Integer.MAX_VALUE;

/**
 * Counts BREAK verdicts from the frame walk and from the drills; fluid sources and skipped blocks
 * are not counted.
 */
private long blocksMined;

private long protectedSkipped;

    /** Accumulated block budget. Saved so slow rates don't restart on load. */
private double progress;

    /**
     * Reserved save data; unknown keys round-trip untouched.
     */
private CompoundTag reserved = defaultReserved();

/**
 * Why a running rig is paused; not saved, so a loaded rig starts awake and finds any reason again
 * on its next tick.
 */
private Sleep sleep = Sleep.NONE;

/**
 * Energy needed to leave NO_POWER; receiveEnergy wakes the rig once stored reaches it. It is 0 for
 * the other reasons.
 */
private int wakeEnergy;

    /** The ports' redstone signal, as last seen. Ports call onRedstoneChanged when it flips. */
private boolean redstonePowered;

/**
 * False makes the next working tick read the ports again through refreshRedstone; cleared on form,
 * start, mode change and port signal flips.
 */
private boolean redstoneKnown;

/**
 * Frame position the build could not clear; it makes status show FRAME_BLOCKED and is cleared when
 * the next piece starts or the build ends.
 */
private @Nullable BlockPos frameBlockedAt;

/**
 * Working ticks left before the blocked build retries. It counts down before the phase dispatch,
 * so it also pauses digging and fill-back.
 */
private int frameCooldown;

/**
 * Set while the current step waits for an unloaded chunk; status shows WAITING_FOR_CHUNK.
 */
private boolean waitingForChunk;

/**
 * True only inside the blocks that set frame blocks to air here; onFrameBroken returns early while
 * it is set.
 */
private boolean removingFrame;

/**
 * Set while this class inserts into the buffer, so onBufferChanged only marks dirty; the inserter
 * updates comparators once at the end.
 */
private boolean inserting;

/**
 * Built lazily from the upgrade slots by effects(), and nulled when the upgrades change or a tier
 * change resizes the slots.
 */
private @Nullable UpgradeEffects effects;

/**
 * Enchanted virtual tool built by tool(); nulled together with effects.
 */
private @Nullable ItemStack toolCache;

// dig-area and chunk-list caches, cleared by invalidateCaches
private @Nullable DigArea areaCache;

/**
 * Chunks of the whole dig area, built from area() on first use.
 */
private @Nullable List<ChunkPos> chunksCache;

/**
 * Frame positions in build order, built by frame(); they depend on layout, area size, frame
 * version and leg bottoms.
 */
private @Nullable List<BlockPos> frameCache;

/**
 * Hash set copy of frameCache for fast membership tests.
 */
private @Nullable Set<BlockPos> frameSetCache;

// frame build animation
private @Nullable BlockPos framePiece;

// When framePiece was placed - the client clock for its animation.
private long framePieceTime;

/**
 * framePiece is being removed rather than placed. Synced.
 */
private boolean framePieceOff;

// When the last frame piece was removed.
private long lastPieceOff = Long.MIN_VALUE;

// chunk tickets
private final Set<Long> forcedChunks = new HashSet<>();

// Chunk drill 0 is working in.
private long drillChunk = Long.MIN_VALUE;

// comparator de-dupe so we don't spam neighbour updates
private int lastComparator = -1;

private int frameTimer;

public static final double BITES_PER_SECOND = 4.0;

    /** Minimum game ticks between drill head moves. */
public static final int MOVE_TICKS = 5;

/**
 * Counts ticks that passed the redstone check, in any phase; not saved.
 */
public long workTicks;

    /** Blocks broken on the most recent working tick. */
public int brokenLastTick;

    /** Peak {@link #brokenLastTick} seen. */
public int maxBrokenInATick;

    /**
     * Drill 0's head position.
     */
private @Nullable BlockPos drillPos;

    /**
     * Drill 0's current bite - extra drills keep theirs on {@link ExtraDrill}.
     */
private @Nullable BoundingBox drillBite;

    /** When drillPos last moved. */
private long drillMoved = Long.MIN_VALUE;

    /** Client-side copies of the synced bite data. */
public int[] clientBite = {1, 1};

/**
 * Two packed BlockPos longs per drill, min then max, as read from the update tag's bites array.
 */
public long[] clientBites = new long[0];

/**
 * True on the client when the synced cursor runs in sieve mode.
 */
public boolean clientSieve;

    /** Last heads pushed to clients - compared per tick, synced when they differ. */
private @Nullable BlockPos lastSentDrill;

/**
 * Game time of the last syncToClient; syncDrillIfDue waits gantrySyncTicks after it.
 */
private long lastSyncTime;

    /** The trolley glides between synced heads. */
public double renderPrevX, renderPrevY, renderPrevZ;

/**
 * Lerp target, the latest synced head; renderPrev* is where the lerp starts.
 */
public double renderX, renderY, renderZ;

    /** All drill heads, synced. */
public List<BlockPos> clientDrills = List.of();

    /** Synced strips for the renderer: 4 ints per strip, minX minZ maxX maxZ. */
public int[] clientStrips = new int[0];

/**
 * Heads as they were at the last sync, compared by syncDrillIfDue when several drills run.
 */
private List<BlockPos> lastSentDrills = List.of();

/**
 * Bites as they were at the last sync, compared alongside the heads.
 */
private List<BoundingBox> lastSentBites = List.of();

    /** Game time of the last drill sync - drives the client lerp. */
public long renderSyncTime = Long.MIN_VALUE;

/**
 * One translation key used both to build the shared-shell error in explain and to recognise it
 * again in isSharedShell.
 */
private static final String SHARED_SHELL = "message.colossalquarry.shared_shell";

    /** Millibuckets of xp fluid per xp point. */
private static final int MB_PER_XP = 20;

/**
 * When above zero, replaces the upgrade-based drill count in drillCount.
 */
private int testDrills;

    /** Block update flags for drained fluid blocks. */
private static final int LAKE_FLAGS = 18;

    /** Ticks the pump stays after arriving at a lake. */
private static final int LAKE_HOLD_TICKS = 20;

/**
 * Starts at the smallest tier with a square area of that tier's base side, and with handlers sized
 * by its defaults. loadAdditional later replaces these with saved values.
 */
public QuarryControllerBlockEntity(BlockPos pos, BlockState state) {
        super(ModContent.CONTROLLER_BE.get(), pos, state);
        TierStats stats = tier.defaults;
        areaWidth = stats.baseArea();
        areaLength = stats.baseArea();
        upgrades = makeUpgrades(stats.upgradeSlots());
        buffer = makeBuffer(stats.bufferSlots());
        }

/**
 * Baseline for the reserved save data. load() merges the saved compound over a fresh copy, so keys
 * missing from a save come back as these defaults and unknown saved keys are kept.
 */
private static CompoundTag defaultReserved() {
                                        CompoundTag tag = new CompoundTag();
                                        tag.put("drill_head", new CompoundTag());
                                        tag.put("fluid_tanks", new ListTag());
                                        tag.put("coolant_tank", new CompoundTag());
                                        tag.putLong("xp", 0L);
                                        tag.put("fill_back", new CompoundTag());
                                        tag.put("linked_silos", new ListTag());
                                        return tag;
                                    }

/** Upgrade slots hold one item each. */
private ItemStackHandler makeUpgrades(int slots) {
        return new ItemStackHandler(slots) {
            @Override
            public int getSlotLimit(int slot) {
                // One item per upgrade slot, so a stack can't count as several upgrades.
                return 1;
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                // Delegates to canInstall, which rejects items that aren't upgrades and types
                // already present or in conflict in another slot.
                return canInstall(slot, stack);
            }

            @Override
            @SuppressWarnings("NullableProblems")
            protected void onContentsChanged(int slot) {
                // Drops the cached effects and tool and re-checks the sleep reasons; see
                // onUpgradesChanged.
                onUpgradesChanged();
            }
        };
    }

private ItemStackHandler makeBuffer(int slots) {
        return new ItemStackHandler(slots) {
            @Override
            @SuppressWarnings("NullableProblems")
            protected void onContentsChanged(int slot) {
                // Every change, including extraction by automation, goes through onBufferChanged.
                onBufferChanged();
            }
        };
    }

public boolean isFormed() {
        return formed;
    }

public @Nullable RigLayout layout() {
        return layout;
    }

public RigTier tier() {
                                                        return tier;
                                                    }

public TierStats stats() {
        return tier.stats();
    }

public boolean isRunning() {
        return running;
    }

public Phase phase() {
        return phase;
    }

public Sleep sleep() {
        return sleep;
    }

public boolean isFrameBuilt() {
        return frameBuilt;
    }

public IEnergyStorage energy() {
        return energy;
    }

public IEnergyStorage energyOutput() {
        return energyOutput;
    }

public ItemStackHandler upgrades() {
        return upgrades;
    }

public ItemStackHandler buffer() {
        return buffer;
    }

public List<ItemStack> held() {
        return held;
    }

public DigCursor cursor() {
        return cursor;
    }

public long blocksMined() {
                            return blocksMined;
                        }

public long protectedSkipped() {
        return protectedSkipped;
    }

public int areaWidth() {
        return areaWidth;
    }

public int areaLength() {
        return areaLength;
    }

public @Nullable Integer stopAtY() {
        return stopAtY;
    }

public RedstoneMode redstoneMode() {
        return redstoneMode;
    }

public @Nullable BlockPos drillPos() {
                                                        return drillPos;
                                                    }

public List<BlockPos> ports() {
        return ports;
    }

public RigFluids fluids() {
        return fluids;
    }

    /**
     * Pipe-facing view of the tanks, plus the xp bank as fluid when the collector is installed.
     */
public IFluidHandler fluidOutputHandler() {
        // Built anew on each call. xpFluidHandler gives null without the collector or a resolvable
        // xp fluid, and that null is passed on as is.
        return fluids.outputHandler(xpFluidHandler());
    }

/**
 * Takes back fluid a target refused: into the tanks, and what they can't hold back into the
 * xp bank if it is xp fluid.
 */
public void giveBackFluid(FluidStack fluid) {
        // Fluid is offered to the tanks first; only what they don't take passes on to the xp bank.
        int took = fluids.fill(fluid, IFluidHandler.FluidAction.EXECUTE);
        // Example: 1000 mB comes back and the tanks take 600, so 400 mB goes on to the xp bank,
        // which keeps it only if it is the xp fluid.
        if (took < fluid.getAmount()) {
            giveBackXpFluid(fluid.copyWithAmount(fluid.getAmount() - took));
            }
        }

public boolean pauseWhenTanksFull() {
        return pauseWhenTanksFull;
    }

/**
 * Flips whether the dig sleeps when a source won't fit the tanks.
 */
public void cycleTanksFull() {
        pauseWhenTanksFull = !pauseWhenTanksFull;
        // With the pause off the dig stops checking tank room, so a rig sleeping on TANKS_FULL is
        // woken at once.
        if (!pauseWhenTanksFull && sleep == Sleep.TANKS_FULL) {
            wake();
            }
        setChanged();
        }

/** Silo terminals linked through the rig's ports; cached once all ports are loaded. */
public List<BlockPos> linkedSilos() {
                    // The result is cached only when every port's chunk is loaded, so a scan that
                    // could not see an unloaded port is done again on the next call.
                    if (siloLinksCache != null) {
                        return siloLinksCache;
                        }
                    if (level == null) {
                        return List.of();
                        }
                    List<BlockPos> links = SiloTransfer.linkedTerminals(level, ports);
                    boolean allLoaded = true;
                    for (BlockPos p : ports) {
                        // &= keeps the flag false once any port is found unloaded.
                        allLoaded &= level.isLoaded(p);
                        }
                    if (allLoaded) {
                        siloLinksCache = links;
                        }
                    return links;
                }

/** Silo links changed on some port: rescan next time, start shipping. */
public void onSiloLinksChanged() {
        // The next linkedSilos call rescans the ports.
        siloLinksCache = null;
        if (running) {
            // Recomputes the wanted chunks so new silo chunks join the drill chunks.
            updateChunks();
            }
        if (level instanceof ServerLevel level && !linkedSilos().isEmpty()) {
            // Ships the buffer to the silos at once instead of waiting for the staggered tick.
            SiloTransfer.transfer(level, this, linkedSilos());
            }
        }

private void onFluidsDrained() {
                                    setChanged();
                                    // Tanks have room again, so a rig paused for full tanks can
                                    // resume.
                                    if (sleep == Sleep.TANKS_FULL) {
                                        wake();
                                        }
                                }

/** Frame version - 2 for the current frame, 1 for a legacy frame. */
public int frameVersion() {
                    return frameVersion;
                }

/** The frame's ring height. */
public int ringY() {
        // Without a layout this falls back to the controller's own Y.
        return layout != null ? layout.ringY(frameVersion) : worldPosition.getY();
    }

public boolean isRemovingFrame() {
        return frameRemoving;
    }

public @Nullable BlockPos framePiece() {
                                                        return framePiece;
                                                    }

public long framePieceTime() {
                    return framePieceTime;
                }

public boolean framePieceOff() {
                    return framePieceOff;
                }

/** The carriage's two tools. */
public enum Tool {
                DRILL("drill"),
                PUMP("pump");

                public final String id;

                Tool(String id) {
                    this.id = id;
                }

                public static Tool byId(String id) {
                    // Anything but the pump id, including an empty string, is the drill.
                    return PUMP.id.equals(id) ? PUMP : DRILL;
                }
            }

/**
 * Tool-change state lives in {@link ToolChanger}; this rig saves and syncs it.
 */
public ToolChanger toolChanger() {
        return toolChanger;
    }

public Tool mountedTool() {
        return toolChanger.tool();
    }

public boolean toolTrip() {
                    // True while the changer reports either tripping or holding; during either,
                    // requestTool refuses to start anything new.
                    return toolChanger.tripping() || toolChanger.holding();
                }

public boolean toolReady(Tool t) {
        // The wanted tool counts as ready only when it is mounted and no trip or hold is in
        // progress.
        return mountedTool() == t && !toolTrip();
    }

/**
 * Asks for a tool: true when it is mounted and ready. Starts a trip when one can run;
 * otherwise swaps in place.
 */
public boolean requestTool(Tool want) {
        return requestTool(want, null);
            }

/**
 * Order: a ready tool gives true; a trip in progress gives false; otherwise a trip is tried, and
 * if none could start the tool is swapped on the spot. The swap is skipped during frame removal
 * and on a legacy frame, which return false.
 */
private boolean requestTool(Tool want, @Nullable BlockPos returnTo) {
            if (toolReady(want)) {
                return true;
                }
            if (toolTrip()) {
                return false;
                }
            // The trip attempt fails without a server level, layout or formed shell. For a legacy
            // frame it starts the frame upgrade instead and returns false.
            if (!requestTool(want, false, returnTo) && !frameRemoving && frameVersion != RigLayout.FRAME_LEGACY) {
                // No trip could start: swap in place, unless the frame is being removed or is legacy.
                toolChanger.swapNow(want);
                if (want == Tool.PUMP) {
                    pumpTrips++;
                    }
                // No trip carries the head there, so it jumps straight to the return spot.
                if (returnTo != null) {
                    drillPos = returnTo;
                    }
                syncToClient();
                setChanged();
                return true;
                }
            return false;
        }

    /** Starts a demo pump trip when the drill is mounted and no trip is running. */
public boolean requestToolDemo() {
        // Only from a mounted drill with nothing running; the demo flag is passed on to the
        // changer.
        if (mountedTool() != Tool.DRILL || toolTrip()) {
            return false;
            }
        return requestTool(Tool.PUMP, true, null);
    }

/**
 * Starts a tool trip from the head, or from the middle of the area when there is no head. The trip
 * goes out to the hatch above the frame's top and comes back to returnTo or to where it began, at
 * speeds that grow with the dig rate. Returns false, starting nothing, unless the rig is formed on
 * a server and the wanted tool is neither mounted nor already on its way.
 */
private boolean requestTool(Tool t, boolean demo, @Nullable BlockPos returnTo) {
        if (level instanceof ServerLevel && layout != null && formed && !toolTrip()
                            && mountedTool() != t) {
                        if (frameVersion == RigLayout.FRAME_LEGACY) {
                            // A legacy frame can't run trips: rebuild it first.
                            upgradeFrame();
                            return false;
                            }
                        RigLayout lay = layout;
                        BlockPos hatch = lay.hatch();
                        // Park just above the ring.
                        double top = ringY() + 1.0;
                        // Example: a ring at Y 70 gives top 71.0 and a parking height of 71.15.
                        double park = top + 0.15;
                        // Start from the drill head, or above the middle of the area without one.
                        double tx, ty;
                        double tz;
                        if (drillPos != null) {
                            tx = drillPos.getX() + 0.5;
                            ty = drillPos.getY() + 0.7;
                            tz = drillPos.getZ() + 0.5;
                            } else {
                            BoundingBox a = lay.digArea(areaWidth, areaLength);
                            // The centre of the area's columns: the +1 takes the far edge of the
                            // last block, so X 0..9 gives 5.0.
                            tx = (a.minX() + a.maxX() + 1) / 2.0;
                            ty = park;
                            tz = (a.minZ() + a.maxZ() + 1) / 2.0;
                            }
                        // Trip speeds scale with the dig speed.
                        double bps = blocksPerSecond();
                        // Come back to returnTo when given, else to where the trip started.
                        double bx = tx;
                        double by = ty;
                        double bz = tz;
                        if (returnTo != null) {
                            bx = returnTo.getX() + 0.5;
                            by = returnTo.getY() + 0.7;
                            bz = returnTo.getZ() + 0.5;
                            }
                        toolChanger.start(t, tx, ty, tz, bx, by, bz, hatch.getX() + 0.5, hatch.getZ() + 0.5, lay.topY() + 1.0, park,
                                Math.min(2.0, 0.5 + 0.05 * bps), Math.min(2.5, 0.5 + 0.05 * bps), demo);
                        // The recorded head moves to the return spot now and its bite is dropped,
                        // so the dig resumes there once the trip ends.
                        if (returnTo != null) {
                            drillPos = returnTo;
                            drillBite = null;
                            }
                        if (t == Tool.PUMP) {
                            pumpTrips++;
                            }
                        syncToClient();
                        setChanged();
                        return true;
                        }
            return false;
        }

    /** Pump trips started. */
public int pumpTrips() {
        return pumpTrips;
    }

    /** Advances the running tool trip. */
private void tickTrip() {
        // Syncs only when the changer reports a change worth showing, but marks dirty every tick
        // because the trip state is saved.
        if (toolChanger.tick()) {
            syncToClient();
            }
        setChanged();
        }

public void setOwner(@Nullable UUID owner, String name) {
        this.owner = owner;
        ownerName = name;
        setChanged();
        }

public UpgradeEffects effects() {
        // Built from the current slots once and reused until onUpgradesChanged or setTier clears
        // it.
        if (effects == null) {
            effects = UpgradeEffects.of(upgradeStacks());
            }
        return effects;
    }

private List<ItemStack> upgradeStacks() {
        List<ItemStack> list = new ArrayList<>();
        for (int i = 0; i < upgrades.getSlots(); i++) {
            list.add(upgrades.getStackInSlot(i));
            }
        return list;
    }

// ===== area, speed, energy =====

/** The largest allowed area side: the tier's base area, or more with upgrades. */
public int maxArea() {
        // Upgrades can only raise the limit: with a tier base of 16, an upgrade maximum of 0 or 12
        // still gives 16, and 48 gives 48.
        return Math.max(stats().baseArea(), effects().maxArea());
    }

public double blocksPerSecond() {
        // Base tier speed scaled by the upgrades' multiplier; this same rate drives the digging
        // bank, fill-back, trip speeds and bite size.
        return stats().baseSpeed() * effects().speedMultiplier();
    }

/**
 * Bite shape at the current rate, {blocks per layer, layers}: about a quarter second of work
 * per bite; four or more blocks split into two layers.
 */
public int[] biteShape() {
        // About a quarter second of blocks per bite. Example: 20 blocks per second gives 5 blocks,
        // which is 4 or more, so 2 layers of 3 (rounded up). At 8 per second it is 2 blocks in 1
        // layer, and at 1 per second it rounds to 0, which is raised to 1.
        int blocks = Math.max(1, (int) Math.round(blocksPerSecond() / 4));
        int depth = blocks >= 4 ? 2 : 1;
        return new int[] {(blocks + depth - 1) / depth, depth};
    }

    /** Drill 0's bite depth. */
public int cursorDepth() {
        return cursor.depth();
    }

public int cursorY(int d) {
        // Drill d's cursor layer; d 0 is the main cursor, higher indexes read the extras.
        return cursorOf(d).y();
    }

public int cursorDepth(int d) { return cursorOf(d).depth(); }

public boolean cursorDone(int d) {
        return cursorOf(d).isDone();
    }

/** Cursors in use: drill 0 plus the extras. */
public int drillCursors() {
                    // Counts the extras that exist, which can differ from drillsFor in the middle
                    // of a split.
                    return 1 + extraDrills.size();
                }

    /** Has MOVE_TICKS passed since the last move? A clock that went backwards counts as due. */
private boolean moveDue(long moved) {
        // MIN_VALUE means the head never moved, so the first move is due at once. Example: moved
        // at 100, a move at 104 waits and one at 105 goes. A time below the last move counts as
        // due too.
        return moved == Long.MIN_VALUE || level == null || level.getGameTime() - moved >= MOVE_TICKS
                || level.getGameTime() < moved;
    }

/**
 * Null means drill 0, whose bite lives in a field of this class; any other drill keeps its bite on
 * its ExtraDrill.
 */
private void clearBite(@Nullable ExtraDrill x) {
            if (x == null) {
                drillBite = null;
                } else {
                x.bite = null;
                }
        }

    /** Moves drill 0's head, at most once per MOVE_TICKS. */
private void moveDrill0(BlockPos p) {
        // A head that is not placed yet is placed without waiting.
        if (drillPos == null || moveDue(drillMoved)) {
            drillPos = p;
            drillBite = null;
            drillMoved = level != null ? level.getGameTime() : 0L;
            }
        }

    /** Per-block energy after upgrade multipliers. */
public int energyPerBlock() {
        // Example: 40 FE per block with an energy multiplier of 1.5 gives 60.
        return (int) Math.round(ServerConfig.get(ServerConfig.INSTANCE.energyPerBlock)
                        * effects().energyMultiplier());
    }

/** Energy used per tick while digging, summed over the working drills. */
public int energyPerTick() {
        // Only the DIGGING status reports a draw; every other status reports 0.
        if (status() != Status.DIGGING) {
            return 0;
            }
        // Example: 60 FE per block at 8 blocks per second with 2 active drills gives 60 × 8 / 20 ×
        // 2 = 48 FE per tick.
        return (int) Math.round(
                energyPerBlock() * blocksPerSecond() / 20.0 * activeDrills());
    }

// ===== derived display status =====

public Status status() {
        // The order below is the priority: removal first, then an unformed shell, then the
        // FINISHED phase, stopped, the sleep reason, a blocked frame, a chunk wait, frame
        // building, a tool trip, fill-back and the recheck.
        if (frameRemoving) {
            return Status.REMOVING_FRAME;
            }
        if (!formed) {
            return Status.NOT_FORMED;
            }
        if (phase == Phase.FINISHED) {
            // A stopped rig at FINISHED with a recheck queued shows RECHECKING; while it still
            // runs it shows FINISHED.
            return running || !recheck.pending() ? Status.FINISHED : Status.RECHECKING;
            }
        if (!running) {
            return Status.STOPPED;
            }
        switch (sleep) {
                case NO_POWER -> { return Status.NO_POWER; }
                // The same full-buffer sleep reads as SILO_FULL once silos are linked.
                case OUTPUT_FULL -> { return linkedSilos().isEmpty() ? Status.OUTPUT_FULL : Status.SILO_FULL; }
                case REDSTONE -> {
                    return Status.REDSTONE_OFF;
                    }
                case AREA_TOO_BIG -> {
                    return Status.AREA_TOO_BIG;
                    }
                case TANKS_FULL -> {
                    return Status.TANKS_FULL;
                    }
                default -> {}
                }
            if (frameBlockedAt != null) {
                return Status.FRAME_BLOCKED;
                }
            if (waitingForChunk) {
                return Status.WAITING_FOR_CHUNK;
                }
            // A running rig in IDLE is one tick away from BUILDING_FRAME, so it shows as building.
            if (phase == Phase.BUILDING_FRAME || phase == Phase.IDLE) {
                return frameDamaged ? Status.FRAME_DAMAGED : Status.BUILDING_FRAME;
                }
            // Only a moving trip shows here; a tool holding at the hatch falls through to the
            // later statuses.
            if (toolChanger.tripping()) {
                return Status.CHANGING_TOOL;
                }
            if (phase == Phase.FILLING_BACK) {
                return fillNeeds != null ? Status.FILL_BACK_NEEDS_ITEMS : Status.FILLING_BACK;
                }
            if (recheck.pending()) {
                return Status.RECHECKING;
                }
            if (recheck.state() == Recheck.State.LEFTOVERS) {
                return Status.DIGGING_LEFTOVERS;
                }
            return Status.DIGGING;
        }

/** Leftover blocks the recheck still has queued. */
public int leftoversToDig() {
                    return recheck.left();
                }

public Recheck recheckState() {
                    return recheck;
                }

public void setTestRecheck(@Nullable Boolean on) {
                    testRecheck = on;
                }

public void setTestLakeLimit(int sources) {
                    testLakeLimit = sources;
                }

public LakeDrain lake() {
                    return lake;
                }

public @Nullable BlockPos frameBlockedAt() {
                    return frameBlockedAt;
                }

// ===== area validation =====

/**
 * Re-checks the shell and forms or unforms the rig to match.
 */
public void recheck() {
        // Does nothing on the client. A valid shape re-forms only when this rig was not formed or
        // its layout or ports changed, so repeated calls on an unchanged rig leave it alone. An
        // invalid shape unforms a formed rig, and for an unformed one only the registry entry is
        // refreshed.
        if (!(level instanceof ServerLevel level)) {
            return;
            }
        // explain() is the plain shape check plus the shared-shell test.
        RigShape.Result r = explain();
        if (r.formed()) {
            boolean changed = !formed || !r.layout().equals(layout) || !r.ports().equals(ports);
            if (changed) {
                form(r);
                }
            } else if (formed) {
            unform();
            } else {
            // Not formed: still refresh the registry entry.
            updateRegistry();
            }
        // Hologram code is told the outcome on every call, even when nothing changed.
        Holograms.onRecheck(level, worldPosition, formed);
        }

/**
 * Runs the shape check and, on the server, turns a valid result into a failure when another rig's
 * registered shell overlaps this one's shell box. The failure keeps the tier, layout and ports,
 * carries the other controller's position and the SHARED_SHELL message.
 */
public RigShape.Result explain() {
        RigShape.Result r = RigShape.check(level, worldPosition,
                getBlockState().getValue(QuarryControllerBlock.FACING));
        if (r.formed() && level instanceof ServerLevel level) {
            BlockPos other = RigRegistry.get(level).sharedShell(worldPosition, r.layout().shellBox());
            if (other != null) {
                r = new RigShape.Result(false, r.tier(), r.layout(),
                        Component.translatable(SHARED_SHELL),
                        other, r.ports(), 1);
                }
            }
        return r;
        }

/** Did this result fail because another rig already owns part of the shell? */
public static boolean isSharedShell(RigShape.Result r) {
        // Matches on the error's translation key, so it only recognises results built by explain.
        return !r.formed() && r.error() != null
                        && r.error().getContents() instanceof TranslatableContents t
                        && SHARED_SHELL.equals(t.getKey());
        }

/**
 * Unlinks the old ports before the list is replaced and links the new ones to this controller.
 * Only a rig that was not formed before is forced to stop and plays the sound; re-forming a formed
 * rig keeps it running.
 */
private void form(RigShape.Result r) {
        boolean wasFormed = formed;
        // This still uses the old port list, so ports dropped from the shape stop pointing here.
        unlinkPorts();
        formed = true;
        layout = r.layout();
        if (tier != r.tier()) {
            // A tier change resizes the handlers, and items in slots that no longer exist go to
            // held.
            setTier(r.tier());
            }
        ports.clear();
        ports.addAll(r.ports());
        siloLinksCache = null;
        for (BlockPos p : ports) {
            if (level.getBlockEntity(p) instanceof PortBlockEntity port) {
                port.link(worldPosition);
                }
            }
        if (!wasFormed) {
            running = false; // newly (re)formed rigs start stopped
            level.playSound(null, worldPosition, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS,
                    1.0F, 0.7F);
            }
        // The new port set may carry a different signal, so the next working tick reads it again.
        redstoneKnown = false;
        // The layout may have moved, so every cached piece of geometry is rebuilt on demand.
        invalidateCaches();
        updateRegistry();
        updateActiveState();
        updateComparators();
        syncToClient();
        setChanged();
        if (level instanceof ServerLevel level) {
            // Conveyor lines are told about the new ports.
            ConveyorLines.portsChanged(level, ports);
            }
        }

/**
 * Stops a formed rig, unlinks and forgets its ports, releases its chunks and clears its registry
 * claim and shell. Frame, cursors, buffer and energy are kept.
 */
public void unform() {
        if (!formed) {
            return;
            }
        formed = false;
        running = false;
        sleep = Sleep.NONE;
        unlinkPorts();
        // Copied before clearing so conveyor lines can still be told which ports went away.
        List<BlockPos> oldPorts = List.copyOf(ports);
        ports.clear();
        siloLinksCache = null;
        releaseChunks();
        updateRegistry();
        updateActiveState();
        syncToClient();
        setChanged();
        if (level instanceof ServerLevel level) {
            // Conveyor lines drop the old ports.
            ConveyorLines.portsChanged(level, oldPorts);
            }
        }

/**
 * Only ports still pointing at this controller are cleared, so a port already linked to another
 * rig keeps its link.
 */
private void unlinkPorts() {
        for (BlockPos p : ports) {
            if (level.getBlockEntity(p) instanceof PortBlockEntity port
                        && worldPosition.equals(port.controllerPos())) {
                port.link(null);
                }
            }
        }

/**
 * Resizes the upgrades first, then the buffer. Upgrade items pushed out land in held beside mined
 * drops, and flushHeld later moves them into the buffer like any other held stack.
 */
private void setTier(RigTier newTier) {
        tier = newTier;
        TierStats d = newTier.defaults;
        // Items in slots that no longer exist go to the held list rather than being deleted.
        upgrades = resize(upgrades, d.upgradeSlots(), this::makeUpgrades, held);
        // The resized upgrade handler may hold fewer upgrades, so effects and the enchanted tool
        // are rebuilt on next use.
        effects = null;
        toolCache = null;
        buffer = resize(buffer, d.bufferSlots(), this::makeBuffer, held);
        }

/**
 * Copies stacks slot by slot into a fresh handler from the factory, so the new handler carries
 * this class's callbacks. Example: shrinking 9 slots to 6 moves slots 6..8 into the overflow list
 * in slot order.
 */
private static ItemStackHandler resize(ItemStackHandler old, int size,
                                                     IntFunction<ItemStackHandler> factory, List<ItemStack> overflow) {
                        // An unchanged size keeps the old handler and its contents as they are.
                        if (old.getSlots() == size) {
                            return old;
                            }
                        ItemStackHandler fresh = factory.apply(size);
                        for (int i = 0; i < old.getSlots(); i++) {
                            ItemStack s = old.getStackInSlot(i);
                            if (s.isEmpty()) {
                                continue;
                                }
                            if (i < size) {
                                // Set directly, so the fresh handler's per-slot limit is not
                                // checked here.
                                fresh.setStackInSlot(i, s);
                                } else {
                                overflow.add(s);
                                }
                            }
                        return fresh;
                    }

// ===== lifecycle =====

public boolean start(@Nullable Player player) {
        // Refuses when unformed, already running, or not on the server.
        if (!formed || running || !(level instanceof ServerLevel level)) {
            return false;
            }
        // A fully dug rig with no fill-back owed only tells the player; a stop-level change or a
        // recheck is what reopens it.
        if (phase == Phase.FINISHED && allDrillsDone() && !fillBackPending()) {
            tell(player, Component.translatable("message.colossalquarry.already_finished"));
            return false;
            }
        RigRegistry registry = RigRegistry.get(level);
        // A non-null result is another controller whose registered claim collides with this area
        // or shell; its position goes into the message.
        BlockPos other = registry.overlapping(worldPosition, claimedArea(), layout.shellBox());
        if (other != null) {
            tell(player, Component.translatable("message.colossalquarry.area_overlap",
                    other.getX(), other.getY(), other.getZ()));
            return false;
            }
        running = true;
        sleep = Sleep.NONE;
        frameBlockedAt = null;
        // Starting ends any removal in progress; the frame walk below rebuilds whatever was taken
        // down.
        frameRemoving = false;
        rebuildAfterRemoving = false;
        framePiece = null;
        // Every start walks the frame from piece 0. Standing pieces are skipped at no cost, so a
        // complete frame passes straight to DIGGING, or to FINISHED and then fill-back when every
        // drill is done.
        phase = Phase.BUILDING_FRAME;
        frameIndex = 0;
        redstoneKnown = false;
        // This can put the rig straight to sleep with AREA_TOO_BIG if upgrades were removed since
        // the area was set.
        checkAreaAllowed();
        updateRegistry();
        updateChunks();
        updateActiveState();
        syncToClient();
        setChanged();
        return true;
        }

public void stop() {
        if (!running) {
            return;
            }
        // Ships to the silos one last time while running is still true.
        if (level instanceof ServerLevel level && !linkedSilos().isEmpty()) {
            SiloTransfer.transfer(level, this, linkedSilos());
            }
        running = false;
        sleep = Sleep.NONE;
        frameBlockedAt = null;
        waitingForChunk = false;
        if (!frameRemoving) {
            framePiece = null; // a piece mid-animation would be stranded
            }
        // During removal the chunks are kept, because tickRemove still walks the frame and
        // releases them itself when done.
        if (!frameRemoving) {
            releaseChunks();
            }
        updateRegistry();
        updateActiveState();
        syncToClient();
        setChanged();
        }

/**
 * Each side is clamped to 3..maxArea(); with a maximum of 32, a request of 50 × 2 becomes 32 × 3.
 * A size unchanged after clamping, or one whose claim would overlap another rig, is dropped
 * without a message.
 */
public void setArea(int width, int length) {
        if (running || frameRemoving) {
            return; // stop first
            }
        int max = maxArea();
        width = Math.max(3, Math.min(max, width));
        length = Math.max(3, Math.min(max, length));
        if (width == areaWidth && length == areaLength) {
            return;
            }
        // Re-run the overlap check at the candidate size - same rule as start.
        if (level instanceof ServerLevel && layout != null) {
            BlockPos other = RigRegistry.get((ServerLevel) level)
                    .overlapping(worldPosition, layout.claimedArea(width, length, level.getMinBuildHeight()),
                            layout.shellBox());
            if (other != null) {
                return;
                }
            }
        // A resize restarts the dig.
        if (frameBuilt || cursor.isStarted() || phase != Phase.IDLE) {
        resetDig();
        } // Clears now, the frame rebuilds when someone starts us.
        areaWidth = width;
        areaLength = length;
            // Area, strips, chunks and frame positions all depend on the size.
            invalidateCaches();
        updateRegistry(); // claim follows the new footprint
        syncToClient();
        setChanged();
        }

/**
 * Leaves the area size alone; callers set the new size afterwards and then invalidate the caches.
 */
private void resetDig() {
            // Only loaded frame blocks are cleared, and the frame version goes back to current.
            removeFrame();
            wetY = Integer.MIN_VALUE;
            pumpY = Integer.MIN_VALUE;
            pumpDone = false;
            lake.reset();
            recheck.cancel();
        // A new hole cancels any tool trip.
        toolChanger.reset();
        // The cursor restarts in the mode the current upgrades ask for.
        cursor.reset(wantedMode());
            extraDrills.clear();
            drillsFor = 1;
            fillBack.clear();
            phase = Phase.IDLE;
            progress = 0;
            drillPos = null;
        }

/** Sets the lowest Y to dig to - null digs to the bottom of the world. */
public void setStopAtY(@Nullable Integer y) {
        // Values at or below the world minimum clear the floor, and values above topY are capped
        // to it. Example with minimum -64 and top 70: -64 gives null, 100 gives 70, 12 stays 12.
        if (level == null) {
            return;
            }
        Integer clamped = y != null && y > level.getMinBuildHeight()
                        ? Math.min(y, topY()) : null;
        // An unchanged floor skips the cache reset and the reopen.
        if (Objects.equals(clamped, stopAtY)) {
            return;
            }
        stopAtY = clamped;
        invalidateCaches();
        // A leftover queue or scan built for the old floor starts over.
        if (recheck.state() == Recheck.State.LEFTOVERS || recheck.scanning()) {
            recheck.due();
            }
        // A finished rig reopens every cursor so the new floor can be dug. It resumes at DIGGING
        // if the frame stands, or at IDLE otherwise, and still needs a start.
        if (phase == Phase.FINISHED) {
            cursor.reopen();
            for (ExtraDrill x : extraDrills) { x.cursor.reopen(); }
            phase = frameBuilt ? Phase.DIGGING : Phase.IDLE;
            }
        setChanged();
        }

public void cycleRedstoneMode() {
                                                                    // Moves to the next mode and clears a redstone sleep
                                                                    // directly. The next working tick reads the ports
                                                                    // and sleeps again if the new mode still refuses the
                                                                    // signal.
                                                                    redstoneMode = redstoneMode.next();
                                                                    redstoneKnown = false;
                                                                    if (sleep == Sleep.REDSTONE) {
                                                                        sleep = Sleep.NONE;
                                                                        }
                                                                    setChanged();
                                                                }

// ===== frame removal =====

public void removeFrameButton() {
        // Only for a stopped rig with a layout that isn't already removing its frame.
        if (running || frameRemoving || layout == null) {
            return;
            }
        startRemoving(false);
        }

/**
 * rebuild true makes tickRemove put the frame back up afterwards if the rig is running.
 */
private void startRemoving(boolean rebuild) {
            frameRemoving = true;
            rebuildAfterRemoving = rebuild;
            removeIndex = frame().size() - 1; // remove in reverse build order
            framePiece = null;
            lastPieceOff = Long.MIN_VALUE; // first break is due immediately
            frameBlockedAt = null;
            toolChanger.reset(); // no tool trip during removal
            // Removal counts as active for the block state, and the chunk set is refreshed for the
            // walk.
            updateActiveState();
            updateChunks();
            syncToClient();
            setChanged();
        }

/**
 * Replaces a legacy frame: takes it down piece by piece, then rebuilds it.
 */
private void upgradeFrame() {
        // A current frame, or one already coming down, is left alone.
        if (frameRemoving || frameVersion != RigLayout.FRAME_LEGACY) {
            return;
            }
        startRemoving(true);
        }

/**
 * Removes every loaded frame block at once.
 */
private void removeFrame() {
        // Unlike tickRemove this clears every loaded piece in one call without energy, sound or
        // particles. Unloaded pieces stay standing, yet frameGone still resets the frame to
        // unbuilt.
        if (level == null || layout == null) {
            return;
            }
        removingFrame = true; // keeps onFrameBroken from reacting
        try {
            for (BlockPos p : frame()) {
                // Only gantry frame blocks are cleared, so anything placed on a frame spot since
                // is left as it is.
                if (level.isLoaded(p) && level.getBlockState(p).is(ModContent.GANTRY_FRAME.get())) {
                    level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
            } finally {
            removingFrame = false;
            }
        frameGone();
        // The registry's frame box changes with the version and leg data that frameGone just
        // reset.
        updateRegistry();
        }

/**
 * Resets to an unbuilt frame of the current version. Nulling legBottoms makes the next build
 * survey the legs again, and both frame caches are dropped because the positions depend on them.
 */
private void frameGone() {
        frameBuilt = false;
        frameIndex = 0;
        frameDamaged = false;
        framePiece = null;
        frameVersion = RigLayout.FRAME_V2;
        legBottoms = null;
        frameCache = null;
        frameSetCache = null;
        }

/**
 * A frame block was broken by something else: mark the frame damaged and build it again.
 */
public void onFrameBroken(BlockPos pos) {
        // Ignored while this rig clears its own blocks, during removal, once the dig is finished,
        // and before any build started.
        if (removingFrame || frameRemoving || phase == Phase.FINISHED) {
            return;
            }
        if (!frameBuilt && phase != Phase.BUILDING_FRAME) {
            return;
            }
        // A frame block that isn't one of this rig's positions doesn't matter here.
        if (!frameSet().contains(pos)) {
            return;
            }
        // The walk restarts from piece 0, and standing pieces are skipped, so only the missing
        // ones cost energy.
        frameDamaged = true;
        frameBuilt = false;
        frameIndex = 0;
        // Digging pauses for the rebuild; other phases such as FILLING_BACK keep their phase.
        if (phase == Phase.DIGGING) {
            phase = Phase.BUILDING_FRAME;
            }
        syncToClient();
        setChanged();
        }

    /** Called once the frame is complete. */
private void onFrameBuilt() {
            }

/**
 * Server ticker for the controller.
 */
public static void serverTick(Level level, BlockPos pos, BlockState state, QuarryControllerBlockEntity be) {
        // The cast relies on this ticker being called with a server level.
        be.tick((ServerLevel) level);
        }

/**
 * Order per tick: silo shipping, frame removal, the finished-rig recheck, the formed/running/sleep
 * guard, redstone, the staggered shape check, the frame cooldown and then the phase dispatch.
 */
private void tick(ServerLevel level) {
        // Shipping runs before the sleep check, so a formed running rig ships even while asleep.
        if (formed && running && (level.getGameTime() + worldPosition.asLong()) % SiloTransfer.INTERVAL == 0L
                            && !linkedSilos().isEmpty()) {
                        // Ships to linked silos every 10 ticks, staggered by position.
                        SiloTransfer.transfer(level, this, linkedSilos());
                        }
            // During removal the rest of the tick is skipped, whether the rig runs or not.
            if (frameRemoving) {
                tickRemove(level);
                return;
                }
            // A finished rig only ticks for the recheck.
            if (formed && !running && phase == Phase.FINISHED) {
                if (recheck.pending()) {
                    tickFinishedRecheck(level);
                    } else {
                    // With no recheck left, the block state is refreshed so ACTIVE can drop.
                    updateActiveState();
                    }
                return;
                }
            // Any sleep ends the tick here, and nothing later in this tick clears it; callbacks
            // such as arriving energy, buffer room, a port flip, drained tanks or an upgrade
            // change do.
            if (!formed || !running || sleep != Sleep.NONE) {
                return;
                }
            // The ports are read only when the signal is marked unknown; they flag flips through
            // onRedstoneChanged.
            if (!redstoneKnown) {
                refreshRedstone();
                }
            // A refused signal sleeps without an energy need, and the next port flip wakes the
            // rig.
            if (!redstoneMode.allows(redstonePowered)) {
                goToSleep(Sleep.REDSTONE, 0);
                return;
                }
            workTicks++;
            brokenLastTick = 0;
            // The offset is the low six bits of the packed position, so it lies in 0..63, below
            // the 100-tick interval. Example: an offset of 37 checks at game times 37, 137, 237
            // and so on.
            if (level.getGameTime() % VALIDATE_INTERVAL == (worldPosition.asLong() & 63)) {
                // Periodic check of this rig's own shape.
                RigShape.Result r = RigShape.checkOne(level, worldPosition, layout, tier);
                if (!r.formed()) {
                    // A broken shell stops and unforms the rig at once.
                    unform();
                    return;
                    }
                }
            // A blocked frame waits FRAME_BLOCKED_RETRY working ticks here before tickFrame
            // retries the same piece.
            if (frameCooldown > 0) {
                frameCooldown--;
                return;
                }
            switch (phase) {
                case IDLE -> {
                    phase = Phase.BUILDING_FRAME;
                    // The walk restarts at piece 0 so every piece is checked.
                    frameIndex = 0;
                    }
                case BUILDING_FRAME -> tickFrame(level);
                case DIGGING -> {
                    // While a tool trip runs, the trip owns the tick and no drill digs.
                    if (toolTrip()) { tickTrip(); break; }
                    tickDig(level);
                    }
                case FINISHED -> {
                    // A running rig that reaches FINISHED moves on to fill-back if owed, and stops
                    // otherwise; the frame stays standing.
                    if (fillBackPending()) {
                        phase = Phase.FILLING_BACK;
                        } else {
                        stop();
                        }
                    }
                case FILLING_BACK -> tickFillBack(level);
                }
            // brokenLastTick was reset above, so the peak only counts this tick's work.
            maxBrokenInATick = Math.max(maxBrokenInATick, brokenLastTick);
            // Syncs drill movement after all work, when due.
            syncDrillIfDue(level);
        }

/** Ticks between frame pieces, from the config's frame blocks per second. */
private static int pieceTicks() {
        // Example: 4 frame blocks per second gives 5 ticks per piece; 30 per second would give 0,
        // so it is raised to 1.
        return Math.max(1, 20 / ServerConfig.get(ServerConfig.INSTANCE.frameBlocksPerSecond));
    }

/**
 * One call finishes the piece animated on an earlier tick and starts at most one new piece. The
 * walk from frameIndex skips standing frame blocks up to skipsPerTick, waits on unloaded chunks,
 * and stops with frameBlocked on a shell or on a block that can't or may not be broken. A
 * breakable block is broken right away, and the frame block goes in once its animation time has
 * passed.
 */
private void tickFrame(ServerLevel level) {
                        // A current-version frame needs its leg lengths before its positions are
                        // known; legacy frames skip the survey.
                        if (frameVersion == RigLayout.FRAME_V2 && legBottoms == null && !surveyLegs(level)) {
                            return; // a leg bottom is still waiting on its chunk
                            }
                        long now = level.getGameTime();
            if (framePiece != null) {
                if (now - framePieceTime < pieceTicks()) {
                    return; // let the animation finish before the next piece
                    }
                // placePiece can fail on an unloaded chunk, a spot refilled with something solid,
                // or too little energy. frameIndex then stays, so the walk below comes back to the
                // same position and starts its animation again.
                BlockPos p = framePiece;
                framePiece = null;
                if (placePiece(level, p)) {
                    frameIndex++;
                    }
                }
            List<BlockPos> frame = frame();
            // Frame blocks already in place are skipped, up to the skip budget per tick.
            int looked = 0;
            int skipCap = stats().skipsPerTick();
            while (frameIndex < frame.size()) {
                BlockPos p = frame.get(frameIndex);
                // An unloaded piece halts the walk and asks for its chunk.
                if (!level.isLoaded(p)) {
                    waitingForChunk = true;
                    wantChunk(p);
                    return;
                    }
                waitingForChunk = false;
                BlockState s = level.getBlockState(p);
                if (s.is(ModContent.GANTRY_FRAME.get())) {
                    frameIndex++; // no move - no spawn, no energy, no time
                    // Example: with 8 skips per tick, a run of 20 standing pieces takes three
                    // ticks to pass.
                    if (++looked >= skipCap) {
                        return;
                        }
                    continue;
                    }
                // Read here only for the energy check; placePiece pays it.
                int cost = ServerConfig.get(ServerConfig.INSTANCE.energyPerFrameBlock);
                BlockHandler.Verdict verdict = null;
                if (inAnyShell(level, p)) {
                    // Never build into a rig shell.
                    frameBlocked(p);
                    return;
                    }
                if (!s.canBeReplaced()) {
                    // Replaceable blocks give way; anything else must be breakable and allowed.
                    verdict = BlockHandler.classify(level, p, s, true,
                            ServerConfig.get(ServerConfig.INSTANCE.skipBlockEntities));
                    // Skip, fluid and every other non-BREAK verdict block the build; only a
                    // breakable block may be cleared for the frame.
                    if (verdict != BlockHandler.Verdict.BREAK) { frameBlocked(p); return; }
                    if (ServerConfig.get(ServerConfig.INSTANCE.respectClaims)
                            && !BlockHandler.breakAllowed(level, p, s, standInPlayer(), tool())) {
                        // A protected block in the frame's way blocks the build.
                        frameBlocked(p); return;
                        }
                    // The broken block's drops need room, so held must be empty first.
                    if (!held.isEmpty()) {
                        flushHeld();
                        if (!held.isEmpty()) {
                            goToSleep(Sleep.OUTPUT_FULL, 0);
                            return;
                            }
                        }
                    }
                // The sleep's wake threshold is one piece's cost, and nothing is broken until that
                // much is stored.
                if (energy.stored < cost) {
                    goToSleep(Sleep.NO_POWER, cost);
                    return;
                    }
                // Break the block now; the piece is placed once its animation finishes.
                if (verdict == BlockHandler.Verdict.BREAK) {
                    // Counted in blocksMined like a drilled block.
                    BlockHandler.remove(this, p, s, verdict, true);
                    blocksMined++;
                    }
                // The piece now animates; a later call places it once pieceTicks have passed.
                framePiece = p;
                framePieceTime = now;
                framePieceOff = false;
                frameBlockedAt = null;
                syncToClient();
                setChanged();
                return;
                }
            // Frame complete.
            frameBuilt = true;
            frameDamaged = false;
            frameBlockedAt = null;
            frameTimer = 0;
            // A frame rebuilt around a fully dug hole goes straight to FINISHED, where the tick
            // then starts fill-back or stops.
            phase = allDrillsDone() ? Phase.FINISHED : Phase.DIGGING;
            onFrameBuilt();
            updateRegistry();
            syncToClient();
            setChanged();
        }

private void frameBlocked(BlockPos p) {
            frameBlockedAt = p;
            // The blocked position stays shown while the cooldown runs.
            frameCooldown = FRAME_BLOCKED_RETRY;
        }

/**
 * True when the spot ends up holding a frame block, false to make the walk revisit it. Energy is
 * charged only when a block is placed.
 */
private boolean placePiece(ServerLevel level, BlockPos p) {
                        if (!level.isLoaded(p)) {
                                        return false;
                                    }
                        // Already a frame block there: counts as placed.
                        BlockState s = level.getBlockState(p);
                        if (s.is(ModContent.GANTRY_FRAME.get())) {
                            return true;
                            }
                        int cost = ServerConfig.get(ServerConfig.INSTANCE.energyPerFrameBlock);
                        if (!s.canBeReplaced() || energy.stored < cost) {
                            return false; // retried from the walk on a later tick
                            }
                        level.setBlock(p, ModContent.GANTRY_FRAME.get().defaultBlockState(), Block.UPDATE_ALL);
                        energy.stored -= cost;
                        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.getX() + 0.5, p.getY() + 0.1,
                                        p.getZ() + 0.5, 7, 0.32, 0.05, 0.32, 0.12);
                        level.playSound(null, p, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.7F,
                                        0.75F + level.random.nextFloat() * 0.2F);
                        setChanged();
                        return true;
                    }

/**
 * Takes the frame down one piece at a time, in reverse build order.
 */
private void tickRemove(ServerLevel level) {
                        // Takes down one piece per pieceTicks, walking frame() backwards from
                        // removeIndex. Removal costs no energy.
                        long now = level.getGameTime();
            // MIN_VALUE means nothing has come down yet, so the first break happens at once.
            if (lastPieceOff != Long.MIN_VALUE && now - lastPieceOff < pieceTicks()) {
                return;
                }
            List<BlockPos> frame = frame();
            // Missing pieces are skipped, up to the skip budget per tick.
            int looked = 0;
            int skipCap = stats().skipsPerTick();
            while (removeIndex >= 0) {
                if (removeIndex >= frame.size()) {
                    // The frame list got shorter - jump to its end.
                    removeIndex = frame.size() - 1;
                    continue;
                    }
                BlockPos p = frame.get(removeIndex);
                if (!level.isLoaded(p)) {
                    waitingForChunk = true;
                    wantChunk(p);
                    return;
                    }
                waitingForChunk = false;
                // The index moves before the state check, so a missing piece and a removed piece
                // both advance it.
                removeIndex--;
                if (!level.getBlockState(p).is(ModContent.GANTRY_FRAME.get())) {
                    if (++looked >= skipCap) {
                        return;
                        }
                    continue; // gone already
                    }
                // The guard keeps this break from being reported back as frame damage.
                removingFrame = true;
                try {
                    level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    } finally {
                    removingFrame = false;
                    }
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.getX() + 0.5, p.getY() + 0.1,
                        p.getZ() + 0.5, 5, 0.32, 0.05, 0.32, 0.1);
                level.playSound(null, p, SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS, 0.6F,
                        0.8F + level.random.nextFloat() * 0.2F);
                // The removed piece is synced with framePieceOff true so clients animate it coming
                // down.
                framePiece = p;
                framePieceTime = now;
                framePieceOff = true;
                lastPieceOff = now;
                syncToClient();
                setChanged();
                return;
                }
            // Removal is done.
            frameRemoving = false;
            boolean rebuild = rebuildAfterRemoving;
            rebuildAfterRemoving = false;
            waitingForChunk = false;
            frameGone();
            // An upgrade rebuild goes back to BUILDING_FRAME only if the rig runs; otherwise the
            // phase drops to IDLE, unless the dig was FINISHED, which stays.
            if (rebuild && running) {
                phase = Phase.BUILDING_FRAME; // the frame goes back up
                } else if (phase != Phase.FINISHED) {
                phase = Phase.IDLE;
                }
            if (!running) {
                // A stopped rig kept its chunks only for the removal.
                releaseChunks();
                }
            updateRegistry();
            updateActiveState();
            syncToClient();
            setChanged();
        }

/**
 * Finds how far down each frame leg reaches: to the ground, or to a shell in its way.
 * Returns false while a needed chunk is unloaded.
 */
private boolean surveyLegs(ServerLevel level) {
                        // For each leg column the leg walks down from its top V while the next
                        // block down is outside this rig's shell and any other shell. If it
                        // reaches V 0 it goes on below the layout until isGround, another shell or
                        // the world bottom stops it. Example: origin Y 64 and nothing in the way,
                        // so V 0 gives Y 64; Y 63 is air and Y 62 is stone, so the bottom is 63.
                        RigLayout lay = layout;
                        int[][] legs = lay.legColumns(areaWidth, areaLength);
                        int[] bottoms = new int[legs.length];
                        int topV = lay.legTopV(RigLayout.FRAME_V2);
                        for (int i = 0; i < legs.length; i++) {
                            int u = legs[i][0], w = legs[i][1];
                            BlockPos top = lay.at(u, topV, w);
                            // Only the top of each leg is checked for loading before the walk.
                            if (!level.isLoaded(top)) {
                                waitingForChunk = true;
                                wantChunk(top);
                                return false;
                                }
                            if (lay.inShell(u, topV, w) || inOtherShell(level, top)) {
                                bottoms[i] = top.getY() + 1; // the leg's top is inside a shell: no leg
                                continue;
                            }
                            int v = topV;
                            while (v > 0 && !lay.inShell(u, v - 1, w)
                                            && !inOtherShell(level, lay.at(u, v - 1, w))) {
                                v--;
                            }
                            int y = lay.origin().getY() + v;
                            if (v == 0) {
                                // Reached the layout's base: go on down to the ground.
                                BlockPos.MutableBlockPos m = top.mutable();
                                while (y - 1 >= level.getMinBuildHeight()) {
                                    m.setY(y - 1);
                                    if (isGround(level, m) || inOtherShell(level, m)) {
                                        break;
                        }
                        y--;
                }
            }
            bottoms[i] = y;
                        }
                    waitingForChunk = false;
                    // Leg data changes the frame positions, so both frame caches are dropped and
                    // the registry's frame box is refreshed.
                    legBottoms = bottoms;
                    frameCache = null;
                    frameSetCache = null;
                    updateRegistry();
                    setChanged();
                    return true;
                }

/** Whether a frame leg stops on this block. */
private boolean isGround(ServerLevel level, BlockPos pos) {
                    // Air, fluids, replaceable blocks and the NOT_GROUND tag never stop a leg.
                    // Blocks the drills would skip or may not break do stop it, and a breakable
                    // block stops it only if its top face is sturdy.
                    BlockState s = level.getBlockState(pos);
                    if (s.isAir() || !s.getFluidState().isEmpty() || s.canBeReplaced()
                            || s.is(ModContent.NOT_GROUND)) {
                        return false;
                        }
                    BlockHandler.Verdict v = BlockHandler.classify(level, pos, s, true,
                            ServerConfig.get(ServerConfig.INSTANCE.skipBlockEntities));
                    if (v != BlockHandler.Verdict.BREAK) {
                        return true; // blocks we won't break stop the leg
                        }
                    if (ServerConfig.get(ServerConfig.INSTANCE.respectClaims)
                            && !BlockHandler.breakAllowed(level, pos, s, standInPlayer(), tool())) {
                        return true; // protected blocks stop it too
                        }
                    return s.isFaceSturdy(level, pos, Direction.UP);
                }

/** Is this block in a shell that isn't ours? */
private boolean inOtherShell(ServerLevel level, BlockPos pos) {
                    // Linear scan over every registered rig; entries without a shell and this
                    // rig's own entry are ignored.
                    for (RigRegistry.Entry e : RigRegistry.get(level).all()) {
                        if (e.shell() != null && !e.controller().equals(worldPosition)
                                        && e.shell().isInside(pos)) {
                            return true;
                            }
                        }
                    return false;
                }

private boolean inAnyShell(ServerLevel level, BlockPos pos) {
        // This rig's shell counts too, unlike inOtherShell.
        return (layout != null && layout.shellBox().isInside(pos)) || inOtherShell(level, pos);
    }

/**
 * Order per tick: match the cursor mode and drill count, add to the banks, run any recheck scan,
 * pump recheck fluids, run a seed lake trip, make sure the right tool is on and the waterline is
 * pumped, set bite depths under the barrier rule, then tick each drill. An early return ends the
 * tick with the banks already topped up.
 */
private void tickDig(ServerLevel level) {
            DigCursor.Mode mode = wantedMode();
        if (cursor.mode() != mode) {
            // The dig mode changed: start over and re-split the drills.
            cursor.reset(mode);
            // -1 never equals drillCount, so the drills are split again below in the new mode.
            drillsFor = -1;
            lake.reset();
        }
        int n = drillCount();
        int[] bite = biteShape();
        // Sieve mode digs one layer per bite.
        int depth = mode == DigCursor.Mode.DIG_ALL ? bite[1] : 1;
        if (n != drillsFor) {
                splitDrills(n, mode, depth);
            }
        TierStats stats = stats();
        int cap = stats.breaksPerTick();
        double rate = blocksPerSecond() / 20.0;
        // The bank keeps fractional blocks but never more than one tick's break cap, so a long
        // sleep does not build up a burst. Example: 10 blocks per second adds 0.5 per tick, and
        // with a cap of 4 the bank stops at 4.0.
        progress = Math.min(progress + rate, cap);
        for (ExtraDrill x : extraDrills) {
            x.progress = Math.min(x.progress + rate, cap);
            }
        DigArea area = area();
        List<ChunkPos> chunks = chunks();
        boolean digAll = mode == DigCursor.Mode.DIG_ALL;
        if (digAll) {
            // Prepared before any drill records blocks into it.
            fillBack.ensureFor(area);
        }
        // A pending recheck runs before any digging.
        if (recheck.pending() && !recheckStep(level)) {
                return;
            }
        // Leftover digging changes the tool and waterline handling below.
        boolean leftovers = recheck.state() == Recheck.State.LEFTOVERS;
        // Fluid leftovers are pumped before the leftover blocks are dug.
        if (leftovers && !recheck.fluids().isEmpty()) {
            if (!leftoverLakeTrip(level, area, stats)) {
                return;
            }
            // The fluid trip may have ended the leftover queue.
            leftovers = recheck.state() == Recheck.State.LEFTOVERS;
        }
        // Seeds are drained only in dig-all with the pump upgrade; otherwise they are dropped.
        if (!leftovers && !lakeSeeds.isEmpty()) {
            if (digAll && effects().pump()) {
                if (!seedLakeTrip(level, area, stats)) {
                    return;
                    }
                } else {
                clearLakeSeeds(); // no pump, nothing to drain with
            }
        }
        // Digging needs the drill mounted.
        if (leftovers) {
            // Leftovers only need the drill mounted, returning to the next leftover; the waterline
            // pump is not consulted.
            if (mountedTool() != Tool.DRILL && !requestTool(Tool.DRILL, nextDigSpot())) {
                return;
            }
            } else if (!pumpBeforeDigging(level, area, chunks, digAll, stats)) {
            return;
            }
        // With several drills digging everything, none goes below the highest layer still owed.
        int barrierY = digAll && n > 1 ? slowestLayer() : Integer.MIN_VALUE;
        // A drill already below the barrier keeps its bite depth, and the others match it.
        if (barrierY != Integer.MIN_VALUE) {
                for (int d = 0; d < n; d++) {
                    DigCursor c = cursorOf(d);
                    if (c.isStarted() && !c.isDone() && c.y() < barrierY) {
                            depth = c.depth();
                            break;
                        }
                }
            }
            // Every drill gets the same depth so their layers stay aligned.
            for (int d = 0; d < n; d++) {
                cursorOf(d).setBiteDepth(depth);
            }
        int broken = 0;
        boolean allDone = true;
        for (int d = 0; d < n; d++) {
            // A drill returns -1 once its strip is finished; any other result, including 0, means
            // it still has work.
            int r = tickDrill(level, d, barrierY, stats, digAll, bite);
            if (r >= 0) {
                    broken += r;
                    allDone = false;
                }
            // A drill that put the rig to sleep stops the loop, so later drills wait for the next
            // tick.
            if (sleep != Sleep.NONE) {
                        allDone = false;
                        break;
                    }
            }
        brokenLastTick = broken;
        // Asked every leftover tick; a save is marked when it reports that the queue ended.
        if (leftovers && recheck.finishIfDone()) {
            setChanged();
        }
        // Every drill is finished. With fill-back owed the phase switches, otherwise finish stops
        // the rig.
        if (allDone) {
                if (fillBackPending()) {
                    phase = Phase.FILLING_BACK;
                    setChanged();
                } else {
                    finish();
                }
            }
        }

/**
 * One drill's tick. Drill 0 keeps its state in this class's fields, extras in their
 * {@link ExtraDrill}.
 *
 * @return blocks broken this tick, or -1 when this drill has finished its strip.
 */
private int tickDrill(ServerLevel level, int d, int barrierY, TierStats stats, boolean digAll, int[] biteShape) {
        // Loops one block at a time while the bank holds a whole block and the cap isn't reached.
        // Each block is picked from the leftover queue or the cursor, the head is placed, the
        // chunk ensured, an undrained waterline respected, the block recorded for fill-back and
        // classified. Skipped and protected blocks advance for free up to skipsPerTick, while
        // broken blocks and fluid sources are charged. Every path that doesn't continue ends at
        // the break at the bottom.
        DigCursor c = cursorOf(d);
        ExtraDrill x = d == 0 ? null : extraDrills.get(d - 1);
        DigArea area = strip(d);
        List<ChunkPos> chunks = stripChunks(d);
        DigArea whole = area();  // the floor is the whole hole's, not this strip's
        int cap = stats.breaksPerTick();
        boolean skipBE = ServerConfig.get(ServerConfig.INSTANCE.skipBlockEntities);
        boolean claims = ServerConfig.get(ServerConfig.INSTANCE.respectClaims);
        boolean pump = digAll && effects().pump();
        // A local copy of this drill's bank, written back after the loop.
        double progress = x == null ? this.progress : x.progress;
        int skipped = 0;
        int broken = 0;
        boolean done = false;
        // Example: a bank of 2.5 with a cap of 4 breaks two blocks and leaves 0.5 for the next
        // tick.
        while (progress >= 1.0 && broken < cap) {
            if (!held.isEmpty()) {
                flushHeld();
                if (!held.isEmpty()) {
                        goToSleep(Sleep.OUTPUT_FULL, 0);
                        break;
                    }
            }
            // Recheck leftovers are dug before the cursor moves on.
            boolean leftover = recheck.has(d);
            BlockPos pos;
            if (leftover) {
                pos = recheck.peek(d);
                // Leftovers lie off the cursor's path, so the head jumps to each one, limited by
                // MOVE_TICKS.
                drillTo(x, pos, level.getGameTime());
            } else {
                pos = c.current(area, chunks);
                // A null position means the strip has no blocks left.
                if (pos == null) {
                        done = true;
                        clearBite(x);
                        break;
                    }
                // This drill has reached the barrier layer and waits for slower drills; it is not
                // done.
                if (c.y() < barrierY) { clearBite(x); break; }
                if (digAll) {
                    BoundingBox bite = c.bite(area, biteShape[0]);
                    // In dig-all the head sits at the bite's anchor rather than on the block.
                    BlockPos at = bite != null ? c.biteAnchor(bite, area) : pos;
                    if (x == null) {
                        drillPos = at;
                        drillBite = bite;
                    } else {
                        x.pos = at;
                        x.bite = bite;
                    }
                } else if ((x == null ? drillPos : x.pos) == null) {
                    // Sieve mode: park the head at the first block until one is broken.
                    if (x == null) {
                        drillPos = pos;
                    } else {
                        x.pos = pos;
                    }
                }
            }
            // The drill stops on an unloaded block without advancing, so the same block is read
            // again once its chunk loads.
            if (!level.isLoaded(pos)) {
                waitingForChunk = true;
                wantChunk(d, pos);
                break;
            }
            waitingForChunk = false;
            // Keeps the chunk ticket following the drill while its chunk is loaded too.
            wantChunk(d, pos);
            // Stop at the waterline until the pump has drained it.
            if (!leftover && pump && c.y() == wetY && (pumpY != wetY || !pumpDone)) {
                clearBite(x);
                break;
            }
            BlockState state = level.getBlockState(pos);
            if (digAll && !leftover) {
                // Each block the dig-all cursor reaches is recorded before it is broken, for the
                // later refill.
                fillBack.record(pos, state);
            }
            // At the bottom of a bite, fluid just below makes that layer the next waterline.
            if (pump && !leftover && pos.getY() == c.lowY(area)) {
                int next = pos.getY() - 1;
                // Example: a bite whose lowest layer is Y 20 looks at Y 19, and when the next bite
                // is two deep also at Y 18. A source at either makes Y 19 the waterline, unless it
                // lies below the hole's floor.
                if (wetY != next && next >= whole.bottomY() && (isFluidSource(level.getBlockState(pos.below()))
                        || c.nextDepth() > 1 && next - 1 >= whole.bottomY()
                        && isFluidSource(level.getBlockState(pos.below(2))))) {
                    wetY = next;
                }
            }
            BlockHandler.Verdict verdict = BlockHandler.classify(level, pos, state, digAll, skipBE,
                digAll ? null : effects().sieveFilter());
            // Skipped blocks advance for free; once skipsPerTick is reached the fall-through break
            // ends this drill's tick.
            if (verdict == BlockHandler.Verdict.SKIP) {
                advance(c, d, leftover);
                skipped++;
                if (skipped < stats.skipsPerTick()) {
                        continue;
                }
            } else if (verdict == BlockHandler.Verdict.FLUID_SOURCE && pump && !leftover) {
                // Note the source for a lake trip instead of pumping it here.
                if (!lakeSeeds.contains(pos.asLong())) {
                    lakeSeeds.add(pos.asLong());
                }
                // Seeds record the range of layers they came from, which the later lake trip
                // sweeps.
                lakeSeedTop = Math.max(lakeSeedTop, c.y());
                lakeSeedLow = Math.min(lakeSeedLow, c.lowY(area));
                // The drill stops for this tick without advancing; tickDig drains the seeds on the
                // next tick before it moves on.
                clearBite(x);
            } else if (verdict == BlockHandler.Verdict.FLUID_SOURCE && pauseWhenTanksFull
                        && effects().pump()
                        && fluids.fill(RigFluids.sourceStack(state.getFluidState()),
                        IFluidHandler.FluidAction.SIMULATE) < FluidType.BUCKET_VOLUME) {
                // Reached when the seed branch didn't take the source, as in sieve mode with the
                // pump upgrade. A tank without room for one bucket sleeps the rig instead of
                // losing the fluid.
                goToSleep(Sleep.TANKS_FULL, 0);
            } else {
                // Fluid sources pay their own config cost; every other verdict pays
                // energyPerBlock.
                int cost = verdict == BlockHandler.Verdict.FLUID_SOURCE ? ServerConfig.get(ServerConfig.INSTANCE.energyPerFluidSource) : energyPerBlock();
                // Sieve mode with fill-back also pays for the replacement block.
                if (!digAll && verdict == BlockHandler.Verdict.BREAK && effects().fillBack()) {
                    cost += ServerConfig.get(ServerConfig.INSTANCE.fillBackEnergyPerBlock);
                    }
                // Sleeps with this cost as the wake threshold; the block is not advanced, so it is
                // tried again.
                if (energy.stored < cost) {
                    goToSleep(Sleep.NO_POWER, cost);
                } else if (verdict == BlockHandler.Verdict.BREAK && claims
                        && !BlockHandler.breakAllowed(level, pos, state, standInPlayer(), tool())) {
                    // Protected blocks are skipped.
                    protectedSkipped++;
                    advance(c, d, leftover);
                    skipped++;
                    if (skipped < stats.skipsPerTick()) {
                        continue;
                        }
                } else {
                    // Passes this rig as the sink for the removed block.
                    BlockHandler.remove(this, pos, state, verdict, digAll);
                    if (!digAll && !leftover) {
                        // In sieve mode the head follows each broken block.
                        drillTo(x, pos, level.getGameTime());
                    }
                    energy.stored -= cost;
                    // One block's worth leaves the bank only when something is actually removed.
                    progress -= 1.0;
                    broken++;
                    if (verdict == BlockHandler.Verdict.BREAK) {
                        blocksMined++;
                        }
                    advance(c, d, leftover);
                    // Drops that didn't fit the buffer put the rig to sleep after this block; the
                    // block itself is already counted and advanced.
                    if (held.isEmpty()) {
                        continue;
                        } else {
                        goToSleep(Sleep.OUTPUT_FULL, 0);
                        break;
                        }
                    }
                }
            // Every branch that doesn't continue lands here, ending this drill's work for the
            // tick.
            break;
            }
        if (x == null) {
                this.progress = progress;
            } else {
                x.progress = progress;
            }
        // Skipping alone moves the cursor, so that is saved too.
        if (broken > 0 || skipped > 0) {
                setChanged();
            }
        return done ? -1 : broken;
        }

/** Steps past the block just handled: in the leftover queue or on the cursor. */
private void advance(DigCursor c, int d, boolean leftover) {
        // Leftovers advance the recheck queue for this drill; otherwise the cursor advances.
        if (leftover) {
                recheck.advance(d);
            } else {
                c.advance();
            }
        }

    /** Moves a drill head onto one block, at most once per MOVE_TICKS. */
private void drillTo(@Nullable ExtraDrill x, BlockPos pos, long now) {
        // Each move also sets a one-block bite at the new position.
        if (!moveDue(x == null ? drillMoved : x.moved)) {
            return;
            }
        if (x == null) {
            drillPos = pos;
            drillBite = new BoundingBox(pos);
            drillMoved = now;
            } else {
            x.pos = pos;
            x.bite = new BoundingBox(pos);
            x.moved = now;
            }
        }

// ===== fill-back =====

// Fill-back still has work: the upgrade is on and the dug-out hole is not yet refilled.
public boolean fillBackPending() {
        // Needs the fill-back upgrade, a dig-all cursor, every drill done, a recorded map and an
        // area not yet refilled. A sieve-mode cursor never owes fill-back here.
        return formed && layout != null && effects().fillBack()
                        && cursor.mode() == DigCursor.Mode.DIG_ALL && allDrillsDone()
                        && fillBack.hasMap() && !fillBack.isDone(area());
                    }

// Whether every drill's cursor is done.
private boolean allDrillsDone() {
                                // Checks only the drills that exist: the smaller of drillsFor and
                                // 1 plus the extras, at least 1. Example: drillsFor 3 with one
                                // extra checks cursors 0 and 1, and drillsFor -1 after a mode
                                // change still checks cursor 0.
                                for (int d = 0; d < Math.max(1, Math.min(drillsFor, extraDrills.size() + 1)); d++) {
                                    if (!cursorOf(d).isDone()) {
                                        return false;
                                        }
                                    }
                                return true;
                            }

// Whether any drill has started digging.
private boolean anyDrillStarted() {
                                    // Same drill count rule as allDrillsDone.
                                    for (int d = 0; d < Math.max(1, Math.min(drillsFor, extraDrills.size() + 1)); d++) {
                                        if (cursorOf(d).isStarted()) {
                                            return true;
                                        }
                                    }
                                    return false;
                                }

/**
 * Refills one spot at a time, walking the fill-back map. Both the bank gain and the per-tick cap
 * scale with the drill count. Example: 4 blocks per second, 2 drills, 8 breaks per tick each: 0.4
 * is added per tick and up to 16 blocks are placed.
 */
private void tickFillBack(ServerLevel level) {
            if (!fillBackPending()) {
                finish();
                return;
                }
            DigArea area = area();
            // Once fill-back has started, recheckWanted turns false, so any recheck state is
            // dropped here.
            fillBack.start(area);
        // Fill-back ends any recheck.
        if (recheck.state() != Recheck.State.IDLE) {
            recheck.cancel();
        }
            TierStats stats = stats();
            int n = Math.max(1, drillsFor);
            int cap = stats.breaksPerTick() * n;
            progress = Math.min(progress + blocksPerSecond() / 20.0 * n, cap);
            int cost = ServerConfig.get(ServerConfig.INSTANCE.fillBackEnergyPerBlock);
            int placed = 0;
            int looked = 0;
            while (true) {
                BlockPos p = fillBack.current(area);
                    if (p == null) {
                        // No spot is left, so the hole is refilled and the rig finishes.
                        finish();
                        return;
                    }
                    if (!level.isLoaded(p)) {
                        waitingForChunk = true;
                        wantChunk(p);
                        return;
                    }
                waitingForChunk = false;
                wantChunk(p);
                    // The block this spot should get back, or null.
                    BlockState want = FillBack.fillBlock(level, p.getY(), fillBack.height(p.getX(), p.getZ()));
                    if (want == null || !level.getBlockState(p).canBeReplaced()) { // right already
                                fillBack.advance();
                                looked++;
                            // Spots that need nothing cost no energy but count against
                            // skipsPerTick times the drill count.
                            if (looked < stats.skipsPerTick() * n) {
                                continue;
                            }
                        break; // scan budget for this tick
                    }
                    // Checked after the scan, so spots that need nothing keep advancing even with
                    // an empty bank.
                    if (progress < 1.0 || placed >= cap) {
                        break;
                    }
                    if (ServerConfig.get(ServerConfig.INSTANCE.respectClaims)
                            && !BlockHandler.placeAllowed(level, p, standInPlayer())) {
                        // Protected spots are skipped.
                        protectedSkipped++;
                        fillBack.advance();
                        looked++;
                        if (looked < stats.skipsPerTick() * n) {
                            continue;
                            }
                        break;
                        }
                    if (energy.stored < cost) {
                        goToSleep(Sleep.NO_POWER, cost);
                        break;
                        }
                    // In item mode one block item is taken per spot; without one the rig waits on
                    // this spot and shows FILL_BACK_NEEDS_ITEMS, trying again every tick.
                    if (fillUsesItems()) {
                        Item need = want.getBlock().asItem();
                        if (!takeFillItem(need)) {
                                // Marks dirty only when the missing item changes, not on every
                                // tick it is still missing.
                                if (fillNeeds != need) {
                                    fillNeeds = need;
                                    setChanged();
                                    }
                                break; // waiting for the item
                                }
                        fillNeeds = null;
                        }
                    // The head follows the fill, limited by MOVE_TICKS.
                    moveDrill0(p);
                    // UPDATE_CLIENTS sends the change to clients without notifying neighbours.
                    level.setBlock(p, want, Block.UPDATE_CLIENTS);
                    energy.stored -= cost;
                    progress -= 1.0;
                    placed++;
                    fillBack.advance();
            }
            brokenLastTick = placed;
            if (placed > 0 || looked > 0) {
                    setChanged();
                }
        }

private boolean fillUsesItems() {
                            return testFillUsesItems != null ? testFillUsesItems
                                    : ServerConfig.get(ServerConfig.INSTANCE.fillBackUsesItems);
                        }

public void setTestFillUsesItems(@Nullable Boolean on) {
                        testFillUsesItems = on;
                    }

/** Takes one fill item: from the buffer, then the held items, then the linked silos. */
private boolean takeFillItem(Item item) {
                        for (int i = 0; i < buffer.getSlots(); i++) {
                            if (buffer.getStackInSlot(i).is(item)
                                        && !buffer.extractItem(i, 1, false).isEmpty()) {
                                return true;
                                }
                            }
                        for (int i = 0; i < held.size(); i++) {
                            ItemStack s = held.get(i);
                            if (s.is(item)) {
                                // Held stacks are shrunk in place, and an emptied one is removed
                                // so flushHeld never meets it.
                                s.shrink(1);
                                if (s.isEmpty()) {
                                    held.remove(i);
                                    }
                                setChanged();
                                return true;
                                }
                            }
                        if (level instanceof ServerLevel level) {
                            ItemStack one = new ItemStack(item);
                            for (BlockPos t : linkedSilos()) {
                                SiloTerminalBlockEntity terminal = SiloTransfer.terminal(level, t);
                                // Each linked terminal is asked for exactly one item; the first
                                // that gives it ends the search.
                                if (terminal != null && terminal.storage().extract(one, 1L, false) == 1L) {
                                    return true;
                                    }
                                }
                            }
                        return false;
                    }

/**
 * With isDigAll true this always returns null.
 */
@Override
public @Nullable BlockState replacementFor(BlockPos pos, BlockState mined, boolean isDigAll) {
                                                                                                                                // Sieve mode with fill-back puts rock back where it mined.
                                                                                                                                return !isDigAll && effects().fillBack()
                                                                                                                                        ? FillBack.rockFor(mined, pos, (ServerLevel) level) : null;
                                                                                                                            }

// ===== xp collector =====

/** Banked xp points. */
public long xp() {
                    return xpPoints;
                }

@Override
public boolean collectsXp() {
                                                                                // The upgrades alone decide whether mined xp is
                                                                                // banked.
                                                                                return effects().xpCollector();
                                                                            }

@Override
public void addXp(int points) {
                                                                            // Negative points count as 0, and the bank is capped
                                                                            // at xpCollectorMax. Example: maximum 1000, bank
                                                                            // 990, adding 25 gives 1000.
                                                                            long max = ServerConfig.get(ServerConfig.INSTANCE.xpCollectorMax);
                                                                            long before = xpPoints;
                                                                            xpPoints = Math.min(max, xpPoints + Math.max(0, points));
                                                                            if (xpPoints != before) {
                                                                                setChanged();
                                                                                }
                                                                        }

/** Gives all banked xp to the player and empties the bank. */
public void takeXp(Player player) {
        // Pays out in parts of at most Integer.MAX_VALUE / 2 so each int argument stays in range.
        // Example: 3,000,000,000 points go out as 1,073,741,823 twice and then 852,516,354.
        long left = xpPoints;
        while (left > 0) {
            int part = (int) Math.min(Integer.MAX_VALUE / 2, left);
            player.giveExperiencePoints(part);
            left -= part;
            }
        // The sound plays and the save is marked only when there was something to give.
        if (xpPoints > 0) {
            xpPoints = 0;
            setChanged();
            if (level != null) {
                level.playSound(null, player.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                            SoundSource.PLAYERS, 0.5F, 1.0F);
                }
            }
        }

/**
 * The xp fluid: the one set in the server config, else the first fluid in the common
 * experience tag.
 */
private static @Nullable Fluid xpFluid() {
        // A configured id is used only if it parses and names a registered fluid. Otherwise the
        // first member of the experience tag is used, or null when the tag is absent or empty.
        String id = ServerConfig.get(ServerConfig.INSTANCE.xpFluid);
        if (!id.isEmpty()) {
            ResourceLocation rl = ResourceLocation.tryParse(id);
            if (rl != null && BuiltInRegistries.FLUID.containsKey(rl)) {
                return BuiltInRegistries.FLUID.get(rl);
                }
            }
        return BuiltInRegistries.FLUID.getTag(Tags.Fluids.EXPERIENCE)
                        .flatMap(set -> set.stream().findFirst()).map(h -> h.value()).orElse(null);
        }

/** The xp bank as a drain-only fluid tank; null without the collector or an xp fluid. */
private @Nullable IFluidHandler xpFluidHandler() {
                                                // A new handler on each call, reading and writing
                                                // this block entity's xpPoints directly at MB_PER_XP
                                                // millibuckets per point.
                                                if (!effects().xpCollector()) {
                                                    return null;
                                                    }
                                                Fluid fluid = xpFluid();
                                                if (fluid == null) {
                                                    return null;
                                                    }
                                                QuarryControllerBlockEntity be = this;
                                                return new IFluidHandler() {
                                                    @Override
                                                    public int getTanks() {
                                                        return 1;
                                                    }

                                                    @Override
                                                    public FluidStack getFluidInTank(int tank) {
                                                        // Example: 7 points show as 140 mB; the cap keeps
                                                        // very large banks within an int.
                                                        long mb = Math.min(Integer.MAX_VALUE, be.xpPoints * MB_PER_XP);
                                                        return mb <= 0 ? FluidStack.EMPTY : new FluidStack(fluid, (int) mb);
                                                    }

                                                    @Override
                                                    public int getTankCapacity(int tank) {
                                                        // Example: a collector maximum of 1000 points shows
                                                        // a 20,000 mB tank.
                                                        return (int) Math.min(Integer.MAX_VALUE,
                                                                ServerConfig.get(ServerConfig.INSTANCE.xpCollectorMax) * (long) MB_PER_XP);
                                                    }

                                                    @Override
                                                    public boolean isFluidValid(int tank, FluidStack stack) {
                                                        return false;
                                                    }

                                                    @Override
                                                    public int fill(FluidStack resource, FluidAction action) {
                                                        // Nothing is accepted through this handler; fluid
                                                        // comes back only through giveBackXpFluid.
                                                        return 0;
                                                    }

                                                    @Override
                                                    public FluidStack drain(FluidStack resource, FluidAction action) {
                                                        // Any other fluid drains nothing.
                                                        return resource.getFluid() == fluid ? drain(resource.getAmount(), action) : FluidStack.EMPTY;
                                                    }

                                                    @Override
                                                    public FluidStack drain(int maxDrain, FluidAction action) {
                                                        // Only whole points drain: asking for 50 mB takes 2
                                                        // points and returns 40 mB, and asking for 19 mB
                                                        // returns nothing.
                                                        long points = Math.min(be.xpPoints, maxDrain / MB_PER_XP);
                                                        if (points <= 0) {
                                                            return FluidStack.EMPTY;
                                                            }
                                                        if (action.execute()) {
                                                            be.xpPoints -= points;
                                                            be.setChanged();
                                                            }
                                                        return new FluidStack(fluid, (int) (points * MB_PER_XP));
                                                    }
                                                };
                                            }

/** Returns xp fluid to the bank, at the same rate. */
private void giveBackXpFluid(FluidStack fluid) {
                                                            // Whole points only: 50 mB adds 2 points.
                                                            if (fluid.getFluid() == xpFluid()) {
                                                                xpPoints += fluid.getAmount() / MB_PER_XP;
                                                                setChanged();
                                                                }
                                                        }

// ===== extra drills =====

/** How many drills to run: one, or more with the extra-drills upgrade; never more than the area's length. */
public int drillCount() {
            // The test count comes first, then the upgrade rule; both are capped by the area's
            // length.
            if (testDrills > 0) {
                return Math.min(testDrills, Math.max(1, areaLength));
                }
            // Example with the upgrade: a 40 × 20 area has a longer side of 40, so 3 drills, which
            // is under the length cap of 20.
            return effects().extraDrills()
                    ? Math.min(drillsForArea(areaWidth, areaLength), Math.max(1, areaLength)) : 1;
        }

    /** Drills for an area, by its longer side. */
public static int drillsForArea(int width, int length) {
            // Example: a longer side of 16 gives 1 drill, 17 gives 2, 33 gives 3 and 65 gives 4.
            int longer = Math.max(width, length);
            return longer <= 16 ? 1 : longer <= 32 ? 2 : longer <= 64 ? 3 : 4;
        }

public void setTestDrills(int drills) {
                                    testDrills = drills;
                                }

/** Drill d's cursor: cursor 0 or its extra. */
private DigCursor cursorOf(int d) {
                            // The extra for drill d sits at index d - 1 of extraDrills.
                            return d == 0 ? cursor : extraDrills.get(d - 1).cursor;
                        }

/**
 * Drill {@code d}'s strip: the dig area cut into {@link #drillsFor} slices along the rig's
 * back axis.
 */
public DigArea strip(int d) {
                              // Cuts the area along the axis of the layout's back direction into
                              // drillsFor slices of nearly equal size, cached until the area or
                              // drill count changes.
                              if (stripsCache == null) {
                                DigArea a = area();
                                int n = Math.max(1, drillsFor);
                                List<DigArea> list = new ArrayList<>(n);
                                Direction back = layout.back();
                                boolean alongX = back.getAxis() == Direction.Axis.X;
                                int len = alongX ? a.width() : a.length();
                                boolean away = back.getAxisDirection() == Direction.AxisDirection.POSITIVE;
                                for (int i = 0; i < n; i++) {
                                    // Long arithmetic avoids overflow. Example: length 10 and 3
                                    // drills give slices 0..2, 3..5 and 6..9.
                                    int from = (int) ((long) i * len / n);
                                    int to = (int) ((long) (i + 1) * len / n) - 1;
                                    // A negative back direction mirrors the slices, so strip
                                    // numbers always run in the back direction. In the example
                                    // above, strip 0 then covers 7..9.
                                    int lo = away ? from : len - 1 - to;
                                    int hi = away ? to : len - 1 - from;
                                    list.add(alongX
                                            ? new DigArea(a.minX() + lo, a.minZ(), a.minX() + hi, a.maxZ(),
                                            a.topY(), a.bottomY())
                                            : new DigArea(a.minX(), a.minZ() + lo, a.maxX(), a.minZ() + hi,
                                            a.topY(), a.bottomY()));
                                    }
                                stripsCache = list;
                                // Strip chunks are rebuilt from the new strips.
                                stripChunksCache = null;
                                }
                            // An index past the end gets the last strip.
                            return stripsCache.get(Math.min(d, stripsCache.size() - 1));
                        }

private List<ChunkPos> stripChunks(int d) {
        // With a single drill, the whole area's chunk list is shared.
        if (drillsFor <= 1) { return chunks(); }
        if (stripChunksCache == null) {
            strip(0); // make sure the strips exist
            List<List<ChunkPos>> list = new ArrayList<>();
            for (DigArea s : stripsCache) { list.add(s.chunks()); }
            stripChunksCache = list;
                                }
        return stripChunksCache.get(Math.min(d, stripChunksCache.size() - 1));
                            }

/** Grows or shrinks the extras to n drills. Mid-hole, every drill restarts at the highest
 * layer an unfinished drill was on. */
private void splitDrills(int n, DigCursor.Mode mode, int depth) {
            // Existing drills are counted before drillsFor changes. In dig-all, restartY is the
            // highest layer among started, unfinished drills, and all n cursors restart there at
            // the given depth; they reset to the top when none was mid-strip. Example: drills at Y
            // 40 and Y 35 split into three all restart at Y 40.
            int existing = Math.max(1, Math.min(drillsFor, extraDrills.size() + 1));
            if (recheck.scanning() || recheck.state() == Recheck.State.LEFTOVERS) {
                recheck.due(); // strips are about to move - the scan restarts on those
            }
            int restartY = Integer.MIN_VALUE;
            if (mode == DigCursor.Mode.DIG_ALL) {
                for (int d = 0; d < existing; d++) {
                    DigCursor c = cursorOf(d);
                    if (c.mode() == mode && c.isStarted() && !c.isDone()) {
                            restartY = Math.max(restartY, c.y());
                        }
                    }
                }
        drillsFor = n;
        // Shrinking drops extras from the end; growing adds fresh ones.
        while (extraDrills.size() > n - 1) { extraDrills.remove(extraDrills.size() - 1); }
        while (extraDrills.size() < n - 1) { extraDrills.add(new ExtraDrill()); }
        // The strips depend on drillsFor.
        stripsCache = null;
        stripChunksCache = null;
        for (int d = 0; d < n; d++) {
            DigCursor c = cursorOf(d);
                c.setBiteDepth(depth);
                if (restartY != Integer.MIN_VALUE) {
                        c.restartAt(mode, restartY);
                    } else {
                        c.reset(mode);
                    }
                }
            // Extras lose their bank, head and bite; drill 0 keeps its bank and head.
            for (ExtraDrill x : extraDrills) {
            x.progress = 0;
            x.pos = null;
            x.bite = null;
            }
        setChanged();
        }

/** The highest layer any unfinished drill is still on, or MIN_VALUE. */
private int slowestLayer() {
                            // Cursors dig downward, so the highest Y is the least dug. Drills with
                            // no block left are ignored, and the result is MIN_VALUE when all are
                            // finished.
                            int y = Integer.MIN_VALUE;
                            for (int d = 0; d < Math.max(1, drillsFor); d++) {
                                DigCursor c = cursorOf(d);
                                if (c.current(strip(d), stripChunks(d)) != null) {
                                    y = Math.max(y, c.y());
                                    }
                                }
                            return y;
                        }

/** Drills not yet done with their strip, at least one. */
private int activeDrills() {
            // At least 1, so a digging rig never reports a zero energy draw.
            int n = 0;
            for (int d = 0; d < Math.max(1, drillsFor); d++) {
                if (!cursorOf(d).isDone()) {
                            n++;
                        }
            }
            return Math.max(1, n);
        }

/**
 * Each drill's current bite, or null while not digging - index 0 is drill 0, extras after.
 */
public List<BoundingBox> drillBites() {
            // One entry per head from drillPositions. All entries are null unless the rig is
            // running, digging, awake and not tripping, so clients draw no bites otherwise.
            int n = drillPositions().size();
            boolean digging = running && phase == Phase.DIGGING && !toolChanger.tripping()
                            && sleep == Sleep.NONE;
            List<BoundingBox> list = new ArrayList<>(n);
            for (int d = 0; d < n; d++) {
                list.add(!digging ? null : d == 0 ? drillBite : extraDrills.get(d - 1).bite);
                }
            return list;
        }

/**
 * Every drill head's position, with parked spots for drills that have none.
 */
public List<BlockPos> drillPositions() {
                            // Empty only when drill 0 has no head and there are no extras.
                            if (drillPos == null && extraDrills.isEmpty()) {
                                return List.of();
                                }
                            List<BlockPos> list = new ArrayList<>(1 + extraDrills.size());
                            for (int d = 0; d <= extraDrills.size(); d++) {
                                BlockPos p = d == 0 ? drillPos : extraDrills.get(d - 1).pos;
                                list.add(p != null ? p : parkedDrill(d));
                                }
                            return list;
                        }

    /** Where an idle head hangs: its strip's corner at the top of the hole. */
private BlockPos parkedDrill(int d) {
    // Drills beyond the current strip count, or any drill without a formed layout, fall back to
    // drill 0's head or the controller.
    if (formed && layout != null && d < Math.max(1, drillsFor)) {
        DigArea s = strip(d);
        return new BlockPos(s.minX(), s.topY(), s.minZ());
        }
    return drillPos != null ? drillPos : worldPosition;
    }

/**
 * The layer shown in the GUI: with several drills digging everything, the highest layer
 * still owed.
 */
private int statusLayer() {
                                // With one drill, or outside dig-all, drill 0's cursor layer is
                                // shown.
                                if (drillsFor <= 1 || cursor.mode() != DigCursor.Mode.DIG_ALL
                                                    || layout == null || level == null) {
                                    return cursor.y();
                                    }
                                int y = slowestLayer();
                                return y == Integer.MIN_VALUE ? cursor.y() : y;
                            }

/** Dig progress 0..1: drill 0's with one drill, the average with many. */
private double digFraction() {
                    // Example: two drills at 0.5 and 0.9 show 0.7.
                    if (drillsFor <= 1) {
                        return cursor.fraction(area(), chunks());
                        }
                    double sum = 0;
                    for (int d = 0; d < drillsFor; d++) {
                        sum += cursorOf(d).fraction(strip(d), stripChunks(d));
                        }
                    return sum / drillsFor;
                }

private static boolean isFluidSource(BlockState state) {
                    // Only source blocks of a liquid block count, not flowing fluid or waterlogged
                    // blocks.
                    return state.getBlock() instanceof LiquidBlock && state.getFluidState().isSource();
                }

// ===== pump =====

/**
 * Drains the waterline before the drills dig into it. Once every unfinished drill waits at
 * the start of the wet layer, the pump drains it, then the drill comes back. Returns false
 * while this tick belongs to the pump or a tool trip.
 */
private boolean pumpBeforeDigging(ServerLevel level, DigArea area, List<ChunkPos> chunks,
                                      boolean digAll, TierStats stats) {
        // Pumping starts only when at least one unfinished drill sits at index 0 of the wet layer
        // and every other unfinished drill is there too. Until then, drills still above keep
        // digging dry ground.
        boolean pump = digAll && effects().pump();
        // Work is left while the pump hasn't reached this waterline or hasn't finished it.
        if (pump && wetY != Integer.MIN_VALUE && (pumpY != wetY || !pumpDone)) {
                        boolean anyThere = false;
            boolean allThere = true;
            int wetDepth = 1;
            for (int d = 0; d < Math.max(1, drillsFor); d++) {
                DigCursor c = cursorOf(d);
                BlockPos p = c.current(strip(d), stripChunks(d));
                    if (p == null) {
                            continue; // this drill's strip is done
                        }
                    if (c.y() == wetY && c.index() == 0) {
                            anyThere = true; // exactly at the start of the wet layer
                            // The pumped depth follows that cursor's bite depth, so a two-layer
                            // bite pumps two layers.
                            wetDepth = c.depth();
                        } else {
                            allThere = false; // still digging dry ground
                        }
                
                }
            if (anyThere && allThere) {
                if (pumpY != wetY) { // a fresh waterline - restart the sweep
                                            pumpY = wetY;
                                            pumpIndex = 0;
                            pumpDepth = wetDepth;
                                            pumpDone = false;
                lake.reset();
                                            setChanged();
                                        }
                // Example: pumpY 20 with depth 2 runs the lake trip over Y 20 down to Y 19.
                if (!lakeTrip(level, area, stats, pumpY, pumpY - pumpDepth + 1)) {
                                            return false; // pumping the waterline
                                            }
                // Waterline drained.
                pumpDone = true;
                lake.reset();
                setChanged();
                if (mountedTool() != Tool.DRILL) {
                                            return requestTool(Tool.DRILL, nextDigSpot()); // trip back to the drill
                                            }
                }
            }
        // Outside the pumping window the drill must be on; a new request may start a trip and
        // return false.
        return mountedTool() == Tool.DRILL || requestTool(Tool.DRILL);
        }

// Where drill 0 digs next - where a tool trip returns to.
private @Nullable BlockPos nextDigSpot() {
                                                                                            // A queued leftover for drill 0 comes first, then
                                                                                            // the bite anchor at the cursor, then the bare
                                                                                            // cursor block; null when drill 0's strip is
                                                                                            // finished.
                                                                                            if (layout == null) {
                                                                                                return null;
                                                                                                }
                                                                                            if (recheck.has(0)) {
                                                                                                return recheck.peek(0);
                                                                                                }
                                                                                            DigArea s = strip(0);
                                                                                            BlockPos p = cursor.current(s, stripChunks(0));
                                                                                            if (p == null) {
                                                                                                return null;
                                                                                                }
                                                                                            BoundingBox bite = cursor.bite(s, biteShape()[0]);
                                                                                            return bite != null ? cursor.biteAnchor(bite, s) : p;
                                                                                            }

private int lakeLimit() {
                    // A test limit above zero replaces the configured maximum.
                    return testLakeLimit > 0 ? testLakeLimit
                            : ServerConfig.get(ServerConfig.INSTANCE.lakeMaxSources);
                }

// Blocks the lake survey may look at per tick.
private static int lakeScanBudget() {
        // Example: 4 sources per tick allows 64 block reads in the survey.
        return 16 * ServerConfig.get(ServerConfig.INSTANCE.lakeSourcesPerTick);
    }

private boolean lakeAllowed(BlockPos pos, BlockState state) {
                    // With claims off every fluid block is allowed.
                    return !ServerConfig.get(ServerConfig.INSTANCE.respectClaims)
                            || BlockHandler.breakAllowed((ServerLevel) level, pos, state, standInPlayer(), tool());
                }

/**
 * Surveys and drains the fluid in the given layers: lakes from the pump head, oceans source
 * by source. Resumable at every stage. Returns true once done.
 */
private boolean lakeTrip(ServerLevel level, DigArea area, TierStats stats, int topY, int lowY) {
        // Stages: survey once, ride the pump to the first body's head, drain the bodies, sweep the
        // oceans, then hold at the lake for LAKE_HOLD_TICKS. Each stage resumes from indices kept
        // on LakeDrain across ticks, so returning false at any point loses no work.
        LakeDrain l = lake;
            if (!l.surveyed) {
            if (!lakeSurvey(level, area, topY, lowY)) {
                                    return false;
                                }
            l.surveyed = true;
            setChanged();
                                }
            // Nothing was found, so the trip is done without mounting the pump.
            if (l.bodies.isEmpty() && l.oceans.isEmpty()) {
                return true;
                }
            if (!toolReady(Tool.PUMP)) {
                // The trip returns to the first undrained body's head when there is one.
                BlockPos spot = l.body < l.bodies.size() ? l.bodies.get(l.body).head : null;
            if (!requestTool(Tool.PUMP, spot)) { return false; } // still riding there
            // True means the trip already brought the head there, so lakeDrainStep won't move it
            // again.
            l.headSent = spot != null && spot.equals(drillPos);
        }
            // Starts the hold timer on the first tick the pump is ready.
            if (l.arrived == Long.MIN_VALUE) {
                l.arrived = level.getGameTime();
                }
            if (!lakeDrainStep(level)) {
                return false;
                }
        if (!l.oceans.isEmpty() && !oceanStep(level, area, stats, topY, lowY)) {
                    return false;
                    }
        // With only oceans there is no hold.
        return l.bodies.isEmpty() || level.getGameTime() - l.arrived >= LAKE_HOLD_TICKS
                            || level.getGameTime() < l.arrived; // held long enough, or the clock went back
    }

/**
 * Finds the fluid bodies: from the seeds first, then by walking the layers. A connected body
 * within the source limit becomes a lake to drain; one past it counts as an ocean.
 * Returns true once done.
 */
private boolean lakeSurvey(ServerLevel level, DigArea area, int topY, int lowY) {
        // The budget counts block reads, and a running body scan spends from the same budget.
        // Seeds are read first, then every layer from topY down to lowY across the area. Each
        // unknown source of a fluid not already classed as ocean starts a new scan.
        LakeDrain l = lake;
            int budget = lakeScanBudget();
            int used = 0;
                while (used < budget) {
                if (l.scan != null) {
                    used += l.scan.step(level, budget - used, this::lakeAllowed);
                    if (!l.scan.isDone()) {
                        return false; // out of budget - resume next tick
                        }
                    // Ocean fluids are remembered by type so their sources start no further scan;
                    // a lake's sources go into known so they aren't scanned twice.
                    if (l.scan.isOcean()) {
                        l.oceans.add(l.scan.fluid);
                        } else {
                        l.bodies.add(l.scan.toBody(level, topY, lowY));
                        l.known.addAll(l.scan.found());
                        }
                    l.scan = null;
                    continue;
                }
                BlockPos p;
                if (l.seeds != null && l.index < l.seeds.length) {
                        // Seeds in unloaded chunks are skipped without using the budget.
                        p = BlockPos.of(l.seeds[l.index++]);
                        if (!level.isLoaded(p)) {
                            continue; // skip seeds in unloaded chunks
                            }
                } else {
                    // Recheck trips pass MIN_VALUE layers, meaning seeds only and no walk.
                    if (topY == Integer.MIN_VALUE) { return true; }
                    int size = area.layerSize();
                    int total = size * Math.max(1, topY - lowY + 1);
                    if (l.walk >= total) { return true; }
                    // Example: layer size 100, layers 10 down to 8 give a total of 300 positions;
                    // walk 150 reads Y 9 at index 50.
                    int y = topY - l.walk / size;
                    // A walk that reaches below the area floor ends the survey.
                    if (y < area.bottomY()) { l.walk = total; return true; }
                    p = DigCursor.layerPos(area, y, l.walk % size);
                    if (!level.isLoaded(p)) {
                            waitingForChunk = true;
                            wantChunk(p);
                            return false;
                        }
                    waitingForChunk = false;
                    wantChunk(p);
                    l.walk++;
                }
                used++;
                BlockState s = level.getBlockState(p);
                if (isFluidSource(s) && !l.known.contains(p.asLong())) {
                        Fluid f = LakeDrain.sourceFluid(s.getFluidState());
                        if (!l.oceans.contains(f)) {
                            l.scan = new LakeDrain.Scan(f, p, area,
                        ServerConfig.get(ServerConfig.INSTANCE.lakeReachOutsideArea),
                        lakeLimit());
                }
            }
    }
        // Budget spent; the survey resumes next tick.
        return false;
    }

/**
 * Drains the lake bodies from the pump head, within the per-tick source budget. Sources fill
 * the tanks and cost energy; flowing fluid left over is cleared too. Returns true once every
 * body is drained.
 */
private boolean lakeDrainStep(ServerLevel level) {
        // The budget is blocks removed per tick, strays included. Each body drains its sources
        // first, then its strays. A block that changed since the survey, or whose chunk isn't
        // loaded, is passed over for free.
        LakeDrain l = lake;
            int budget = ServerConfig.get(ServerConfig.INSTANCE.lakeSourcesPerTick);
            int cost = ServerConfig.get(ServerConfig.INSTANCE.energyPerFluidSource);
            int done = 0;
        try {
                    while (l.body < l.bodies.size()) {
                        LakeDrain.Body b = l.bodies.get(l.body);
                    if (!l.headSent) {
                        l.headSent = true;
                    
                        // The head moves once per body, when it isn't there already.
                        if (!b.head.equals(drillPos)) {
                            moveHead(b.head);
                            }
                    }
                int total = b.sources.length + b.stray.length;
                while (l.drained < total) {
                            if (done >= budget) {
                                return false;
                                }
                            // Example: 5 sources and drained at 7 reads stray index 2.
                            boolean stray = l.drained >= b.sources.length;
                            BlockPos p = BlockPos.of(stray ? b.stray[l.drained - b.sources.length]
                                    : b.sources[l.drained]);
                            // Only read loaded chunks; the block may have changed since the survey.
                            LevelChunk chunk = level.getChunkSource().getChunkNow(p.getX() >> 4, p.getZ() >> 4);
                            BlockState s = chunk == null ? null : chunk.getBlockState(p);
                            if (s == null || !(s.getBlock() instanceof LiquidBlock)
                                        || !s.getFluidState().getType().isSame(b.fluid)
                                        || s.getFluidState().isSource() == stray) {
                                l.drained++;
                                continue;
                                }
                            if (!stray) {
                                // Only sources feed the tanks and cost energy; strays are cleared
                                // for free.
                                if (pauseWhenTanksFull && effects().pump()
                                            && fluids.fill(RigFluids.sourceStack(s.getFluidState()),
                                            IFluidHandler.FluidAction.SIMULATE) < FluidType.BUCKET_VOLUME) {
                                    goToSleep(Sleep.TANKS_FULL, 0);
                                    return false;
                                    }
                                if (energy.stored < cost) {
                                    goToSleep(Sleep.NO_POWER, cost);
                                    return false;
                                    }
                                acceptFluid(p, s.getFluidState());
                                energy.stored -= cost;
                                l.sourcesDrained++;
                                }
                            level.setBlock(p, Blocks.AIR.defaultBlockState(), LAKE_FLAGS);
                            l.drained++;
                            done++;
                    }
                        l.body++;
                            l.drained = 0;
                    l.headSent = false;
            }
                    return true;
            } finally {
                                    if (done > 0) {
                                        setChanged();
                                        }
                                }
        }

/**
 * Unlike moveDrill0 this ignores MOVE_TICKS and syncs at once.
 */
private void moveHead(BlockPos p) {
            drillPos = p;
            drillBite = null;
            drillMoved = level != null ? level.getGameTime() : 0L;
            syncToClient();
        }

/**
 * Pumps ocean sources one at a time, from the seeds and then the layers, within the tick's
 * budgets. Returns true once none are left.
 */
private boolean oceanStep(ServerLevel level, DigArea area, TierStats stats, int topY, int lowY) {
                    // Unlike lake bodies, ocean sources are paid from the dig bank, one unit each,
                    // at most breaksPerTick per call. Positions that aren't ocean sources advance
                    // for free up to skipsPerTick.
                    LakeDrain l = lake;
            int cost = ServerConfig.get(ServerConfig.INSTANCE.energyPerFluidSource);
            int pumped = 0;
            int skipped = 0;
            while (true) {
                    BlockPos p;
                    if (l.seeds != null && l.oceanIndex < l.seeds.length) {
                    p = BlockPos.of(l.seeds[l.oceanIndex]);
                    if (!level.isLoaded(p)) {
                        l.oceanIndex++; // skip seeds in unloaded chunks
                        continue;
                        }
                    } else {
                    // Then sweep the layers.
                    if (topY == Integer.MIN_VALUE) { return true; }
                    int size = area.layerSize();
                    int total = size * Math.max(1, topY - lowY + 1);
                    int y = topY - l.oceanWalk / size;
                    if (l.oceanWalk >= total || y < area.bottomY()) { return true; }
                    p = DigCursor.layerPos(area, y, l.oceanWalk % size);
                    if (!level.isLoaded(p)) {
                            waitingForChunk = true;
                            wantChunk(p);
                            return false;
                        }
                    waitingForChunk = false;
                    wantChunk(p);
                    }
                    BlockState s = level.getBlockState(p);
                    boolean source = isFluidSource(s)
                                    && l.oceans.contains(LakeDrain.sourceFluid(s.getFluidState()));
                    // Anything but a source of an ocean fluid is passed over.
                    if (!source) {
                            oceanAdvance();
                            skipped++;
                            if (skipped >= stats.skipsPerTick()) {
                                return false;
                                }
                    continue;
                }
            // Stops while the bank is empty or this call's cap is reached; the position is kept
            // for the next tick.
            if (progress < 1.0 || pumped >= stats.breaksPerTick()) {
                return false;
                }
            // Check the tanks before moving the head.
            if (pauseWhenTanksFull
                        && fluids.fill(RigFluids.sourceStack(s.getFluidState()),
                        IFluidHandler.FluidAction.SIMULATE) < FluidType.BUCKET_VOLUME) {
                        goToSleep(Sleep.TANKS_FULL, 0);
                        return false;
                }
            if (energy.stored < cost) {
                        goToSleep(Sleep.NO_POWER, cost);
                        return false;
                }
            // The head follows each pumped source, limited by MOVE_TICKS.
            moveDrill0(p);
            pumpSource(level, p, s);
            energy.stored -= cost;
            progress -= 1.0;
            pumped++;
            oceanAdvance();
            setChanged();
        }
}
        
        private void oceanAdvance() { 
            LakeDrain l = lake;
                // Advances whichever walk produced the current position: seeds while any are left,
                // then the layer walk.
                if (l.seeds != null && l.oceanIndex < l.seeds.length) { l.oceanIndex++; 
                    } else { l.oceanWalk++; } 
            }

        private void pumpSource(ServerLevel level, BlockPos p, BlockState s) { 
            // acceptFluid keeps the fluid only with the pump upgrade, and the source is removed
            // either way.
            acceptFluid(p, s.getFluidState()); level.setBlock(p, Blocks.AIR.defaultBlockState(), LAKE_FLAGS); lake.sourcesDrained++; }

    /**
    * Pumps the fluid sources the recheck found.
    */
private boolean leftoverLakeTrip(ServerLevel level, DigArea area, TierStats stats) {
        // The seeds are filled only once per trip, so a non-null array means the trip is already
        // under way.
        if (lake.seeds == null) { lake.reset(); lake.seeds = recheck.fluids().toLongArray(); }
            // MIN_VALUE layers limit the survey and the ocean sweep to the seeds.
            if (!lakeTrip(level, area, stats, Integer.MIN_VALUE, Integer.MIN_VALUE)) {
                return false;
                }
            lake.reset();
            recheck.fluids().clear();
            recheck.finishIfDone();
            setChanged();
            return true;
        }

    /** Pumps the fluid sources the dig noted on its way down. */
private boolean seedLakeTrip(ServerLevel level, DigArea area, TierStats stats) {
            // Same once-per-trip rule as leftoverLakeTrip, with the dig's own seeds and layer
            // range.
            if (lake.seeds == null) { lake.reset(); lake.seeds = lakeSeeds.toLongArray(); }
            if (!lakeTrip(level, area, stats, lakeSeedTop, lakeSeedLow)) {
                return false;
                }
            clearLakeSeeds();
            setChanged();
            // After draining, the drill goes back to where it digs next.
            return mountedTool() == Tool.DRILL || requestTool(Tool.DRILL, nextDigSpot());
        }

    /**
     * Resets the layer bounds to their empty values so the next seed sets them fresh.
     */
    private void clearLakeSeeds() { lake.reset(); lakeSeeds.clear(); lakeSeedTop = Integer.MIN_VALUE; lakeSeedLow = Integer.MAX_VALUE; }

// ===== leftovers recheck =====

private static final Logger LOGGER = LogUtils.getLogger();

    /** Whether to recheck the dug hole: the feature is on, the rig is formed and has dug, and it
     * isn't removing its frame or filling back. */
private boolean recheckWanted() {
            boolean on = testRecheck != null ? testRecheck
                    : ServerConfig.get(ServerConfig.INSTANCE.recheckOnLoad);
            // A finished rig qualifies only with its frame still standing.
            return on && formed && layout != null && !frameRemoving && level != null
                    && phase != Phase.FILLING_BACK && !fillBack.started() && anyDrillStarted()
                    && (phase != Phase.FINISHED || frameBuilt);
        }

    /** One recheck step: starts a due scan, runs it within the per-tick budget, and logs the result.
     * A due scan that is no longer wanted is cancelled.
     * @return true once no scan is running - digging may proceed this tick. */
private boolean recheckStep(ServerLevel level) {
            // A due scan starts only if it is still wanted; otherwise it is cancelled and digging
            // may go on this tick.
            if (recheck.state() == Recheck.State.DUE) {
                        if (!recheckWanted()) {
                            recheck.cancel();
                            return true;
                            }
                    // Cap and unloaded-chunk handling are read from config each time a scan
                    // starts.
                    recheck.setCap(ServerConfig.get(ServerConfig.INSTANCE.recheckMaxLeftovers));
                recheck.setSkipUnloaded(!ServerConfig.get(ServerConfig.INSTANCE.chunkLoading));
                    recheck.start(recheckHost, level.getGameTime());
            }
        if (!recheck.scanning()) {
            return true;
                }
        // False while the scan still has work, so the caller skips digging this tick.
        if (!recheck.scan(recheckHost,
                ServerConfig.get(ServerConfig.INSTANCE.recheckBlocksPerTick))) {
            return false;
                }
            // Finished-scan report: debug when quick and clean, info otherwise.
            long took = level.getGameTime() - recheck.startTime();
            boolean found = recheck.lastFound() > 0;
                String msg = "Colossal Quarry: rig at {} rechecked its hole in {} ticks (longest {} ms in one tick; "
                + "{} sections, {} blocks looked at): {}";
                Object[] args = {worldPosition.toShortString(), took,
                String.format(Locale.ROOT, "%.2f", recheck.longestMillis()),
                recheck.sectionsLooked(), recheck.blocksLooked(),
                recheck.capped()
                    ? recheck.lastFound() + " leftovers, too many to list: digging again from Y " + recheck.highestY()
                    : recheck.lastFound() + " leftovers"};
            if (!found && took <= 200) {
                LOGGER.debug(msg, args);
                } else {
                LOGGER.info(msg, args);
                }
            // Too many to queue: the drills dig again from the highest leftover.
            if (recheck.capped()) {
                // A capped scan keeps no queue; the drills dig again from the highest leftover
                // instead.
                goBackUp(recheck.highestY());
                }
            setChanged();
            return true;
        }

    /**
     * Restarts at {@code y} every drill that is done or has already dug down to it.
     */
private void goBackUp(int y) {
            // Drills that haven't dug down to y yet are left to reach it on their own.
            for (int d = 0; d < Math.max(1, Math.min(drillsFor, extraDrills.size() + 1)); d++) {
                DigCursor c = cursorOf(d);
                if (c.isDone() || (c.isStarted() && c.lowestDug(strip(d)) <= y)) {
                    c.restartAt(c.mode(), y);
                    }
                }
            setChanged();
        }

    /** Runs the recheck on a finished rig, and starts it digging again when leftovers turn up. */
private void tickFinishedRecheck(ServerLevel level) {
            // Runs while the rig is stopped at FINISHED. A scan with no leftovers and every drill
            // done releases chunks and stays finished. Otherwise the rig goes back to running at
            // DIGGING without start(), so the frame walk and overlap check are not run.
            if (!recheckStep(level)) {
                return;
                }
            if (recheck.state() != Recheck.State.LEFTOVERS && allDrillsDone()) {
                releaseChunks();
                updateActiveState();
                return; // nothing left: stay finished
                }
            running = true;
            sleep = Sleep.NONE;
            phase = Phase.DIGGING;
            redstoneKnown = false;
            updateRegistry();
            updateChunks();
            updateActiveState();
            syncToClient();
            setChanged();
        }

// The rig as the recheck sees it.
private final Recheck.Host recheckHost = new Recheck.Host() {
            // Gives the recheck this rig's live geometry, cursors and block decisions; nothing is
            // copied.
            @Override public DigArea area() { return QuarryControllerBlockEntity.this.area(); }
            @Override public List<ChunkPos> areaChunks() { return QuarryControllerBlockEntity.this.chunks(); }
            @Override public int drills() {
                QuarryControllerBlockEntity be = QuarryControllerBlockEntity.this;
                // Same drill count rule as allDrillsDone.
                return Math.max(1, Math.min(be.drillsFor, be.extraDrills.size() + 1));
            }
            @Override public DigArea strip(int d) { return QuarryControllerBlockEntity.this.strip(d); }
            @Override public List<ChunkPos> stripChunks(int d) { return QuarryControllerBlockEntity.this.stripChunks(d); }
            @Override public DigCursor cursor(int d) { return QuarryControllerBlockEntity.this.cursorOf(d); }
            @Override public @Nullable LevelChunk chunk(ChunkPos c, List<ChunkPos> ahead) { return scanChunk(c, ahead); }
            @Override public boolean mayTake(BlockState state) { return recheckMayTake(state); }
            @Override public int take(BlockPos pos, BlockState state) { return recheckTake(pos, state); }
            @Override public boolean pumpsFluid() { return cursor.mode() == DigCursor.Mode.DIG_ALL && effects().pump(); }
        };

    /** Ticket for the chunks the recheck reads; expires after 100 ticks. */
private static final TicketType<ChunkPos> RECHECK_TICKET =
            TicketType.create("colossalquarry_recheck", Comparator.comparingLong(ChunkPos::toLong), 100);
/**
 * True during loadAdditional, so upgrade-slot callbacks fired by loading only clear caches.
 */
private boolean loading;
/**
 * Tickets ask for loading, but only a chunk loaded right now is returned; a null lets the recheck
 * come back to it. The tickets expire on their own, so none are removed here.
 */
private @Nullable LevelChunk scanChunk(ChunkPos c, List<ChunkPos> ahead) {
            ServerChunkCache cache = ((ServerLevel) level).getChunkSource();
            // With chunk loading on, ticket this chunk and the ones ahead so they load.
            if (ServerConfig.get(ServerConfig.INSTANCE.chunkLoading)) {
                cache.addRegionTicket(RECHECK_TICKET, c, 0, c);
                for (ChunkPos n : ahead) {
                    cache.addRegionTicket(RECHECK_TICKET, n, 0, n);
                }
            }
            // Only a chunk that is already loaded is returned.
            return cache.getChunkNow(c.x, c.z);
            }

/**
 * A quick test by state alone. Air, rig blocks and NEVER_MINE are never taken, fluids only as
 * sources in dig-all, and dig-all takes everything else. Sieve mode follows the sieve filter's
 * decision, and the ore test when it has none.
 */
private boolean recheckMayTake(BlockState state) {
            // Never the rig's own blocks.
            if (state.isAir() || BlockHandler.isOurs(state) || state.is(ModContent.NEVER_MINE)) {
                return false;
                }
            boolean digAll = cursor.mode() == DigCursor.Mode.DIG_ALL;
            if (state.getBlock() instanceof LiquidBlock) {
                return digAll && state.getFluidState().isSource();
                }
            if (digAll) {
                return true;
                }
            // Sieve mode with fill-back leaves plain rock in place.
            if (effects().fillBack()
                        && (state.is(Blocks.STONE) || state.is(Blocks.DEEPSLATE)
                        || state.is(Blocks.NETHERRACK) || state.is(Blocks.END_STONE))) {
                return false;
                }
            SieveFilter sieve = effects().sieveFilter();
            // A null decision means the filter has no opinion on this block.
            Boolean listed = sieve == null ? null : sieve.decide(state);
            return listed != null ? listed : BlockHandler.isOre(state);
            }

/** 1 = dig it, 2 = a fluid source to pump, 0 = leave it. */
private int recheckTake(BlockPos pos, BlockState state) {
            ServerLevel level = (ServerLevel) this.level;
            boolean digAll = cursor.mode() == DigCursor.Mode.DIG_ALL;
            BlockHandler.Verdict v = BlockHandler.classify(level, pos, state, digAll,
                ServerConfig.get(ServerConfig.INSTANCE.skipBlockEntities),
                digAll ? null : effects().sieveFilter());
            // Fluid sources are reported whatever the claim settings.
            if (v == BlockHandler.Verdict.FLUID_SOURCE) {
                return 2;
                }
            if (v != BlockHandler.Verdict.BREAK) {
                return 0;
                }
            if (ServerConfig.get(ServerConfig.INSTANCE.respectClaims)
                        && !BlockHandler.breakAllowed(level, pos, state, standInPlayer(), tool())) {
                return 0; // protected - left alone, as the drills do
                }
            return 1;
        }

/**
 * Ships to the silos, then ends the run: phase FINISHED, no heads, an empty bank and released
 * chunks. Cursors and the fill-back map are kept, so a stop-level change or a recheck can reopen
 * the dig.
 */
private void finish() {
            if (level instanceof ServerLevel level && !linkedSilos().isEmpty()) {
                        SiloTransfer.transfer(level, this, linkedSilos());
                        }
            phase = Phase.FINISHED;
                fillNeeds = null;
            running = false;
            progress = 0;
            drillPos = null;
                for (ExtraDrill x : extraDrills) { x.pos = null; }
            releaseChunks();
            updateRegistry();
            updateActiveState();
            syncToClient();
            setChanged();
        }

    /** Sieve mode with the ore sieve upgrade, else dig everything. */
private DigCursor.Mode wantedMode() {
                    // The mode change is picked up by tickDig, which resets the cursors.
                    return effects().oreSieve() ? DigCursor.Mode.SIEVE : DigCursor.Mode.DIG_ALL;
                }

// ===== sleep / wake =====

private void goToSleep(Sleep why, int energyNeeded) {
        // Drill chunks are released while asleep, and silo chunks stay.
        sleep = why;
        wakeEnergy = energyNeeded;
        drillChunkRelease();
        setChanged();
            }

/**
 * Only clears the reason; the next tick resumes at the step that went to sleep.
 */
private void wake() {
        if (sleep == Sleep.NONE) {
            return;
            }
        sleep = Sleep.NONE;
        setChanged();
            }

private void checkAreaAllowed() {
        // Example: a maximum of 32 with a 48 × 20 area sleeps, and when an upgrade raises the
        // maximum to 48 it wakes.
        int max = maxArea();
        if (areaWidth > max || areaLength > max) {
            goToSleep(Sleep.AREA_TOO_BIG, 0);
            } else if (sleep == Sleep.AREA_TOO_BIG) {
            wake();
            }
        }

/** Called by a port when its signal flips. */
public void onRedstoneChanged() {
        // The next working tick reads the ports again; a redstone sleep is lifted so that read can
        // happen.
        redstoneKnown = false;
        if (sleep == Sleep.REDSTONE) {
            wake();
            }
        }

/**
 * One redstone port with a neighbour signal is enough; other port types are ignored.
 */
private void refreshRedstone() {
        boolean powered = false;
        for (BlockPos p : ports) {
            BlockState s = level.getBlockState(p);
            if (s.is(ModContent.REDSTONE_PORT.get()) && level.hasNeighborSignal(p)) {
                powered = true;
                break;
                }
            }
        redstonePowered = powered;
        redstoneKnown = true;
        }

// ===== buffer / comparator / output =====

public int comparatorSignal() {
                            // Standard comparator output from how full the buffer is.
                            return ItemHandlerHelper.calcRedstoneFromInventory(buffer);
                        }

/**
 * Notifies redstone ports only when the signal level changes, so steady mining sends no neighbour
 * updates.
 */
private void updateComparators() {
        if (level == null || level.isClientSide) {
            return;
            }
        int signal = comparatorSignal();
        if (signal == lastComparator) {
            return;
            }
        lastComparator = signal;
        for (BlockPos p : ports) {
            BlockState s = level.getBlockState(p);
            if (s.is(ModContent.REDSTONE_PORT.get())) {
                level.updateNeighbourForOutputSignal(p, s.getBlock());
                }
            }
        }

/** Stores a mined drop: buffer first, the rest held in order. */
@Override
public void store(ItemStack stack) {
                // The inserting flag keeps the buffer callback to marking dirty; the comparator
                // update runs once below. A remainder joins the end of held, keeping drop order.
                inserting = true;
                ItemStack left;
                try {
                    left = ItemHandlerHelper.insertItemStacked(buffer, stack, false);
                    } finally {
                    inserting = false;
                    }
                if (!left.isEmpty()) {
                    held.add(left);
                    }
                updateComparators();
            }

@Override
public void acceptFluid(BlockPos pos, FluidState fluid) {
                                            // Only the pump upgrade keeps fluid.
                                            if (effects().pump()) {
                                                // Without the pump upgrade the fluid of a removed
                                                // source is not kept.
                                                fluids.fill(RigFluids.sourceStack(fluid), IFluidHandler.FluidAction.EXECUTE);
                                                }
                                        }

/**
 * Stacks go back in list order; a partial insert leaves the remainder in place and later stacks
 * are still tried. Example: held [A, B], A fits and B half fits, so held becomes [the rest of B].
 */
private void flushHeld() {
                            inserting = true;
                            try {
                                for (int i = 0; i < held.size(); i++) {
                                    ItemStack left = ItemHandlerHelper.insertItemStacked(buffer, held.get(i), false);
                                    if (left.isEmpty()) {
                                        // i-- keeps the index on the element that slid into this
                                        // slot.
                                        held.remove(i--);
                                        } else {
                                        held.set(i, left);
                                        }
                                    }
                                } finally {
                                inserting = false;
                                }
                            updateComparators();
                        }

/**
 * Outside this class's own inserts, a change (such as extraction by automation) updates
 * comparators, and an OUTPUT_FULL rig flushes held and wakes only once held is empty.
 */
private void onBufferChanged() {
        setChanged();
        if (inserting) {
            return;
            }
        updateComparators();
        if (sleep == Sleep.OUTPUT_FULL) {
            flushHeld();
            if (held.isEmpty()) {
                wake();
                }
            }
        }

/** External-automation view of the buffer: extract-only, insert always refused. */
public IItemHandler outputHandler() {
            // A new view on each call over the live buffer, so it follows a buffer replaced by a
            // tier change.
            return new IItemHandler() {
                @Override public int getSlots() { return buffer.getSlots(); }
                @Override public ItemStack getStackInSlot(int slot) { return buffer.getStackInSlot(slot); }
                @Override public ItemStack insertItem(int slot, ItemStack stack, boolean sim) { return stack; }
                @Override public ItemStack extractItem(int slot, int amount, boolean sim) {
                    return buffer.extractItem(slot, amount, sim);
                }
                @Override public int getSlotLimit(int slot) { return buffer.getSlotLimit(slot); }
                @Override public boolean isItemValid(int slot, ItemStack stack) { return false; }
            };
            }

// ===== upgrades / tool =====

/** Whether an upgrade may go in this slot: no other slot may hold the same type or a conflict. */
public boolean canInstall(int slot, ItemStack stack) {
        // The target slot is left out of the search, so an upgrade can replace its own type there.
        // Example: with type T in slot 0, another T is refused in slot 1 but accepted in slot 0.
        QuarryUpgrade u = UpgradeEffects.get(stack);
        if (u == null) {
            return false;
            }
        for (int i = 0; i < upgrades.getSlots(); i++) {
            if (i == slot) {
                continue;
                }
            QuarryUpgrade other = UpgradeEffects.get(upgrades.getStackInSlot(i));
            if (other != null && (other.type().equals(u.type()) || other.conflictsWith(u))) {
                return false;
                }
            }
        return true;
            }

/** The first slot holding an upgrade of the same type, or -1. */
public int slotOfType(ItemStack stack) {
                                        // Unlike canInstall this ignores conflicts and searches
                                        // every slot.
                                        QuarryUpgrade u = UpgradeEffects.get(stack);
                                        if (u == null) {
                                            return -1;
                                            }
                                        for (int i = 0; i < upgrades.getSlots(); i++) {
                                            QuarryUpgrade other = UpgradeEffects.get(upgrades.getStackInSlot(i));
                                            if (other != null && other.type().equals(u.type())) {
                                                return i;
                                                }
                                            }
                                        return -1;
                                    }

/**
 * Clears the caches that depend on the upgrades. While loading, that is all it does.
 */
private void onUpgradesChanged() {
        effects = null;
        toolCache = null;
        if (loading) {
            return;
            }
        setChanged();
        if (running) {
            checkAreaAllowed(); // the area limit may have changed
            // A new energy multiplier changes the cost, so the next tick checks it again.
            if (sleep == Sleep.NO_POWER) {
                // The energy cost may have changed.
                wake();
                }
            // Without the pump the tanks no longer matter.
            if (sleep == Sleep.TANKS_FULL && !effects().pump()) {
                wake();
                }
            }
        }

/** The virtual mining tool, cached; enchanted with silk touch or fortune from the upgrades. */
@Override
public ItemStack tool() {
                                                            // Built once per cache: the configured item, or a
                                                            // netherite pickaxe when the id is invalid or names
                                                            // no item. Silk touch is applied if the upgrades ask
                                                            // for it, otherwise fortune at their level; silk
                                                            // touch wins when both are set.
                                                            if (toolCache == null) {
                                                                ResourceLocation id = ResourceLocation.tryParse(ServerConfig.get(ServerConfig.INSTANCE.virtualTool));
                                                                ItemStack tool = id == null ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(id));
                                                                if (tool.isEmpty()) {
                                                                    tool = new ItemStack(Items.NETHERITE_PICKAXE);
                                                                    }
                                                                UpgradeEffects fx = effects();
                                                                // Without a level the enchantment registry can't be
                                                                // reached, and the plain tool is cached.
                                                                if (level != null && (fx.fortune() > 0 || fx.silkTouch())) {
                                                                    Registry<Enchantment> enchantments =
                                                                            level.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
                                                                    if (fx.silkTouch()) {
                                                                        tool.enchant(enchantments.getHolderOrThrow(Enchantments.SILK_TOUCH), 1);
                                                                    } else {
                                                                        tool.enchant(enchantments.getHolderOrThrow(Enchantments.FORTUNE), fx.fortune());
                                                                    }
                                                                }
                                                            toolCache = tool;
                                                        }
                            return toolCache;
                        }

/**
 * Render bounds: the dig area and the shell, down to the lowest drill head.
 */
public AABB gantryRenderBox() {
                    // Client render bounds. Synced drill heads and the lerped render Y pull the
                    // bottom down, the sides are padded by 2 blocks on the low side and 3 on the
                    // high side, and the top is four above the ring.
                    RigLayout layout = layout();
                    if (layout == null) {
                        return new AABB(worldPosition);
                        }
                    BoundingBox area =
                                    layout.digArea(areaWidth(), areaLength());
                    // Extend down only as far as the drills have gone.
                    double bottom = layout.bottomY();
                    for (BlockPos d : clientDrills) {
                        bottom = Math.min(bottom, d.getY() - 1);
                        }
                if (drillPos() != null) {
                    bottom = Math.min(bottom, renderY - 1);
                    }
                    BoundingBox shell =
                                    layout.shellBox();
                    return new AABB(
                                    Math.min(area.minX(), shell.minX()) - 2, bottom,
                            Math.min(area.minZ(), shell.minZ()) - 2,
                    Math.max(area.maxX(), shell.maxX()) + 3,
                            ringY() + 4, Math.max(area.maxZ(), shell.maxZ()) + 3);
                }

public AABB getRenderBoundingBox() {
                return gantryRenderBox();
            }

// ===== BlockHandler.Sink =====

@Override
public ServerPlayer standInPlayer() {
                                                                            // Claim checks act as a player built by
                                                                            // Platform.standInPlayer from the owner's id, or
                                                                            // NO_OWNER, with a fixed name.
                                                                            return Platform.standInPlayer((ServerLevel) level,
                                                                                    new GameProfile(owner != null ? owner : NO_OWNER, "[Colossal Quarry]"));
                                                                        }

@Override
public ServerLevel level() {
                            // The cast relies on the sink being used server side.
                            return (ServerLevel) level;
                        }

/** Whether the void filter deletes this drop. */
@Override
public boolean voids(ItemStack drop) {
                                VoidFilter filter = effects().voidFilter();
                                // No filter installed means nothing is voided.
                                return filter != null && filter.voids(drop);
                            }

// ===== geometry / caches / claim lifecycle =====

private void invalidateCaches() {
        // Clears every cache derived from area, size, stop level or drill strips; each is rebuilt
        // lazily on the next read.
        stripsCache = null;
        stripChunksCache = null;
        areaCache = null;
        chunksCache = null;
        frameCache = null;
        frameSetCache = null;
        }

/** The top of the dig area. */
public int topY() {
        return layout != null ? layout.topY() : worldPosition.getY();
    }

/**
 * Example: stopAtY 10 in a world with a minimum of -64 gives a floor of 10, and null gives -64.
 * The top is the layout's top.
 */
public DigArea area() {
                            if (areaCache == null) {
                                BoundingBox b = layout.digArea(areaWidth, areaLength);
                                int bottom = stopAtY != null ? Math.max(stopAtY, level.getMinBuildHeight())
                                                : level.getMinBuildHeight();
                                areaCache = new DigArea(b.minX(), b.minZ(), b.maxX(), b.maxZ(), layout.topY(), bottom);
                                }
                            return areaCache;
                        }

private List<ChunkPos> chunks() {
        if (chunksCache == null) {
            // Built from the area once and reused until invalidateCaches.
            chunksCache = area().chunks();
            }
        return chunksCache;
    }

public List<BlockPos> frame() {
            if (frameCache == null) {
                if (layout == null) {
                    frameCache = List.of();
                    } else if (frameVersion == RigLayout.FRAME_LEGACY) {
                    frameCache = layout.legacyFramePositions(areaWidth, areaLength);
                    } else {
                    // Before a leg survey, legBottoms is passed as null.
                    frameCache = layout.framePositions(areaWidth, areaLength, legBottoms);
                    }
            }
            return frameCache;
        }

private Set<BlockPos> frameSet() {
        if (frameSetCache == null) {
            // Built for the membership test in onFrameBroken.
            frameSetCache = new HashSet<>(frame());
            }
        return frameSetCache;
    }

/** The volume this rig claims, for overlap checks. */
private BoundingBox claimedArea() {
        // Reaches down to the world's minimum build height regardless of stopAtY.
        return layout.claimedArea(areaWidth, areaLength, level.getMinBuildHeight());
    }

/**
 * The frame's bounds, or null without a layout.
 */
private @Nullable BoundingBox frameBox() {
        if (layout == null) { return null; }
        return layout.frameBox(areaWidth, areaLength, frameVersion, level.getMinBuildHeight());
            }

// Whether the rig holds its area claim.
private boolean claimsArea() {
                            // A stopped rig keeps its claim once anything has happened: a built
                            // frame, a started cursor or a phase past IDLE. resetDig returns to
                            // IDLE, which drops the claim at the next registry update.
                            return running || frameBuilt || cursor.isStarted() || phase != Phase.IDLE;
                        }

/**
 * Rewrites this rig's entry from scratch. It holds the reach from the controller's facing, the
 * shell only when formed, the claimed area only when formed and claiming, the frame box whenever
 * there is a layout, and the running flag. Hologram code gets the old and the new shell.
 */
public void updateRegistry() {
                            if (!(level instanceof ServerLevel level)) {
                                return;
                                }
                            Direction facing = getBlockState().getValue(QuarryControllerBlock.FACING);
                            RigRegistry registry = RigRegistry.get(level);
                            RigRegistry.Entry old = registry.get(worldPosition);
                            BoundingBox shell = formed && layout != null ? layout.shellBox() : null;
                            registry.put(new RigRegistry.Entry(worldPosition, RigShape.reach(worldPosition, facing),
                                            shell,
                                            formed && layout != null && claimsArea() ? claimedArea() : null,
                                            layout != null ? frameBox() : null,
                                            running));
                            Holograms.onShellChanged(level, worldPosition, old != null ? old.shell() : null, shell);
                            }

private void wantChunk(BlockPos pos) {
        wantChunk(0, pos);
        }

/** Keeps the chunk drill d is working in loaded. */
private void wantChunk(int d, BlockPos pos) {
        // Fast path: the drill is still in the same chunk and that chunk is already forced.
        // Otherwise the new chunk is recorded and the whole wanted set recomputed.
        long c = ChunkPos.asLong(pos);
        long now = d == 0 ? drillChunk : extraDrills.get(d - 1).chunk;
        if (c == now && forcedChunks.contains(c)) {
            return;
            }
        if (d == 0) {
            drillChunk = c;
            } else {
            extraDrills.get(d - 1).chunk = c;
            }
        updateChunks();
        }

/**
 * The wanted set holds each drill's current chunk and each linked silo's chunk. It is handed with
 * forcedChunks and the extra-drill count to RigChunkLoader.update.
 */
private void updateChunks() {
                            if (!(level instanceof ServerLevel level)) {
                                return;
                                }
                            Set<Long> wanted = new LinkedHashSet<>();
                            if (drillChunk != Long.MIN_VALUE) {
                        wanted.add(drillChunk);
                                }
                            for (ExtraDrill x : extraDrills) {
                                if (x.chunk != Long.MIN_VALUE) { wanted.add(x.chunk); }
                                }
                            for (BlockPos t : linkedSilos()) {
                                wanted.add(ChunkPos.asLong(t));
                                }
                            RigChunkLoader.update(level, worldPosition, forcedChunks, wanted,
                                    extraDrills.size());
                        }

/** Drops the drill chunks while asleep, keeping the silos' chunks. */
private void drillChunkRelease() {
                            // With one or no forced chunk there is nothing to trim.
                            if (!(level instanceof ServerLevel level) || forcedChunks.size() <= 1) {
                                return;
                                }
                            // Drill chunks are forgotten, so wantChunk asks for them again after
                            // waking.
                            drillChunk = Long.MIN_VALUE;
                            for (ExtraDrill x : extraDrills) {
                                x.chunk = Long.MIN_VALUE;
                                }
                            Set<Long> silos = new LinkedHashSet<>();
                            for (BlockPos t : linkedSilos()) {
                                silos.add(ChunkPos.asLong(t));
                                }
                            RigChunkLoader.update(level, worldPosition, forcedChunks, silos);
                        }

private void releaseChunks() {
                            if (level instanceof ServerLevel level) {
                                RigChunkLoader.releaseAll(level, worldPosition, forcedChunks);
                                }
                            // Drill chunks are forgotten even off the server.
                            drillChunk = Long.MIN_VALUE;
                            for (ExtraDrill x : extraDrills) {
                                x.chunk = Long.MIN_VALUE;
                                }
                        }

/** Chunks this rig keeps loaded. */
public Set<Long> forcedChunks() {
                            return forcedChunks;
                        }

/**
 * Active means running and not finished, or removing the frame, or finished and stopped with a
 * recheck pending. The block state is written only when the flag changes.
 */
private void updateActiveState() {
        if (level == null || level.isClientSide) {
            return;
            }
        BlockState state = getBlockState();
        boolean active = formed && running && phase != Phase.FINISHED || frameRemoving
                        || formed && !running && phase == Phase.FINISHED && recheck.pending();
        if (state.hasProperty(QuarryControllerBlock.ACTIVE)
                        && state.getValue(QuarryControllerBlock.ACTIVE) != active) {
                        level.setBlock(worldPosition, state.setValue(QuarryControllerBlock.ACTIVE, active),
                                        Block.UPDATE_ALL);
                        }
                    }

@Override
public void onLoad() {
            super.onLoad();
            if (!(level instanceof ServerLevel)) {
                return;
                }
            updateRegistry();
            if (frameRemoving) {
                // Removal still walks the frame after a load, so its chunks are requested again.
                updateChunks(); // chunk tickets aren't kept across save/load
                }
            if (running) {
                // A digging rig re-checks its frame first.
                if (phase == Phase.DIGGING) {
                    // Blocks may have changed while unloaded, so a digging rig walks its frame
                    // first.
                    phase = Phase.BUILDING_FRAME;
                    frameIndex = 0;
                    }
                checkAreaAllowed();
                updateChunks();
                }
            // The hole may have changed while unloaded: queue a recheck.
            if (recheckWanted()) {
                // Queued, not run: the scan starts from the dig tick or the finished-rig tick.
                recheck.due();
                if (phase == Phase.FINISHED) {
                    updateActiveState(); // the finished rig ticks for the recheck
                }
            }
        }

/**
 * Drops upgrades, buffer and held items, and pays banked xp out as orbs capped at an int. It then
 * unlinks ports, frees chunks, tells conveyor lines and removes the registry entry and holograms.
 */
public void onBroken() {
        if (level instanceof ServerLevel level) {
            NonNullList<ItemStack> drops = NonNullList.create();
            for (int i = 0; i < upgrades.getSlots(); i++) {
                drops.add(upgrades.getStackInSlot(i));
                }
            for (int i = 0; i < buffer.getSlots(); i++) {
                drops.add(buffer.getStackInSlot(i));
                }
            drops.addAll(held);
            Containers.dropContents(level, worldPosition, drops);
            // Banked xp drops as orbs.
            if (xpPoints > 0) {
                ExperienceOrb.award(level, Vec3.atCenterOf(worldPosition), (int) Math.min(Integer.MAX_VALUE, xpPoints));
                xpPoints = 0;
                }
            unlinkPorts();
            releaseChunks();
            // The port list is copied as it stands.
            ConveyorLines.portsChanged(level, List.copyOf(ports));
            RigRegistry registry = RigRegistry.get(level);
            RigRegistry.Entry old = registry.get(worldPosition);
            registry.remove(worldPosition);
            Holograms.onRemoved(level, worldPosition);
            Holograms.onShellChanged(level, worldPosition, old != null ? old.shell() : null, null);
            }
        }

// ===== client sync =====

private void syncDrillIfDue(ServerLevel level) {
                // Sends only when heads or bites changed since the last sync and at least
                // gantrySyncTicks have passed. With one drill, no head means no sync.
                if (drillsFor > 1) {
                    List<BlockPos> now = drillPositions();
                        if (now.equals(lastSentDrills) && drillBites().equals(lastSentBites)) {
                        return;
                    }
                } else if (drillPos == null
                                || drillPos.equals(lastSentDrill) && drillBites().equals(lastSentBites)) {
                    return;
                }
                if (level.getGameTime() - lastSyncTime
                                < ServerConfig.get(ServerConfig.INSTANCE.gantrySyncTicks)) {
                    return;
                    }
                syncToClient();
            }

/**
 * Records what is sent before sending, so syncDrillIfDue compares against it. sendBlockUpdated
 * sends the packet built by getUpdatePacket.
 */
public void syncToClient() {
        if (level == null || level.isClientSide) {
            return;
            }
        lastSentDrill = drillPos;
            lastSentDrills = drillPositions();
            lastSentBites = drillBites();
        lastSyncTime = level.getGameTime();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
            }

@Override
public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
                                                                    CompoundTag tag = new CompoundTag();
                                                                    tag.putBoolean("formed", formed);
                                                                    if (layout != null) {
                                                                        saveLayout(tag, layout);
                                                                        }
                                                                    tag.putInt("area_w", areaWidth);
                                                                    tag.putInt("area_l", areaLength);
                                                                    tag.putBoolean("frame_built", frameBuilt);
                                                                    tag.putString("phase", phase.id);
                                                                    tag.putBoolean("running", running);
                                                                    if (drillPos != null) {
                                                                        tag.put("drill", NbtUtils.writeBlockPos(drillPos));
                                                                        }
                                                                    tag.putInt("frame_v", frameVersion);
                                                                    if (framePiece != null) {
                                                                        tag.put("piece", NbtUtils.writeBlockPos(framePiece));
                                                                        tag.putBoolean("piece_off", framePieceOff);
                                                                        }
                                                                    // Trip state is written with the current game time.
                                                                    toolChanger.writeSync(tag, level != null ? level.getGameTime() : 0L);
                                                                    {
                                                                        // Every drill head, drill 0 first.
                                                                        List<BlockPos> drills = drillPositions();
                                                                        long[] dl = new long[drills.size()];
                                                                        for (int i = 0; i < dl.length; i++) dl[i] = drills.get(i).asLong();
                                                                        tag.putLongArray("drills", dl);
                                                                        }
                                                                    if (formed && level != null && !level.isClientSide) {
                                                                        tag.putIntArray("bite", biteShape());
                                                                                // Two longs per bite, min then max; no bite is written with min above max.
                                                                                List<BoundingBox> bites = drillBites();
                                                                                long[] bl = new long[2 * bites.size()];
                                                                                for (int i = 0; i < bites.size(); i++) {
                                                                                    BoundingBox b = bites.get(i);
                                                                                    bl[2 * i] = b != null ? BlockPos.asLong(b.minX(), b.minY(), b.minZ()) : BlockPos.asLong(0, 1, 0);
                                                                                    bl[2 * i + 1] = b != null ? BlockPos.asLong(b.maxX(), b.maxY(), b.maxZ()) : BlockPos.asLong(0, 0, 0);
                                                                                }
                                                                                tag.putLongArray("bites", bl);
                                                                                tag.putBoolean("sieve", cursor.mode() == DigCursor.Mode.SIEVE);
                                                                            }
                                                                    if (formed && layout != null && level != null) {
                                                                        // The strips, for the renderer.
                                                                                int n = Math.max(1, drillsFor);
                                                                                int[] st = new int[4 * n];
                                                                                for (int d = 0; d < n; d++) {
                                                                                    DigArea s = strip(d);
                                                                                    st[4 * d] = s.minX();
                                                                                    st[4 * d + 1] = s.minZ();
                                                                                    st[4 * d + 2] = s.maxX();
                                                                                    st[4 * d + 3] = s.maxZ();
                                                                                }
                                                                            tag.putIntArray("strips", st);
                                                                            }
                                                                    return tag;
                                                                }

@Override
public Packet<ClientGamePacketListener>
            getUpdatePacket() {
                    // The packet carries getUpdateTag.
                    return ClientboundBlockEntityDataPacket.create(this);
                }

@Override
public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
                formed = tag.getBoolean("formed");
                            layout = loadLayout(tag);
                            areaWidth = tag.getInt("area_w");
                            areaLength = tag.getInt("area_l");
                            frameBuilt = tag.getBoolean("frame_built");
                            phase = Phase.byId(tag.getString("phase"));
                            running = tag.getBoolean("running");
                            // A tag without a version means the current frame.
                            frameVersion = tag.contains("frame_v") ? tag.getInt("frame_v") : RigLayout.FRAME_V2;
                                    invalidateCaches();
                                BlockPos piece = NbtUtils.readBlockPos(tag, "piece").orElse(null);
                                        boolean off = tag.getBoolean("piece_off");
                                        if (piece != null && (!piece.equals(framePiece) || off != framePieceOff)) {
                            framePieceTime = level != null ? level.getGameTime() : 0L;
                        }
                        framePiece = piece;
                                framePieceOff = off;
                                toolChanger.readSync(tag);
                                BlockPos drill = NbtUtils.readBlockPos(tag, "drill").orElse(null);
                            {
                                long[] dl = tag.getLongArray("drills");
                                    List<BlockPos> drills = new ArrayList<>(dl.length);
                                    for (long l : dl) drills.add(BlockPos.of(l));
                                    clientDrills = List.copyOf(drills);
                                    }
                            clientStrips = tag.getIntArray("strips");
                                int[] bite = tag.getIntArray("bite");
                                    // A bite array of any other length falls back to a 1 × 1 bite.
                                    clientBite = bite.length == 2 ? bite : new int[] {1, 1};
                                    clientBites = tag.getLongArray("bites");
                                    clientSieve = tag.getBoolean("sieve");
                            // Runs last so the lerp starts from the new head.
                            onClientDrill(drill);
                        }

@Override
public void onDataPacket(Connection net,
                                             ClientboundBlockEntityDataPacket pkt,
                                             HolderLookup.Provider registries) {
                        handleUpdateTag(pkt.getTag(), registries);
                            }

/**
 * Takes a synced drill head: the render lerp starts again from where the previous one had got to.
 */
private void onClientDrill(@Nullable BlockPos drill) {
            // The first synced head snaps both the start and the target of the lerp to it.
            drillPos = drill;
            if (drill != null && level != null) {
                long now = level.getGameTime();
                if (renderSyncTime == Long.MIN_VALUE) {
                        renderPrevX = renderX = drill.getX();
                        renderPrevY = renderY = drill.getY();
                        renderPrevZ = renderZ = drill.getZ();
                    } else {
                        // Start from where the previous lerp had reached, so a late sync doesn't jump.
                        double t = renderLerp(now, 0f);
                        // Example: a previous lerp from X 0 to 10 that was 40% along starts the
                        // new lerp at X 4, heading for the new head.
                        renderPrevX += (renderX - renderPrevX) * t;
                        renderPrevY += (renderY - renderPrevY) * t;
                        renderPrevZ += (renderZ - renderPrevZ) * t;
                        renderX = drill.getX();
                        renderY = drill.getY();
                        renderZ = drill.getZ();
                    }
                renderSyncTime = now;
                }
        }

/** How far the gantry has moved from the previous head to the new one: 0..1 over 10 ticks. */
public double renderLerp(long gameTime, float partialTick) {
            // Example: synced at 100, at game time 105 with a partial tick of 0.5 the lerp is
            // 0.55. No sync yet counts as arrived.
            if (renderSyncTime == Long.MIN_VALUE) { return 1; }
            double t = (gameTime - renderSyncTime + partialTick) / 10.0;
            return Math.max(0, Math.min(1, t));
        }

// ===== persistence =====

private static void saveLayout(CompoundTag tag, RigLayout layout) {
        CompoundTag l = new CompoundTag();
        l.put("origin", NbtUtils.writeBlockPos(layout.origin()));
        l.putString("facing", layout.facing().getSerializedName());
        l.putInt("size", layout.size());
        tag.put("layout", l);
        }

private static @Nullable RigLayout loadLayout(CompoundTag tag) {
        // A missing or unreadable origin, an unknown facing or a vertical facing gives null,
        // leaving the rig without a layout.
        if (!tag.contains("layout", Tag.TAG_COMPOUND)) {
            return null;
            }
        CompoundTag l = tag.getCompound("layout");
        BlockPos origin = NbtUtils.readBlockPos(l, "origin").orElse(null);
        Direction facing = Direction.byName(l.getString("facing"));
        if (origin == null || facing == null || facing.getAxis().isVertical()) {
            return null;
            }
        return new RigLayout(origin, facing, l.getInt("size"));
        }

@Override
protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Optional parts are written only when set or non-default (stop level, owner, tanks, pump
        // state, fill-back, xp, extra drills, removal state), and load treats a missing key as the
        // default.
        super.saveAdditional(tag, registries);
        tag.putInt("data_version", DATA_VERSION);
        tag.putString("tier", tier.id);
        tag.putBoolean("formed", formed);
        if (layout != null) {
            saveLayout(tag, layout);
            }
        ListTag portList = new ListTag();
        for (BlockPos p : ports) {
            portList.add(NbtUtils.writeBlockPos(p));
            }
        tag.put("ports", portList);
        if (owner != null) {
            tag.putUUID("owner", owner);
            }
        tag.putString("owner_name", ownerName);
        tag.putBoolean("running", running);
        tag.putString("phase", phase.id);
        tag.putInt("area_w", areaWidth);
        tag.putInt("area_l", areaLength);
        if (stopAtY != null) {
            tag.putInt("stop_at_y", stopAtY);
            }
        tag.putString("redstone_mode", redstoneMode.id);
        tag.putInt("energy", energy.stored);
        tag.put("upgrades", upgrades.serializeNBT(registries));
        tag.put("buffer", buffer.serializeNBT(registries));
        ListTag heldList = new ListTag();
        for (ItemStack s : held) {
            if (!s.isEmpty()) {
                heldList.add(s.save(registries));
                }
            }
        tag.put("held", heldList);
        tag.put("cursor", cursor.save());
        tag.putInt("frame_index", frameIndex);
        tag.putBoolean("frame_built", frameBuilt);
        tag.putBoolean("frame_damaged", frameDamaged);
        tag.putInt("frame_v", frameVersion);
        if (legBottoms != null) {
            tag.putIntArray("leg_bottoms", legBottoms);
            }
        if (frameRemoving) {
            tag.putBoolean("frame_removing", true);
            tag.putBoolean("rebuild_after", rebuildAfterRemoving);
            tag.putInt("remove_index", removeIndex);
            }
        tag.put("tool_change", toolChanger.save());
        tag.putLong("blocks_mined", blocksMined);
        tag.putLong("protected_skipped", protectedSkipped);
        tag.putDouble("progress", progress);
        if (drillPos != null) {
            tag.put("drill", NbtUtils.writeBlockPos(drillPos));
            }
        // A copy, so later changes to the live tag don't reach this save.
        tag.put("reserved", reserved.copy());
        if (!fluids.isEmpty()) {
            tag.put("tanks", fluids.save(registries));
            }
        if (pauseWhenTanksFull) {
            tag.putBoolean("tanks_full_pause", true);
            }
            // Pump state is saved while either marker is set.
            if (wetY != Integer.MIN_VALUE || pumpY != Integer.MIN_VALUE) {
                                            CompoundTag pumpTag = new CompoundTag();
                                            pumpTag.putInt("wet_y", wetY);
                                            pumpTag.putInt("y", pumpY);
                                            pumpTag.putInt("index", pumpIndex);
                    pumpTag.putInt("depth", pumpDepth);
                                            pumpTag.putBoolean("done", pumpDone);
                                            tag.put("pump", pumpTag);
                                        }
        CompoundTag fb = fillBack.save();
        if (!fb.isEmpty()) {
            tag.put("fill_back", fb);
            }
        if (xpPoints > 0) {
            tag.putLong("xp_points", xpPoints);
            }

        // Extras are saved only with more than one drill; load then builds exactly drillsFor - 1
        // of them.
        if (drillsFor > 1) {
                tag.putInt("drills_for", drillsFor);
                ListTag xs = new ListTag();
                for (ExtraDrill x : extraDrills) { xs.add(x.save()); }
                tag.put("extra_drills", xs);
                }
            }

@Override
protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        loading = true;
        try {
            load(tag, registries);
                                        } finally {
                                        loading = false;
                                    }
                                }

private void load(CompoundTag tag, HolderLookup.Provider registries) {
                                        super.loadAdditional(tag, registries);
                                        tier = RigTier.byId(tag.getString("tier"));
                                        TierStats d = tier.defaults;
                                        formed = tag.getBoolean("formed");
                                        layout = loadLayout(tag);
                                        ports.clear();
                                        // Ports are read as int arrays of three, and anything else
                                        // is dropped.
                                        ListTag portList = tag.getList("ports", Tag.TAG_INT_ARRAY);
                                        for (int i = 0; i < portList.size(); i++) {
                                            int[] a = portList.getIntArray(i);
                                            if (a.length == 3) {
                                                ports.add(new BlockPos(a[0], a[1], a[2]));
                                                }
                                            }
                                        owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
                                        ownerName = tag.getString("owner_name");
                                        running = tag.getBoolean("running");
                                        phase = Phase.byId(tag.getString("phase"));
            areaWidth = tag.contains("area_w") ? tag.getInt("area_w") : d.baseArea();
            areaLength = tag.contains("area_l") ? tag.getInt("area_l") : d.baseArea();
                                        stopAtY = tag.contains("stop_at_y") ? Integer.valueOf(tag.getInt("stop_at_y")) : null;
                                        redstoneMode = RedstoneMode.byId(tag.getString("redstone_mode"));
                                        energy.stored = tag.getInt("energy");
                                        // held is cleared first because loadSized puts stacks that
                                        // don't fit into it, and the saved held items follow them.
                                        held.clear();
                                        upgrades = loadSized(tag.getCompound("upgrades"), d.upgradeSlots(),
                                                this::makeUpgrades, held, registries);
                                        buffer = loadSized(tag.getCompound("buffer"), d.bufferSlots(),
                                                this::makeBuffer, held, registries);
                                        ListTag heldList = tag.getList("held", Tag.TAG_COMPOUND);
                                        for (int i = 0; i < heldList.size(); i++) {
                                            ItemStack.parse(registries, heldList.getCompound(i)).ifPresent(held::add);
                                            }
                                        cursor.load(tag.getCompound("cursor"));
                                        frameIndex = tag.getInt("frame_index");
                                        frameBuilt = tag.getBoolean("frame_built");
                                        frameDamaged = tag.getBoolean("frame_damaged");
                                        if (tag.contains("frame_v")) {
                                            // Only 1 is read as legacy; any other saved value
                                            // becomes the current version.
                                            frameVersion = tag.getInt("frame_v") == RigLayout.FRAME_LEGACY ? RigLayout.FRAME_LEGACY : RigLayout.FRAME_V2;
                                            } else {
                                            // No version saved: an untouched frame uses the current
                                            // version, anything else is legacy.
                                            frameVersion = !frameBuilt && frameIndex <= 0 && !frameDamaged ? RigLayout.FRAME_V2 : RigLayout.FRAME_LEGACY;
                                            }
                                        int[] legs = tag.getIntArray("leg_bottoms");
                                        // Leg data is accepted only as exactly six values;
                                        // anything else leaves it null, which makes the next build
                                        // survey the legs again.
                                        legBottoms = legs.length == 6 ? legs : null;
                                        frameRemoving = tag.getBoolean("frame_removing");
                                        rebuildAfterRemoving = tag.getBoolean("rebuild_after");
                                        removeIndex = tag.getInt("remove_index");
                                        toolChanger.load(tag.getCompound("tool_change"));
                                        // Older saves stored only the mounted tool.
                                        if (!tag.contains("tool_change") && "pump".equals(tag.getString("tool"))) {
                                            toolChanger.swapNow(Tool.PUMP);
                                            }
                                        blocksMined = tag.getLong("blocks_mined");
                                        protectedSkipped = tag.getLong("protected_skipped");
                                        progress = tag.getDouble("progress");
                                        drillPos = NbtUtils.readBlockPos(tag, "drill").orElse(null);
                                        // Saved keys are merged over the defaults.
                                        CompoundTag res = defaultReserved();
                                        if (tag.contains("reserved", Tag.TAG_COMPOUND)) {
                                            res.merge(tag.getCompound("reserved"));
                                            }
                                        reserved = res;
                                        fluids.load(tag.getList("tanks", Tag.TAG_COMPOUND), registries);
                                        pauseWhenTanksFull = tag.getBoolean("tanks_full_pause");
                                        CompoundTag pumpTag = tag.getCompound("pump");
                                        wetY = pumpTag.contains("wet_y") ? pumpTag.getInt("wet_y") : Integer.MIN_VALUE;
                                        pumpY = pumpTag.contains("y") ? pumpTag.getInt("y") : Integer.MIN_VALUE;
                                        pumpIndex = pumpTag.getInt("index");
                                        pumpDepth = pumpTag.contains("depth") ? Math.max(1, pumpTag.getInt("depth")) : 1;
                                        pumpDone = pumpTag.getBoolean("done");
                                fillBack.load(tag.getCompound("fill_back"));
                                        xpPoints = tag.getLong("xp_points");
                    // At least 1. An extra is created for every drill past the first, loading
                    // saved state where one was saved.
                    drillsFor = Math.max(1, tag.contains("drills_for") ? tag.getInt("drills_for") : 1);
                    extraDrills.clear();
                    ListTag xs = tag.getList("extra_drills", Tag.TAG_COMPOUND);
                    for (int i = 0; i < drillsFor - 1; i++) {
                        ExtraDrill x = new ExtraDrill();
                        if (i < xs.size()) { x.load(xs.getCompound(i)); }
                        extraDrills.add(x);
                    }
                        siloLinksCache = null;
                        effects = null;
            toolCache = null;
            invalidateCaches();
            // Sleep isn't saved, so the rig starts awake and finds any reason again on its next
            // tick.
            sleep = Sleep.NONE;
            if (level instanceof ServerLevel) {
                updateActiveState();
                updateRegistry();
                if (running) {
                    updateChunks();
                    } else {
                        releaseChunks();
                        }
                    }
                }

/**
 * Stacks go to their saved slot when it exists in the new size and is still empty, otherwise to
 * the overflow list. Example: slot 7 in a 6-slot handler, or a second stack for slot 2, goes to
 * held.
 */
private static ItemStackHandler loadSized(CompoundTag saved, int size,
                                                      IntFunction<ItemStackHandler> factory, List<ItemStack> overflow,
                                                      HolderLookup.Provider registries) {
                        ItemStackHandler fresh = factory.apply(size);
                        ListTag items = saved.getList("Items", Tag.TAG_COMPOUND);
                        for (int i = 0; i < items.size(); i++) {
                            CompoundTag t = items.getCompound(i);
                            int slot = t.getInt("Slot");
                            ItemStack s = ItemStack.parse(registries, t).orElse(ItemStack.EMPTY);
                            if (s.isEmpty()) {
                                continue;
                                }
                            if (slot >= 0 && slot < size && fresh.getStackInSlot(slot).isEmpty()) {
                                fresh.setStackInSlot(slot, s);
                                } else {
                                overflow.add(s);
                                }
                            }
                        return fresh;
                    }

public CompoundTag reserved() {
        // The live tag, not a copy.
        return reserved;
    }

@Override
public Component getDisplayName() {
                                                                                                    return Component.translatable("block.colossalquarry.quarry_controller");
                                                                                                }

@Override
public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
                                                                                                    // The menu holds this block entity directly.
                                                                                                    return new ControllerMenu(id, inv, this);
                                                                                                }

// ===== menu =====

/** Live readouts for the GUI, by index. */
public final ContainerData menuData = new ContainerData() {
        @Override
        public int get(int index) {
            // Reads live state on every call. Values wider than 16 bits go out as LO/HI pairs, and
            // counters are capped at 0x7fff (32,767).
            QuarryControllerBlockEntity be = QuarryControllerBlockEntity.this;
            return switch (index) {
                case ControllerMenu.D_STATUS -> be.status().ordinal();
                // Example: 100,000 FE sends LO 34,464 and HI 1.
                case ControllerMenu.D_ENERGY_LO -> be.energy.stored & 0xffff;
                case ControllerMenu.D_ENERGY_HI -> be.energy.stored >>> 16;
                case ControllerMenu.D_CAPACITY_LO -> be.energy.getMaxEnergyStored() & 0xffff;
                case ControllerMenu.D_CAPACITY_HI -> be.energy.getMaxEnergyStored() >>> 16;
                // Per mille: a fraction of 0.4567 sends 457.
                case ControllerMenu.D_PERCENT -> be.formed && be.layout != null && be.level != null
                        ? (be.phase == Phase.FILLING_BACK ? (int) Math.round(be.fillBack.fraction(be.area()) * 1000.0)
                        : (int) Math.round(be.digFraction() * 1000.0))
                        : 0;
                // Fill-back shows its fill layer, an active cursor shows the status layer, and
                // anything else shows the top.
                case ControllerMenu.D_Y -> be.phase == Phase.FILLING_BACK && be.fillBack.started()
                    ? be.fillBack.fillY()
                    : be.cursor.isStarted() && !be.cursor.isDone() ? be.statusLayer() : be.topY();
                case ControllerMenu.D_MINED_LO -> (int) (be.blocksMined & 0xffff);
                // Example: 2,000,000 mined sends HI 30 and LO 33,920.
                case ControllerMenu.D_MINED_HI -> (int) Math.min(0x7fffL, be.blocksMined >>> 16);
                case ControllerMenu.D_PROTECTED -> (int) Math.min(0x7fffL, be.protectedSkipped);
                // Speed times 100: 12.5 blocks per second sends 1250.
                case ControllerMenu.D_SPEED -> (int) Math.min(0x7fffL, Math.round(be.blocksPerSecond() * 100));
                case ControllerMenu.D_FE_PER_TICK -> Math.min(0x7fff, be.energyPerTick());
                case ControllerMenu.D_AREA_W -> be.areaWidth;
                case ControllerMenu.D_AREA_L -> be.areaLength;
                // Short.MIN_VALUE marks no stop level.
                case ControllerMenu.D_STOP_Y -> be.stopAtY != null ? be.stopAtY : Short.MIN_VALUE;
                case ControllerMenu.D_REDSTONE -> be.redstoneMode.ordinal();
                case ControllerMenu.D_RUNNING -> be.running ? 1 : 0;
                case ControllerMenu.D_MAX_AREA -> be.maxArea();
                case ControllerMenu.D_PHASE -> be.phase.ordinal();
                case ControllerMenu.D_FRAME_BUILT -> be.frameBuilt ? 1 : 0;
                case ControllerMenu.D_MIN_Y -> be.level != null ? be.level.getMinBuildHeight() : 0; // bottom of the world
                case ControllerMenu.D_TOP_Y -> be.topY();
                case ControllerMenu.D_TANK0_FLUID, ControllerMenu.D_TANK1_FLUID -> { // tank fluid id (-1 empty): 22 = tank 0, 25 = tank 1
                    FluidStack f = be.fluids.tank(index == ControllerMenu.D_TANK0_FLUID ? 0 : 1).getFluid();
                    yield f.isEmpty() ? -1 : BuiltInRegistries.FLUID.getId(f.getFluid());
                }
                case ControllerMenu.D_TANK0_LO -> be.fluids.tank(0).getFluidAmount() & 0xffff; // tank 0 amount
                case ControllerMenu.D_TANK0_HI -> be.fluids.tank(0).getFluidAmount() >>> 16;
                case ControllerMenu.D_TANK1_LO -> be.fluids.tank(1).getFluidAmount() & 0xffff; // tank 1 amount
                case ControllerMenu.D_TANK1_HI -> be.fluids.tank(1).getFluidAmount() >>> 16;
                case ControllerMenu.D_TANK_CAP_LO -> be.fluids.tank(0).getCapacity() & 0xffff; // tank capacity
                case ControllerMenu.D_TANK_CAP_HI -> be.fluids.tank(0).getCapacity() >>> 16;
                case ControllerMenu.D_TANKS_FULL -> be.pauseWhenTanksFull ? 1 : 0;
                // The bank is capped to an int before it is split.
                case ControllerMenu.D_XP_LO -> (int) (Math.min(Integer.MAX_VALUE, be.xpPoints) & 0xffff); // banked xp
                case ControllerMenu.D_XP_HI -> (int) (Math.min(Integer.MAX_VALUE, be.xpPoints) >>> 16);
                case ControllerMenu.D_DRILLS -> be.formed ? be.drillCount() : 1; // drill count
                case ControllerMenu.D_SILOS -> be.level != null ? be.linkedSilos().size() : 0;
                case ControllerMenu.D_SILO_K, ControllerMenu.D_SILO_CAP_K -> { // linked silo totals, in thousands
                    if (be.level == null || be.linkedSilos().isEmpty()) {
                        yield 0;
                    }
                    long[] tot = SiloTransfer.totals(be.level, be.linkedSilos());
                    // Example: a total of 1,234,567 sends 1234.
                    yield (int) Math.min(0x7fffL, (index == ControllerMenu.D_SILO_K ? tot[0] : tot[1]) / 1000L);
                }
                case ControllerMenu.D_FLAGS -> (be.effects().pump() ? ControllerMenu.FLAG_PUMP : 0) | (be.effects().xpCollector() ? ControllerMenu.FLAG_XP : 0);
                case ControllerMenu.D_LEFTOVERS -> Math.min(0x7fff, be.recheck.left()); // recheck leftovers queued
                default -> 0;
            };
            }

        // Read only: values written by the client are ignored.
        @Override public void set(int index, int value) {}
        @Override public int getCount() { return ControllerMenu.DATA_COUNT; }
    };

    /**
     * No player, such as an automated start, means no message.
     */
    private static void tell(@Nullable Player player, Component message) {
                                                                                                    if (player != null) {
                                                                                                        player.displayClientMessage(message, false);
                                                                                                        }
                                                                                                }

/**
 * Holds the stored count that the controller spends directly and limits input per tick to the
 * tier's maxEnergyInput.
 */
public final class Energy implements IEnergyStorage {
                int stored;
                /**
                 * Game time of the current input window; MIN_VALUE before the first receive.
                 */
                private long receivedTick = Long.MIN_VALUE;
                private int receivedThisTick;

                @Override
                public int receiveEnergy(int amount, boolean simulate) {
                    QuarryControllerBlockEntity be = QuarryControllerBlockEntity.this;
                    // An unformed rig accepts nothing.
                    if (!be.formed || amount <= 0 || be.level == null) {
                        return 0;
                    }
                    long now = be.level.getGameTime();
                    // A new game tick resets the per-tick allowance.
                    if (now != receivedTick) {
                        receivedTick = now;
                        receivedThisTick = 0;
                    }
                    TierStats s = be.stats();
                    int room = Math.max(0, s.energyCapacity() - stored);
                    int allowance = Math.max(0, s.maxEnergyInput() - receivedThisTick);
                    // Example: capacity 100,000 with 99,000 stored, max input 5000 with 4500
                    // already taken this tick, 2000 offered: room 1000, allowance 500, so 500 is
                    // accepted.
                    int accepted = Math.min(amount, Math.min(room, allowance));
                    if (!simulate && accepted > 0) {
                            stored += accepted;
                            receivedThisTick += accepted;
                            be.setChanged();
                            // Wake once enough energy has arrived.
                            if (be.sleep == Sleep.NO_POWER && stored >= be.wakeEnergy) {
                                be.wake();
                            }
                        }
                    return accepted;
                }

                @Override
                public int extractEnergy(int amount, boolean simulate) {
                    return 0; // input side only; see EnergyOutput
                }

                @Override
                public int getEnergyStored() {
                    return stored;
                }

                @Override
                public int getMaxEnergyStored() {
                    return stats().energyCapacity();
                }

                @Override
                public boolean canExtract() {
                    return false;
                }

                @Override
                public boolean canReceive() {
                    return formed;
                }

                public void set(int value) {
                    // Clamped to 0..capacity. Example: capacity 50,000 and a value of 60,000
                    // stores 50,000.
                    stored = Math.max(0, Math.min(value, getMaxEnergyStored()));
                    setChanged();
                }

                /** Puts energy back, up to capacity. */
                public void giveBack(int amount) {
                    // Non-positive amounts are ignored, and any excess over capacity is dropped.
                    if (amount <= 0) { return; }
                                    stored = Math.min(getMaxEnergyStored(), stored + amount);
                                    setChanged();
                    }
            }

/**
 * Shares energy.stored and limits output per tick to maxEnergyOutput, counted apart from input.
 */
public final class EnergyOutput implements IEnergyStorage {

                private long extractedTick = Long.MIN_VALUE;
                private int extractedThisTick;

                @Override
                public int receiveEnergy(int amount, boolean simulate) {
                    return 0;
                }

                @Override
                public int extractEnergy(int amount, boolean simulate) {
                    QuarryControllerBlockEntity be = QuarryControllerBlockEntity.this;
                    if (!be.formed || amount <= 0 || be.level == null) {
                        return 0;
                    }
                    long now = be.level.getGameTime();
                    // A new game tick resets the output allowance.
                    if (now != this.extractedTick) {
                        this.extractedTick = now;
                        this.extractedThisTick = 0;
                    }
                    int allowance = Math.max(0, be.stats().maxEnergyOutput() - this.extractedThisTick);
                    // Example: 300 stored, an allowance of 500 and 1000 asked gives 300.
                    int given = Math.min(amount, Math.min(be.energy.stored, allowance));
                    if (!simulate && given > 0) {
                            be.energy.stored -= given;
                            this.extractedThisTick += given;
                            be.setChanged();
                        }
                    return given;
                }

                @Override
                public int getEnergyStored() {
                    return QuarryControllerBlockEntity.this.energy.stored;
                }

                @Override
                public int getMaxEnergyStored() {
                    return QuarryControllerBlockEntity.this.energy.getMaxEnergyStored();
                }

                @Override
                public boolean canExtract() {
                    return QuarryControllerBlockEntity.this.formed;
                }

                @Override
                public boolean canReceive() {
                    return false;
                }
            }

/**
 * Returns the concrete type so callers can reach set and giveBack.
 */
public Energy energyStorage() {
        return energy;
    }
}
