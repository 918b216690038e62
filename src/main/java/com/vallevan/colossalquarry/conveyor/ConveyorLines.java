package com.vallevan.colossalquarry.conveyor;

import com.vallevan.colossalquarry.block.PortBlock;
import com.vallevan.colossalquarry.block.PortBlockEntity;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.block.SiloPortBlock;
import com.vallevan.colossalquarry.block.SiloPortBlockEntity;
import com.vallevan.colossalquarry.block.SiloTerminalBlockEntity;
import com.vallevan.colossalquarry.config.ServerConfig;
import com.vallevan.colossalquarry.rig.PartType;
import com.vallevan.colossalquarry.silo.SiloPart;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Discovers the quarry-{@literal ↔}-silo conveyor lines and classifies them as linked or not.
 *
 * <p>A line is the connected set of conveyor blocks, walked breadth-first. If it reaches at least
 * one rig item port with a controller and one silo item port with a terminal, and holds no more
 * than the configured maximum number of conveyors, every conveyor in the set gets its
 * {@code linked} property set true; otherwise the whole set is false.
 *
 * <p>It also maintains the links themselves: each rig item port learns which silo terminals it can
 * reach (and how far), each silo item port which rigs it can reach.
 */
public final class ConveyorLines {
    private ConveyorLines() {}

    /** Is {@code state} a conveyor block. */
    public static boolean isConveyor(BlockState state) {
        return state.getBlock() instanceof ConveyorBlock;
    }

