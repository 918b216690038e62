package com.vallevan.colossalquarry.hologram;

import com.vallevan.colossalquarry.block.QuarryControllerBlock;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.platform.Platform;
import com.vallevan.colossalquarry.rig.RigLayout;
import com.vallevan.colossalquarry.rig.RigRegistry;
import com.vallevan.colossalquarry.rig.RigShape;
import com.vallevan.colossalquarry.rig.RigTier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Server-side quarry hologram sessions, one per player. */
public final class Holograms {
    /** How long a hologram stays open, in ticks. */
    public static final int TIMEOUT_TICKS = 6000;

    /** How close the player has to stay to the controller for the hologram to stay open. */
    public static final double MAX_DISTANCE = 64.0;

    /** Expiry is checked once a second rather than every tick. */
    private static final int CHECK_INTERVAL = 20;

    /** Ticks a dirty session waits before it is refreshed. */
    public static final int DIRTY_DELAY = 5;

    /** The rig tier the hologram plans for. */
    public static final RigTier TIER = RigTier.QUARRY_RIG;

    /** How a player is shown their hologram; {@link #viewer} can be swapped out. */
    public interface Viewer {
        /** Whether this player's client can show a hologram. */
        boolean canSee(ServerPlayer player);

        void send(ServerPlayer player, HologramSync sync);
    }

    public static final Viewer CLIENTS = new Viewer() {
        @Override
        public boolean canSee(ServerPlayer player) {
            return Platform.canReceiveHologram(player);
        }

        @Override
        public void send(ServerPlayer player, HologramSync sync) {
            Platform.sendHologram(player, sync);
        }
    };

    public static Viewer viewer = CLIENTS;

    /**
     * Keyed by player, so a player has at most one session. Putting a new one replaces the old
     * without a HIDE, and the new session's first sync takes its place.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    /** Everyone starts out opted in. */
    private static final Map<UUID, Boolean> SHOW_ON_PLACE = new HashMap<>();

    /**
     * Whether any session carries an unanswered dirty mark, so {@link #tick}
     * only walks the sessions while one is waiting. Raised by marks and dropped
     * by {@link #refreshDirty} once none is left waiting.
     */
    private static boolean anyDirty;

    private static final class Session {
        final ServerPlayer player;
        final ServerLevel level;
        final BlockPos controller;
        /**
         * The part of the world this session can see into: every spot's shell
         * box, plus the controller itself. Computed once.
         */
        final BoundingBox reach;

        /**
         * Reset when the player cycles spots, so the timeout counts from the last cycle.
         */
        long opened;
        /** The spot the player picked, or -1 to take the best one that fits. */
        int pinned = -1;
        /** The spot the current hologram is for — what cycling moves off of. */
        int spot;

        /**
         * Null until a refresh finds a plan. Compared by equality so an unchanged plan is not
         * resent.
         */
        @Nullable HologramPlan sent;
        /**
         * Counts every refresh call, including ones that close the session or send nothing.
         */
        int refreshes;

        /**
         * A change inside the reach has been seen but not yet answered; the
         * refresh waits out the delay and for the reach's chunks to be loaded.
         */
        boolean dirty;
        /** When the first unanswered change landed; the delay counts from there, not from the last. */
        long dirtySince;

        /**
         * `spots(this)` reads `level` and `controller`, so both must be assigned before the reach
         * loop runs.
         */
        Session(ServerPlayer player, ServerLevel level, BlockPos controller) {
            this.player = player;
            this.level = level;
            this.controller = controller;
            this.opened = player.server.getTickCount();

            // Starting from the controller's own block means a change to the controller also marks
            // the session dirty.
            BoundingBox box = new BoundingBox(controller);
            for (RigLayout spot : Holograms.spots(this)) {
                box = RigShape.encapsulate(box, spot.shellBox());
            }
            this.reach = box;
        }

        boolean at(ServerLevel level, BlockPos controller) {
            return this.level == level && this.controller.equals(controller);
        }
    }

    private Holograms() {
    }

    public static boolean canSee(ServerPlayer player) {
        return viewer.canSee(player);
    }

    /**
     * A controller has just been placed: open its hologram if the player wants
     * it and the rig is not formed, and tell the player when every spot is
     * another rig's shell.
     */
    public static void placed(ServerPlayer player, QuarryControllerBlockEntity be) {
        // `show` casts the level to ServerLevel, so anything else returns early.
        if (!showsOnPlace(player) || !canSee(player) || be.isFormed() || !(be.getLevel() instanceof ServerLevel)) {
            return;
        }

        RigShape.Result r = be.explain();
        if (r.formed()) {
            return;
        }
        // A null from `show` means no spot was open and nothing was opened. A shared shell
        // reported by `explain` also gets the message, even when the hologram did open.
        if (show(player, be) == null || QuarryControllerBlockEntity.isSharedShell(r)) {
            player.displayClientMessage(notFormedSharedShell(), false);
        }
    }

    /**
     * A player used the controller: a plain use closes its open hologram, a
     * sneaking one cycles to the next open spot, and otherwise the hologram is
     * opened. Returns the reason to show the player, if any.
     */
    @Nullable
    public static Component use(ServerPlayer player, QuarryControllerBlockEntity be, boolean sneaking) {
        if (!(be.getLevel() instanceof ServerLevel level)) {
            return null;
        }

        Session s = SESSIONS.get(player.getUUID());
        boolean here = s != null && s.at(level, be.getBlockPos());

        // A plain right-click on the controller already being shown closes it.
        // A sneaking one moves to the next spot.
        if (here && !sneaking) {
            close(player);
            return null;
        }

        if (here) {
            // Wraps around and can land on the same spot when it is the only open one. A −1 makes
            // the refresh unpin and pick the best spot or close.
            s.pinned = nextOpenSpot(s, s.spot);
            s.opened = player.server.getTickCount();
            refresh(s);
            // The refresh may have closed the session.
            if (SESSIONS.get(player.getUUID()) != s) {
                return null;
            }
        } else {
            s = show(player, be);
            if (s == null) {
                // Every spot is somebody else's shell.
                return sharedShell();
            }
        }

        RigShape.Result r = be.explain();
        if (QuarryControllerBlockEntity.isSharedShell(r)) {
            return r.error();
        }

        // Explain the spot the hologram shows, falling back to the controller's own reason.
        Component reason = RigShape.checkOne(level, be.getBlockPos(), s.sent.layout(), TIER).error();
        return reason != null ? reason : r.error();
    }

    @Nullable
    private static Session show(ServerPlayer player, QuarryControllerBlockEntity be) {
        // Both callers have already checked that the level is a ServerLevel.
        Session s = new Session(player, (ServerLevel) be.getLevel(), be.getBlockPos());
        // Checked before storing, so a controller with no open spot leaves any existing session
        // untouched.
        if (nextOpenSpot(s, -1) < 0) {
            return null;
        }
        SESSIONS.put(player.getUUID(), s);
        refresh(s);
        return s;
    }

    /**
     * Whether a sneaking main-hand use, with an empty main hand and something in
     * the off hand, on an unformed controller should go to the controller.
     */
    public static boolean sneakMoves(Player player, InteractionHand hand, BlockGetter level, BlockPos pos) {
        // `isSecondaryUseActive` is the sneaking check.
        return hand == InteractionHand.MAIN_HAND && player.isSecondaryUseActive()
                && player.getMainHandItem().isEmpty() && !player.getOffhandItem().isEmpty()
                && level.getBlockEntity(pos) instanceof QuarryControllerBlockEntity be && !be.isFormed();
    }

    public static void close(ServerPlayer player) {
        // HIDE is sent only when a session was actually removed.
        if (SESSIONS.remove(player.getUUID()) != null) {
            viewer.send(player, HologramSync.HIDE);
        }
    }

    /**
     * The controller at {@code controller} has just rechecked its shape: a
     * formed rig closes every hologram on it, otherwise they are refreshed.
     */
    public static void onRecheck(ServerLevel level, BlockPos controller, boolean formed) {
        if (SESSIONS.isEmpty()) {
            return;
        }
        // `sessionsAt` returns a separate list, so closing sessions while looping does not modify
        // the collection being iterated.
        for (Session s : sessionsAt(level, controller)) {
            if (formed) {
                close(s.player);
            } else {
                refresh(s);
            }
        }
    }

    /** The controller at {@code controller} is leaving the world: every session on it is closed. */
    public static void onRemoved(ServerLevel level, BlockPos controller) {
        if (SESSIONS.isEmpty()) {
            return;
        }
        for (Session s : sessionsAt(level, controller)) {
            close(s.player);
        }
    }

    /**
     * The shell of the rig at {@code controller} has moved from {@code before}
     * to {@code after}: sessions on other controllers whose reach overlaps
     * either box are marked dirty.
     */
    public static void onShellChanged(ServerLevel level, BlockPos controller, @Nullable BoundingBox before, @Nullable BoundingBox after) {
        // Equal boxes, including both null, cannot change what any session sees.
        if (SESSIONS.isEmpty() || Objects.equals(before, after)) {
            return;
        }

        long now = level.getServer().getTickCount();
        for (Session s : SESSIONS.values()) {
            // The controller's own sessions are left to `onRecheck`.
            if (s.level != level || s.controller.equals(controller)) {
                continue;
            }
            if ((before != null && s.reach.intersects(before)) || (after != null && s.reach.intersects(after))) {
                markDirty(s, now);
            }
        }
    }