    /**
     * Recheck the line(s) through {@code pos} after its block changed: the conveyors at/around it
     * and any item ports at/around it.
     */
    public static void changedAt(ServerLevel level, BlockPos pos) {
        Set<BlockPos> starts = new LinkedHashSet<>();
        Set<BlockPos> ports = new LinkedHashSet<>();
        if (isConveyor(level.getBlockState(pos))) {
            starts.add(pos.immutable());
        }
        ports.add(pos.immutable());
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            if (!level.isLoaded(n)) {
                continue;
            }
            if (isConveyor(level.getBlockState(n))) {
                starts.add(n);
            }
            ports.add(n);
        }
        recheck(level, starts, ports);
    }

    /**
     * Recheck the given ports and the lines adjacent to them.
     */
    public static void portsChanged(ServerLevel level, Iterable<BlockPos> ports) {
        Set<BlockPos> starts = new LinkedHashSet<>();
        Set<BlockPos> own = new LinkedHashSet<>();
        for (BlockPos port : ports) {
            own.add(port.immutable());
            for (Direction d : Direction.values()) {
                BlockPos n = port.relative(d);
                if (level.isLoaded(n) && isConveyor(level.getBlockState(n))) {
                    starts.add(n);
                }
            }
        }
        recheck(level, starts, own);
    }

    /** Walk each fresh line reachable from {@code starts} once, set its conveyors, rebuild links. */
    private static void recheck(ServerLevel level, Set<BlockPos> starts, Set<BlockPos> alsoPorts) {
        Set<BlockPos> seen = new HashSet<>();

        // Every port whose link might change: the walks find the ports adjacent to a relevant line,
        // but a port with no conveyor line must reset its links too — so every item port near the
        // trigger (alsoPorts) is refreshed directly as well, conveyor line or not.
        Set<BlockPos> rigPorts = new LinkedHashSet<>();
        Set<BlockPos> siloPorts = new LinkedHashSet<>();
        for (BlockPos p : alsoPorts) {
            if (!level.isLoaded(p)) {
                continue;
            }
            BlockState s = level.getBlockState(p);
            if (isRigItemPort(s)) {
                rigPorts.add(p);
            } else if (isSiloItemPort(s)) {
                siloPorts.add(p);
            }
        }

        for (BlockPos start : starts) {
            if (seen.contains(start)) {
                continue;
            }
            Line line = walk(level, List.of(start));
            seen.addAll(line.conveyors);
            rigPorts.addAll(line.rigPorts);
            siloPorts.addAll(line.siloPorts);

            // Linked iff the line touches a real item port on each side (rig and silo).
            boolean linked = !line.tooLong
                    && line.rigPorts.stream().anyMatch(rig -> controllerOf(level, rig) != null)
                    && line.siloPorts.stream().anyMatch(silo -> terminalOf(level, silo) != null);
            for (BlockPos c : line.conveyors) {
                BlockState s = level.getBlockState(c);
                if (isConveyor(s) && s.getValue(ConveyorBlock.LINKED) != linked) {
                    level.setBlock(c, s.setValue(ConveyorBlock.LINKED, linked), Block.UPDATE_CLIENTS);
                }
            }
        }
        for (BlockPos rig : rigPorts) {
            updateRigPort(level, rig);
        }
        for (BlockPos silo : siloPorts) {
            updateSiloPort(level, silo);
        }
    }

    private static final class Line {
        final Set<BlockPos> conveyors = new LinkedHashSet<>();
        final Set<BlockPos> rigPorts = new LinkedHashSet<>();
        final Set<BlockPos> siloPorts = new LinkedHashSet<>();
        /** Minimum conveyor distance from the start set to each port adjacent to the line. */
        final Map<BlockPos, Integer> portDistance = new HashMap<>();
        /** True if the conveyor count reached the configured maximum before walking the whole line. */
        boolean tooLong;
    }

    /** Breadth-first walk of the conveyor set connected to {@code from}. */
    private static Line walk(ServerLevel level, List<BlockPos> from) {
        int cap = ServerConfig.get(ServerConfig.INSTANCE.conveyorMaxLength);
        Line line = new Line();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Map<BlockPos, Integer> dist = new HashMap<>();
        for (BlockPos f : from) {
            if (line.conveyors.add(f)) {
                queue.add(f);
                dist.put(f, 1);
            }
        }
        while (!queue.isEmpty()) {
            BlockPos c = queue.poll();
            int d = dist.get(c);
            for (Direction dir : Direction.values()) {
                BlockPos n = c.relative(dir);
                if (line.conveyors.contains(n) || !level.isLoaded(n)) {
                    continue;
                }
                BlockState s = level.getBlockState(n);
                if (isConveyor(s)) {
                    if (line.conveyors.size() >= cap) {
                        line.tooLong = true;
                        continue;
                    }
                    line.conveyors.add(n);
                    dist.put(n, d + 1);
                    queue.add(n);
                } else if (isRigItemPort(s)) {
                    line.rigPorts.add(n);
                    line.portDistance.merge(n, d, Math::min);
                } else if (isSiloItemPort(s)) {
                    line.siloPorts.add(n);
                    line.portDistance.merge(n, d, Math::min);
                }
            }
        }
        return line;
    }

    public static boolean isRigItemPort(BlockState s) {
        return s.getBlock() instanceof PortBlock p && p.partType == PartType.ITEM_PORT;
    }

    public static boolean isSiloItemPort(BlockState s) {
        return s.getBlock() instanceof SiloPortBlock p && p.part == SiloPart.ITEM_PORT;
    }

    /** The rig controller this rig item port serves, or {@code null} if there is none. */
    @Nullable
    private static QuarryControllerBlockEntity controllerOf(ServerLevel level, BlockPos rigPort) {
        return level.getBlockEntity(rigPort) instanceof PortBlockEntity port ? port.controller() : null;
    }

    /** The silo terminal this silo item port serves, or {@code null} if there is none. */
    @Nullable
    private static SiloTerminalBlockEntity terminalOf(ServerLevel level, BlockPos siloPort) {
        return level.getBlockEntity(siloPort) instanceof SiloPortBlockEntity port ? port.terminal() : null;
    }

    /** The conveyors touching {@code port} — the walk's starting points for a link refresh. */
    private static List<BlockPos> conveyorsNextTo(ServerLevel level, BlockPos port) {
        List<BlockPos> list = new ArrayList<>();
        for (Direction d : Direction.values()) {
            BlockPos n = port.relative(d);
            if (level.isLoaded(n) && isConveyor(level.getBlockState(n))) {
                list.add(n);
            }
        }
        return list;
    }

    /**
     * Refresh a rig item port's outgoing links from fresh reachability: every silo terminal whose
     * item port lies on the port's conveyor line. Clears the links if there is no usable line.
     */
    private static void updateRigPort(ServerLevel level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof PortBlockEntity port)) {
            return;
        }
        // Per reachable silo keep the nearest port distance.
        Map<BlockPos, Integer> best = new HashMap<>();
        List<BlockPos> next = conveyorsNextTo(level, pos);
        if (!next.isEmpty()) {
            Line line = walk(level, next);
            if (!line.tooLong) {
                for (BlockPos sp : line.siloPorts) {
                    SiloTerminalBlockEntity t = terminalOf(level, sp);
                    if (t != null) {
                        best.merge(t.getBlockPos().immutable(), line.portDistance.get(sp), Math::min);
                    }
                }
            }
        }
        List<Link> links = new ArrayList<>();
        best.forEach((terminal, d) -> links.add(new Link(terminal, d)));
        // Nearest first; position breaks ties so the order doesn't depend on map iteration.
        links.sort((a, b) -> a.distance() != b.distance()
                ? Integer.compare(a.distance(), b.distance())
                : Long.compare(a.terminal().asLong(), b.terminal().asLong()));
        port.setSiloLinks(links);
    }

    /** A rig port's outgoing edge: the reachable silo terminal's position and the conveyor distance. */
    public record Link(BlockPos terminal, int distance) {}

    /** Refresh a silo item port's set of rigs it can reach. */
    private static void updateSiloPort(ServerLevel level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof SiloPortBlockEntity port)) {
            return;
        }
        Set<BlockPos> rigs = new LinkedHashSet<>();
        List<BlockPos> next = conveyorsNextTo(level, pos);
        if (!next.isEmpty()) {
            Line line = walk(level, next);
            if (!line.tooLong) {
                for (BlockPos rp : line.rigPorts) {
                    QuarryControllerBlockEntity rig = controllerOf(level, rp);
                    if (rig != null) {
                        rigs.add(rig.getBlockPos().immutable());
                    }
                }
            }
        }
        port.setLinkedRigs(rigs);
    }
}