    /**
     * A block has just changed: every session whose reach holds it is marked
     * dirty, and answered later by {@link #refreshDirty}.
     */
    public static void blockUpdated(LevelAccessor accessor, BlockPos pos) {
        if (!(accessor instanceof ServerLevel level) || SESSIONS.isEmpty()) {
            return;
        }

        long now = level.getServer().getTickCount();
        for (Session s : SESSIONS.values()) {
            if (s.level == level && s.reach.isInside(pos)) {
                markDirty(s, now);
            }
        }
    }

    private static void markDirty(Session s, long now) {
        // `dirtySince` keeps the first mark's tick. Steady block changes therefore cannot push the
        // refresh back past DIRTY_DELAY ticks from that first change.
        if (!s.dirty) {
            s.dirty = true;
            s.dirtySince = now;
        }
        anyDirty = true;
    }

    /** The sessions open on one controller. */
    private static List<Session> sessionsAt(ServerLevel level, BlockPos controller) {
        List<Session> out = new ArrayList<>(1);
        for (Session s : SESSIONS.values()) {
            if (s.at(level, controller)) {
                out.add(s);
            }
        }
        return out;
    }

    private static void refresh(Session s) {
        s.refreshes++;
        // However this was reached, any pending mark is answered now.
        s.dirty = false;
        BlockState state = s.level.getBlockState(s.controller);
        // The controller block is gone or replaced, so there is nothing to plan for.
        if (!(state.getBlock() instanceof QuarryControllerBlock) ) {
            close(s.player);
            return;
        }

        // Without an open pinned spot, take the open spot with the most blocks
        // already in place.
        List<RigLayout> spots = spots(s);
        RigRegistry registry = RigRegistry.get(s.level);
        HologramPlan plan = null;

        // A pin survives only while its index is still in range and its spot is still open.
        // Otherwise it is dropped and the best spot is chosen.
        if (s.pinned >= 0 && s.pinned < spots.size() && open(registry, s, spots.get(s.pinned))) {
            s.spot = s.pinned;
            plan = HologramPlan.of(s.level, s.controller, spots.get(s.spot));
        } else {
            s.pinned = -1;
            for (int i = 0; i < spots.size(); i++) {
                if (!open(registry, s, spots.get(i))) {
                    continue;
                }
                HologramPlan p = HologramPlan.of(s.level, s.controller, spots.get(i));
                // The strict comparison means a tie keeps the lowest spot index.
                if (plan == null || p.matched() > plan.matched()) {
                    plan = p;
                    s.spot = i;
                }
            }
        }

        if (plan == null) {
            // No spot is free of other rigs' shells any more.
            close(s.player);
            s.player.displayClientMessage(notFormedSharedShell(), false);
            return;
        }

        // Record equality also compares ghost lists by content, so rebuilding an identical plan
        // sends nothing.
        if (!plan.equals(s.sent)) {
            // Only resend when the plan actually changed.
            s.sent = plan;
            viewer.send(s.player, HologramSync.show(s.level.dimension(), s.controller, plan));
        }
    }

    /** The spots this session draws from: every candidate for the controller's facing. */
    private static List<RigLayout> spots(Session s) {
        return RigShape.candidates(s.controller, facing(s.level.getBlockState(s.controller)), TIER);
    }

    /** Whether the spot's shell is free of other rigs' shells. */
    private static boolean open(RigRegistry registry, Session s, RigLayout spot) {
        return registry.sharedShell(s.controller, spot.shellBox()) == null;
    }

    /** The next spot after {@code after} that is free, or -1 if every spot belongs to someone else. */
    private static int nextOpenSpot(Session s, int after) {
        List<RigLayout> spots = spots(s);
        RigRegistry registry = RigRegistry.get(s.level);
        for (int i = 1; i <= spots.size(); i++) {
            // Example with 4 spots: after 2, the order checked is 3, 0, 1, 2; after −1 it is 0, 1,
            // 2, 3. With no spots the loop never runs and −1 is returned.
            int k = Math.floorMod(after + i, spots.size());
            if (open(registry, s, spots.get(k))) {
                return k;
            }
        }
        return -1;
    }

    private static Component sharedShell() {
        return Component.translatable("message.colossalquarry.shared_shell");
    }

    private static Component notFormedSharedShell() {
        return Component.translatable("message.colossalquarry.not_formed", sharedShell());
    }

    private static Direction facing(BlockState state) {
        // A block without FACING falls back to NORTH.
        return state.hasProperty(QuarryControllerBlock.FACING)
                ? state.getValue(QuarryControllerBlock.FACING)
                : Direction.NORTH;
    }

    public static void tick(MinecraftServer server) {
        if (SESSIONS.isEmpty()) {
            return;
        }
        long now = server.getTickCount();

        // Dirty sessions are looked at every tick, but only while one is waiting.
        if (anyDirty) {
            refreshDirty(now);
        }

        // Expiry is checked only on ticks that are multiples of 20.
        if (now % CHECK_INTERVAL == 0) {
            check(now);
        }
    }

    /**
     * Refresh every dirty session whose delay has passed and whose reach is
     * loaded; the rest keep waiting.
     */
    private static void refreshDirty(long now) {
        boolean waiting = false;
        // Iterates over a copy, because a refresh can close a session and remove it from the
        // table.
        for (Session s : List.copyOf(SESSIONS.values())) {
            if (!s.dirty) {
                continue;
            }
            BoundingBox r = s.reach;
            // Waits until DIRTY_DELAY ticks have passed since the first mark and every chunk under
            // the reach's x/z span is loaded. A waiting session keeps `anyDirty` raised.
            if (now - s.dirtySince < DIRTY_DELAY || !s.level.hasChunksAt(r.minX(), r.minZ(), r.maxX(), r.maxZ())) {
                waiting = true;
                continue;
            }
            refresh(s);
        }
        // Drops to false only when no dirty session was left waiting.
        anyDirty = waiting;
    }

    /** Drop the sessions of disconnected players and close the expired ones. */
    public static void check(long now) {
        List<ServerPlayer> expired = new ArrayList<>();
        Iterator<Session> it = SESSIONS.values().iterator();
        while (it.hasNext()) {
            Session s = it.next();
            // Removed without a HIDE.
            if (s.player.hasDisconnected()) {
                // A departed player is no longer a viewer to talk to.
                it.remove();
            } else if (expired(s, now)) {
                expired.add(s.player);
            }
        }

        // Closing removes from the table, so it has to wait until the table is
        // no longer being walked.
        expired.forEach(Holograms::close);
    }

    /** Close this player's hologram if it has expired. */
    public static void check(ServerPlayer player, long now) {
        // Checks this one player's session right away, outside the once-a-second sweep.
        Session s = SESSIONS.get(player.getUUID());
        if (s != null && expired(s, now)) {
            close(player);
        }
    }

    private static boolean expired(Session s, long now) {
        ServerPlayer p = s.player;
        // Any one condition expires the session. Distance is compared squared, so beyond 64 blocks
        // means beyond 4096. The timeout is strict: a session opened at tick t expires from tick t
        // + 6001.
        return p.isRemoved()
                || p.level() != s.level
                || now - s.opened > TIMEOUT_TICKS
                || !s.level.isLoaded(s.controller)
                || p.distanceToSqr(Vec3.atCenterOf(s.controller)) > MAX_DISTANCE * MAX_DISTANCE;
    }

    public static void setShowOnPlace(ServerPlayer player, boolean show) {
        SHOW_ON_PLACE.put(player.getUUID(), show);
    }

    public static boolean showsOnPlace(ServerPlayer player) {
        // Players with no stored preference are opted in.
        return SHOW_ON_PLACE.getOrDefault(player.getUUID(), true);
    }

    public static void onLogout(ServerPlayer player) {
        // Both entries are dropped with no HIDE sent.
        SESSIONS.remove(player.getUUID());
        SHOW_ON_PLACE.remove(player.getUUID());
    }

    /** Forget every session and preference. */
    public static void clear() {
        SESSIONS.clear();
        SHOW_ON_PLACE.clear();
        // Reset too, otherwise `tick` would keep walking an empty table.
        anyDirty = false;
    }

    /** The plan last sent to this player, or {@code null} without a session. */
    @Nullable
    public static HologramPlan shownTo(ServerPlayer player) {
        Session s = SESSIONS.get(player.getUUID());
        return s == null ? null : s.sent;
    }

    /** The spot being shown, or -1 without a session. */
    public static int spotOf(ServerPlayer player) {
        Session s = SESSIONS.get(player.getUUID());
        return s == null ? -1 : s.spot;
    }

    /** The controller being shown, or null without a session. */
    @Nullable
    public static BlockPos controllerOf(ServerPlayer player) {
        Session s = SESSIONS.get(player.getUUID());
        return s == null ? null : s.controller;
    }

    /**
     * −1 means there is no session.
     */
    public static int refreshesOf(ServerPlayer player) {
        Session s = SESSIONS.get(player.getUUID());
        return s == null ? -1 : s.refreshes;
    }
}
