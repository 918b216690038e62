package com.vallevan.colossalquarry.client.gantry;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.logging.LogUtils;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.rig.ToolChanger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

import org.slf4j.Logger;

/**
 * Client dev commands that build demo rigs, play a fixed script of
 * camera marks and screenshots, and compare gantry render cost between
 * the plain boxes and the weathered models.
 */
public final class GantryShowcase {
    private static final Logger LOG = LogUtils.getLogger();

    static final BlockPos RIG_A = new BlockPos(1000, 102, 1000); // built gantry over the big 128 x 128 area
    static final BlockPos RIG_F = new BlockPos(1150, 102, 1000); // builds its frame during the showcase
    static final BlockPos RIG_E = new BlockPos(1100, 102, 1150); // small east-facing rig

    /**
     * Script queue. Only the head step runs, once per client tick, and it runs again each tick
     * until it returns true.
     */
    private static final Deque<Step> STEPS = new ArrayDeque<>();
    /**
     * Ticks since the head step started. It is reset to 0 whenever a step finishes.
     */
    private static int stepTicks;
    private static boolean active;

    /**
     * Summary lines for the run, cleared when a new run starts.
     */
    private static final List<String> RESULTS = new ArrayList<>();
    /**
     * Shared by every sample step. Steps run one at a time, and each sample resets these on its
     * first tick.
     */
    private static int fpsSum;
    private static int fpsMin;
    private static int fpsMax;
    private static int fpsSamples;

    private GantryShowcase() {
    }

    public static void register(RegisterClientCommandsEvent event) {
        // Each mode takes an optional length in seconds, 2 to 60, and defaults to 8.
        event.getDispatcher().register(Commands.literal("cqdev")
            .then(Commands.literal("showcase")
                .executes(c -> start(8, true))
                .then(Commands.argument("seconds", IntegerArgumentType.integer(2, 60))
                    .executes(c -> start(IntegerArgumentType.getInteger(c, "seconds"), true))))
            .then(Commands.literal("fps")
                .executes(c -> start(8, false))
                .then(Commands.argument("seconds", IntegerArgumentType.integer(2, 60))
                    .executes(c -> start(IntegerArgumentType.getInteger(c, "seconds"), false))))
            .then(Commands.literal("bits")
                .executes(c -> bits(8))
                .then(Commands.argument("seconds", IntegerArgumentType.integer(2, 60))
                    .executes(c -> bits(IntegerArgumentType.getInteger(c, "seconds"))))));
    }

    /** Rig A's data merge: the loadout for one Speed tier (0 for none),
     *  running a built gantry in dig mode from the first row. */
    private static String rigA(int speed, boolean extraDrills, int depth) {
        return rigA(speed, extraDrills, depth, 0);
    }

    /** As above, with the dig cursor starting at the given row of the
     *  area. The gantry's legs reach down to y 100. */
    private static String rigA(int speed, boolean extraDrills, int depth, int row) {
        StringBuilder items = new StringBuilder();
        // Slots are numbered in order, so with no Speed upgrade the size upgrade takes slot 0. The
        // most items ever added is five, within Size:6.
        int slot = 0;
        if (speed > 0) {
            items.append("{Slot:").append(slot++).append(",id:\"colossalquarry:speed_upgrade_").append(speed).append("\",count:1},");
        }
        items.append("{Slot:").append(slot++).append(",id:\"colossalquarry:size_upgrade_3\",count:1},");
        items.append("{Slot:").append(slot++).append(",id:\"colossalquarry:efficiency_upgrade_3\",count:1},");
        items.append("{Slot:").append(slot++).append(",id:\"colossalquarry:void_upgrade\",count:1}");
        if (extraDrills) {
            // This entry starts with a comma because the void upgrade entry is written without
            // one.
            items.append(",{Slot:").append(slot).append(",id:\"colossalquarry:extra_drills_upgrade\",count:1}");
        }
        // The merge targets RIG_A's coordinates written out by hand, so moving RIG_A means
        // changing them here too. The cursor index is row * 128 * depth; for example, row 4 at
        // depth 2 gives 1024.
        return "data merge block 1000 102 1000 {upgrades:{Size:6,Items:[" + items + "]},"
            + "area_w:128,area_l:128,energy:1000000,cursor:{mode:\"dig_all\",y:99,index:" + (row * 128 * depth) + ",chunk:0,done:0b,depth:" + depth + ",next_depth:" + depth + "},running:1b,"
            + "frame_built:1b,frame_v:2,leg_bottoms:[I;100,100,100,100,100,100],phase:\"dig\"}";
    }

    /**
     * Drill bit run: screenshots of rig A's drill at each Speed tier,
     * the four-drill rig, the tool changer's folding arms, a motion
     * report and the render cost of plain boxes against weathered bits.
     */
    private static int bits(int seconds) {
        // Only one script runs at a time. A second command returns 0 while one is active.
        if (active) return 0;
        STEPS.clear();
        RESULTS.clear();
        active = true;

        // In spectator mode the camera can be put inside or below blocks without falling or
        // colliding.
        cmd("gamemode spectator");
        cmd("time set 6000");
        cmd("weather clear");
        // Fixed time and weather keep every shot and fps sample under the same light.
        cmd("gamerule doDaylightCycle false");
        cmd("gamerule doWeatherCycle false");
        // Keeps x 928 to 1184 and z 976 to 1168 loaded, covering all three rigs, so each keeps
        // ticking wherever the camera is.
        cmd("forceload add 928 976 1184 1168");
        look(1000.5, 122.0, 985.0, 1000.5, 104.0, 1030.0);
        waitTicks(40);
        buildDemo();
        waitTicks(60);

        STEPS.add((m, t) -> { m.options.hideGui = true; return true; });
        // One shot pair per Speed tier, each tier digging its own row.
        String[] names = {"0-no-speed", "1-speed-1", "2-speed-2", "3-speed-3"};
        // Tiers 0 and 1 dig at depth 1, tiers 2 and 3 at depth 2. This value is used for both
        // depth and next_depth.
        int[] depth = {1, 1, 2, 2};
        double[][] side = { // {camera dx, camera y, camera dz, look y} around the drill
            {1.3, 99.65, -1.75, 99.5}, {1.8, 99.8, -1.8, 99.5},
            {2.0, 99.5, -1.9, 99.15},  {2.8, 99.7, -2.0, 99.2},
        };
        double[][] high = {
            {0.9, 101.5, -1.6, 99.6}, {1.2, 101.9, -1.7, 99.6},
            {1.4, 102.1, -1.8, 99.2},  {1.8, 102.7, -1.9, 99.2},
        };
        for (int lv = 0; lv < 4; lv++) {
            // Clear the three rows before this tier's row so the camera
            // has room beside the drill.
            int row = 4 + 4 * lv;
            int z = 1006 + row;
            // Mirrors the camera x offsets on odd rows.
            double dir = (row & 1) == 0 ? 1 : -1;
            // The fill spans x 936 to 1063, the full 128 block width, at y 98 and 99.
            cmd("fill 936 98 " + (z - 3) + " 1063 99 " + (z - 1) + " minecraft:air");
            cmd(rigA(lv, false, depth[lv], row));
            // Waits up to 200 ticks for the drill to reach this tier's row.
            waitUntil(RIG_A, be -> be.drillPos() != null && be.drillPos().getZ() == z, 200);
            waitTicks(70);
            double[] c = side[lv];
            double[] h = high[lv];
            trackAt(RIG_A, 40, dir * c[0], c[1], c[2], 0.0, c[3], 0.0);
            shot("gantry-bits-" + names[lv]);
            trackAt(RIG_A, 6, dir * h[0], h[1], h[2], dir * 0.3, h[3], 0.0);
            shot("gantry-bits-" + names[lv] + "-above");
        }

        // Four drills: refill the ground and restart rig A at Speed III
        // with the extra drills upgrade.
        diag(RIG_A, 60);
        // Puts back the stone and grass that the tier runs dug and cleared, over the same 128 x
        // 128 area.
        cmd("fill 936 98 1006 1063 98 1133 minecraft:stone");
        cmd("fill 936 99 1006 1063 99 1133 minecraft:grass_block");
        cmd(rigA(3, true, 2));
        waitTicks(200);
        look(1040, 128, 1000, 1000, 100, 1070);
        waitTicks(20);
        shot("gantry-bits-5-four-drills-wide");
        track(RIG_A, 40, 2.8, 1.45, -4.1, 0.0, -0.6, 0.0);
        shot("gantry-bits-5-four-drills-close");

        // Tool change on rig A: the arms folding and dropping into the hatch.
        cmd("colossalquarry tooltest 1000 102 1000");
        waitUntil(RIG_A, be -> be.toolChanger().tripping(), 100);
        waitTicks(14);
        track(RIG_A, 4, 2.2, 0.6, -2.6, 0.0, -0.6, 0.0);
        shot("gantry-bits-6-arms-folding");
        waitUntil(RIG_A, be -> be.toolChanger().move() == ToolChanger.Move.LOWER, 900);
        look(1003.4, 106.6, 999.6, 1000.5, 105.9, 1002.5);
        waitTicks(3);
        shot("gantry-bits-6-folded-over-hatch");
        waitTicks(12); // dropping into the hatch
        shot("gantry-bits-6-folded-into-hatch");
        waitUntil(RIG_A, be -> !be.toolChanger().tripping(), 2400);
        look(1000.5, 120, 992, 1000.5, 104, 1040);
        waitTicks(100);

        motion(RIG_A, 15);

        // Render cost: four drills, plain boxes then weathered bits, twice.
        for (int pass = 0; pass < 2; pass++) {
            for (boolean classic : new boolean[] {true, false}) {
                // Each lambda captures its own classic value. The 60 tick wait lets the switch
                // settle before sampling starts.
                STEPS.add((m, t) -> { GantryBench.classic = classic; return true; });
                waitTicks(60);
                sample(classic ? "4 drills, plain boxes" : "4 drills, style 8 bits", seconds);
            }
        }

        STEPS.add((m, t) -> {
            // Leaves the weathered models on and the GUI back after the script.
            GantryBench.classic = false;
            m.options.hideGui = false;
            LOG.info("[gantry-bench] ---- summary ----");
            for (String r : RESULTS) LOG.info("[gantry-bench] {}", r);
            LOG.info("[gantry-bench] done");
            return true;
        });
        return 1;
    }

    /** Showcase screenshots (when {@code shots}) followed by the FPS
     *  comparison of plain boxes against the weathered models. */
    private static int start(int seconds, boolean shots) {
        // Only one script runs at a time. A second command returns 0 while one is active.
        if (active) return 0;
        STEPS.clear();
        RESULTS.clear();
        active = true;

        cmd("gamemode spectator");
        cmd("time set 6000");
        cmd("weather clear");
        cmd("gamerule doDaylightCycle false");
        cmd("gamerule doWeatherCycle false");
        cmd("forceload add 928 976 1184 1168");
        look(1172, 112, 990, 1150, 101, 1012);
        waitTicks(40);
        buildDemo();
        waitTicks(60);

        // Rig A: built gantry digging the 128 x 128 area at Speed III.
        cmd("data merge block 1000 102 1000 {upgrades:{Size:6,Items:[{Slot:0,id:\"colossalquarry:speed_upgrade_3\",count:1},{Slot:1,id:\"colossalquarry:size_upgrade_3\",count:1},{Slot:2,id:\"colossalquarry:efficiency_upgrade_3\",count:1},{Slot:3,id:\"colossalquarry:void_upgrade\",count:1}]},area_w:128,area_l:128,energy:1000000,cursor:{mode:\"dig_all\",y:99,index:0,chunk:0,done:0b},running:1b,frame_built:1b,frame_v:2,leg_bottoms:[I;100,100,100,100,100,100],phase:\"dig\"}");
        // Rig E: Speed I.
        cmd("data merge block 1100 102 1150 {upgrades:{Size:6,Items:[{Slot:0,id:\"colossalquarry:speed_upgrade_1\",count:1},{Slot:1,id:\"colossalquarry:void_upgrade\",count:1}]},energy:1000000,running:1b}");
        if (shots) {
            // Rig F starts unbuilt and raises its frame on camera.
            cmd("data merge block 1150 102 1000 {upgrades:{Size:6,Items:[{Slot:0,id:\"colossalquarry:void_upgrade\",count:1}]},energy:1000000,running:1b}");
            STEPS.add((m, t) -> { m.options.hideGui = true; return true; });
            look(1173, 109, 989, 1150, 100, 1012);
            waitTicks(60);
            shot("gantry-1-frame-a");
            waitTicks(140);
            shot("gantry-1-frame-b");
            waitTicks(160);
            shot("gantry-1-frame-c");
            waitTicks(140);
            shot("gantry-1-frame-d");
            waitUntil(RIG_F, be -> be.isFrameBuilt(), 1200);
            waitTicks(20);
            // Leg reaching down to the lowered ground.
            look(1128.5, 97.5, 1035.5, 1141.5, 98.0, 1022.5);
            waitTicks(20);
            shot("gantry-2-leg-to-ground");
            look(1160.0, 101.0, 1040.0, 1146.0, 99.0, 1018.0);
            waitTicks(10);
            shot("gantry-2-leg-to-ground-wide");
            waitUntil(RIG_F, be -> be.phase() == QuarryControllerBlockEntity.Phase.DIGGING && be.drillPos() != null, 400);
            waitTicks(60);

            // Tool change on rig F, one shot per move.
            cmd("colossalquarry tooltest 1150 102 1000");
            look(1166, 107.5, 991, 1150.5, 104, 1004);
            waitUntil(RIG_F, be -> be.toolChanger().move() == ToolChanger.Move.LOWER, 600);
            waitTicks(4);
            shot("gantry-3-rails-over-rig");
            look(1153.6, 107.2, 999.2, 1150.5, 105.2, 1002.5);
            waitUntil(RIG_F, be -> be.toolChanger().move() == ToolChanger.Move.SWAP, 200);
            waitTicks(8);
            shot("gantry-4-swap-at-hatch");
            waitUntil(RIG_F, be -> be.toolChanger().move() == ToolChanger.Move.LIFT, 200);
            waitTicks(10);
            shot("gantry-4-pump-head-out");
            waitUntil(RIG_F, be -> be.toolChanger().move() == ToolChanger.Move.DESCEND, 400);
            track(RIG_F, 12, 1.2, 1.4, -2.2, 0.0, 0.5, 0.0);
            shot("gantry-4-pump-head-at-work");

            // Rig A digging.
            trackTop(RIG_A, 30, -4.0, 3.4, 5.6);
            shot("gantry-5-digging-travel");
            track(RIG_A, 30, 0.9, 2.1, -2.7, 0.0, 0.35, 0.0);
            shot("gantry-5-digging-close");
            look(1000.5, 122, 985, 1000.5, 104, 1030);
            waitTicks(20);
            shot("gantry-5-digging-wide");
            // Three fake drill positions so rig A shows four drills at once.
            look(1040, 128, 1000, 1000, 100, 1070);
            // For 40 ticks the rig draws its own drill plus these three.
            fakeDrills(RIG_A, 40, new BlockPos(1010, 99, 1040), new BlockPos(990, 99, 1072), new BlockPos(1020, 99, 1104));
            shot("gantry-7-four-drills");
            // With no extra positions the drill list is emptied again.
            fakeDrills(RIG_A, 1);
            // Rig E, facing east.
            look(1112, 116, 1128, 1090, 102, 1150);
            waitTicks(20);
            shot("gantry-6-east-facing");

            // Close-ups of rig F's gantry parts once the tool change is over.
            look(1173, 109, 989, 1150, 100, 1012);
            waitUntil(RIG_F, be -> !be.toolChanger().tripping() && be.drillPos() != null, 900);
            waitTicks(40);
            trackCar(RIG_F, 20, -1.5, 2.25, -2.0, -0.3, 1.75, -0.45);
            shot("gantry-8-cab");
            trackCar(RIG_F, 20, 1.75, 2.35, 1.75, 0.32, 1.62, 0.42);
            shot("gantry-8-power-pack");
            trackCar(RIG_F, 20, 0.75, 2.05, -1.2, 0.25, 1.6, 0.05);
            shot("gantry-8-reel-and-gears");
            trackEnd(RIG_F, 20, 1141.5, -1.9, 1.5, -1.7, 0.0, 0.6, 0.0);
            shot("gantry-8-end-truck");
            trackEnd(RIG_F, 20, 1141.5, 3.0, 1.9, -2.6, 5.5, 0.75, 0.0);
            shot("gantry-8-bridge");
            track(RIG_F, 20, 0.8, 1.9, -1.3, 0.0, 1.6, 0.0);
            shot("gantry-8-shaft");
            track(RIG_F, 20, 0.75, 0.75, -1.05, 0.0, 0.45, 0.0);
            shot("gantry-8-drill-head");
            look(1160.6, 101.4, 1024.4, 1158.5, 100.4, 1022.5);
            waitTicks(10);
            shot("gantry-8-leg-foot");
            look(1160.3, 107.3, 1024.3, 1158.5, 105.4, 1022.5);
            waitTicks(10);
            shot("gantry-8-corner");
            look(1160.2, 106.6, 1012.0, 1158.5, 105.5, 1010.0);
            waitTicks(10);
            shot("gantry-8-side-rail");
            look(1152.0, 106.4, 1004.2, 1150.5, 105.0, 1002.5);
            waitTicks(10);
            shot("gantry-8-hatch");
        }

        // The earlier hideGui step sits inside the shots branch, so the fps-only run needs this
        // one.
        STEPS.add((m, t) -> { m.options.hideGui = true; return true; });
        // One fixed camera over rig A for every FPS sample.
        look(1000.5, 120, 992, 1000.5, 104, 1040);
        waitTicks(100);
        // Three passes, alternating plain boxes and the weathered models.
        for (int pass = 0; pass < 3; pass++) {
            for (boolean classic : new boolean[] {true, false}) {
                STEPS.add((m, t) -> { GantryBench.classic = classic; return true; });
                waitTicks(60);
                sample(classic ? "before 2.0.0 (plain boxes)" : "2.0.0 style 8", seconds);
            }
        }

        STEPS.add((m, t) -> {
            GantryBench.classic = false;
            m.options.hideGui = false;
            LOG.info("[gantry-bench] ---- summary ----");
            for (String r : RESULTS) LOG.info("[gantry-bench] {}", r);
            LOG.info("[gantry-bench] done");
            // Only this script posts a chat message at the end.
            if (m.player != null) m.player.displayClientMessage(Component.literal("Showcase done (see the log)"), false);
            return true;
        });
        return 1;
    }

    /** Ground and the three demo rigs: rig A with its gantry frame,
     *  rig F and rig E as bare controllers. */
    private static void buildDemo() {
        cmd("fill 930 99 995 1069 99 1139 minecraft:grass_block");
        // Rig A: two layers of stone under the grass.
        cmd("fill 936 98 1006 1063 98 1133 minecraft:stone");
        cmd("fill 936 97 1006 1063 97 1133 minecraft:stone");
        // Rig A: casing, controller and energy port.
        cmd("fill 998 100 1000 1002 104 1004 colossalquarry:quarry_casing hollow");
        cmd("setblock 1000 102 1000 colossalquarry:quarry_controller[facing=north]");
        cmd("setblock 998 101 1002 colossalquarry:energy_port");
        // Rig A's gantry ring at y 105 and its six legs.
        cmd("fill 935 105 1000 935 105 1134 colossalquarry:gantry_frame");
        cmd("fill 1064 105 1000 1064 105 1134 colossalquarry:gantry_frame");
        cmd("fill 936 105 1005 1063 105 1005 colossalquarry:gantry_frame");
        cmd("fill 936 105 1134 1063 105 1134 colossalquarry:gantry_frame");
        // Six legs from y 100 to 104, matching the six leg_bottoms of 100 in rigA.
        for (int[] p : new int[][] {{935, 1000}, {1064, 1000}, {935, 1005}, {1064, 1005}, {935, 1134}, {1064, 1134}}) {
            cmd("fill " + p[0] + " 100 " + p[1] + " " + p[0] + " 104 " + p[1] + " colossalquarry:gantry_frame");
        }

        // Rig F: stone under the grass, a lower stone layer and a cut in the grass.
        cmd("fill 1130 99 990 1175 99 1030 minecraft:grass_block");
        cmd("fill 1142 96 1006 1157 98 1021 minecraft:stone");
        cmd("fill 1134 92 1016 1146 92 1028 minecraft:stone");
        // The cut in the grass gives rig F's leg lower ground to reach down to.
        cmd("fill 1138 99 1019 1144 99 1025 minecraft:air");
        cmd("fill 1148 100 1000 1152 104 1004 colossalquarry:quarry_casing hollow");
        cmd("setblock 1150 102 1000 colossalquarry:quarry_controller[facing=north]");
        cmd("setblock 1148 101 1002 colossalquarry:energy_port");

        // Rig E: small stone patch, controller facing east.
        cmd("fill 1070 99 1135 1110 99 1165 minecraft:grass_block");
        cmd("fill 1079 96 1142 1094 98 1157 minecraft:stone");
        cmd("fill 1096 100 1148 1100 104 1152 colossalquarry:quarry_casing hollow");
        cmd("setblock 1100 102 1150 colossalquarry:quarry_controller[facing=east]");
        cmd("setblock 1098 101 1148 colossalquarry:energy_port");
    }

    public static void tick() {
        if (!active) return;
        Minecraft mc = Minecraft.getInstance();
        // Leaving the world drops the rest of the script. It also stops any sampling and puts back
        // the weathered models, so no bench state outlives the run.
        if (mc.level == null || mc.player == null) {
            STEPS.clear();
            active = false;
            GantryBench.stopSampling();
            GantryBench.classic = false;
            return;
        }
        Step s = STEPS.peek();
        // An empty queue ends the run and lets a new command start.
        if (s == null) {
            active = false;
            return;
        }
        // The step sees the tick count before the increment, so each step's first run gets 0. shot
        // and sample rely on this to do their setup on the first run.
        if (s.run(mc, stepTicks++)) {
            STEPS.poll();
            stepTicks = 0;
        }
    }

    // -- step builders -------------------------------------------------

    private static void cmd(String command) {
        // Commands go out when their step comes up, not when the script is built, so they keep
        // their order with the waits. With no player the command is dropped.
        STEPS.add((m, t) -> {
            if (m.player != null) m.player.connection.sendCommand(command);
            return true;
        });
    }

    private static void waitTicks(int n) {
        // Finishes on the tick t reaches n; n of 0 finishes on the first run.
        STEPS.add((m, t) -> t >= n);
    }

    /** Waits for the rig to match, giving up after {@code max} ticks so
     *  a workload that never starts does not hang the whole script. */
    private static void waitUntil(BlockPos rig, Predicate<QuarryControllerBlockEntity> p, int max) {
        STEPS.add((m, t) -> {
            QuarryControllerBlockEntity be = rig(m, rig);
            // A missing or unloaded controller counts as not matched.
            boolean ok = be != null && p.test(be);
            if (!ok && t >= max) LOG.info("[gantry-bench] gave up waiting at {} after {} ticks", rig, t);
            // Giving up only logs, and the script carries on with the next step.
            return ok || t >= max;
        });
    }

    private static void look(double x, double y, double z, double tx, double ty, double tz) {
        STEPS.add((m, t) -> {
            place(m, x, y, z, tx, ty, tz);
            return true;
        });
    }

    /** Follows the first drill for {@code n} ticks, camera and look
     *  point both given as offsets from the drill. */
    private static void track(BlockPos rig, int n, double ox, double oy, double oz, double lx, double ly, double lz) {
        STEPS.add((m, t) -> {
            GantryAnim.Track a = track(m, rig);
            // Until the drill track is initialised the camera stays put, but the tick count still
            // runs.
            if (a != null) place(m, a.x + ox, a.y + oy, a.z + oz, a.x + lx, a.y + ly, a.z + lz);
            return t >= n;
        });
    }

    /** As {@link #track}, but the camera and look heights are absolute
     *  y values; only x and z follow the drill. */
    private static void trackAt(BlockPos rig, int n, double x, double y, double z, double lx, double ly, double lz) {
        STEPS.add((m, t) -> {
            GantryAnim.Track a = track(m, rig);
            if (a != null) place(m, a.x + x, y, a.z + z, a.x + lx, ly, a.z + lz);
            return t >= n;
        });
    }

    private static void diag(BlockPos rig, int n) {
        STEPS.add((m, t) -> {
            QuarryControllerBlockEntity be = rig(m, rig);
            if (be != null && m.level != null && t % 5 == 0) {
                // Logs every fifth tick.
                LOG.info("[gantry-bench] diag t={} {}", t, GantryAnim.of(be).track(0).diag(m.level));
            }
            return t >= n;
        });
    }

    /** Per drill motion figures while digging: mean step per tick
     *  against the pace, the biggest step, and how often a drill moved
     *  faster than the pace or stood still. */
    private static void motion(BlockPos rig, int seconds) {
        // Tallies for up to four drills, captured by the step and kept across its ticks.
        int[] ticks = new int[4];
        int[] fast = new int[4];
        int[] still = new int[4];
        double[] sum = new double[4];
        double[] max = new double[4];
        double[] paces = new double[4];
        STEPS.add((m, t) -> {
            QuarryControllerBlockEntity be = rig(m, rig);
            if (be != null && t > 0) {
                GantryAnim a = GantryAnim.of(be);
                for (int i = 0; i < a.drills(); i++) {
                    GantryAnim.Track tr = a.track(i);
                    if (!tr.working) continue;
                    // Horizontal distance moved since the previous position of the track.
                    double step = Math.hypot(tr.x - tr.px, tr.z - tr.pz);
                    // For example, biteW 2 gives a pace of 0.4 blocks per tick. A step counts as
                    // fast above 0.5 and as still below 0.1.
                    double pace = tr.biteW / 5.0;
                    paces[i] = pace;
                    ticks[i]++;
                    sum[i] += step;
                    max[i] = Math.max(max[i], step);
                    if (step > pace * 1.25) fast[i]++;
                    else if (step < pace * 0.25) still[i]++;
                }
            }
            // Runs for seconds * 20 ticks; 15 seconds gives 300.
            if (t < seconds * 20) return false;
            for (int i = 0; i < 4; i++) {
                // Drills that never worked are left out, which also avoids dividing by zero.
                if (ticks[i] == 0) continue;
                // Locale.ROOT keeps a decimal point in the log whatever the user's locale.
                String line = String.format(Locale.ROOT, "motion drill %d: %d ticks digging, steady pace %.2f blocks/tick, mean step %.3f, biggest %.2f, faster than the pace %d ticks (%.1f%%), standing still %d ticks (%.1f%%)",
                    i + 1, ticks[i], paces[i], sum[i] / ticks[i], max[i],
                    fast[i], 100.0 * fast[i] / ticks[i], still[i], 100.0 * still[i] / ticks[i]);
                RESULTS.add(line);
                LOG.info("[gantry-bench] {}", line);
            }
            return true;
        });
    }

    /** Sets the rig's client drill list to its own drill plus the extra
     *  positions; with no extras the list is emptied. */
    private static void fakeDrills(BlockPos rig, int n, BlockPos... extra) {
        STEPS.add((m, t) -> {
            QuarryControllerBlockEntity be = rig(m, rig);
            if (be != null) {
                List<BlockPos> all = new ArrayList<>();
                if (extra.length > 0) {
                    // Falls back to the controller position while the rig has no drill.
                    all.add(be.drillPos() != null ? be.drillPos() : rig);
                    all.addAll(List.of(extra));
                }
                be.clientDrills = List.copyOf(all);
            }
            return t >= n;
        });
    }

    /** Camera offset from the drill in x and z and from the top of the
     *  ring in y, looking at the drill just above the ring. */
    private static void trackTop(BlockPos rig, int n, double ox, double oy, double oz) {
        STEPS.add((m, t) -> {
            QuarryControllerBlockEntity be = rig(m, rig);
            GantryAnim.Track a = track(m, rig);
            if (a != null && be != null) {
                // The top of the ring is one block above ringY.
                double top = be.ringY() + 1.0;
                place(m, a.x + ox, top + oy, a.z + oz, a.x, top + 0.3, a.z);
            }
            return t >= n;
        });
    }

    /** Camera and look point offset from the drill in x and z and from
     *  the top of the ring in y. */
    private static void trackCar(BlockPos rig, int n, double ox, double oy, double oz, double lx, double ly, double lz) {
        STEPS.add((m, t) -> {
            QuarryControllerBlockEntity be = rig(m, rig);
            GantryAnim.Track a = track(m, rig);
            if (a != null && be != null) {
                double top = be.ringY() + 1.0;
                place(m, a.x + ox, top + oy, a.z + oz, a.x + lx, top + ly, a.z + lz);
            }
            return t >= n;
        });
    }

    /** As {@link #trackCar} but with x taken from the fixed bridge end
     *  {@code wx} instead of the drill. */
    private static void trackEnd(BlockPos rig, int n, double wx, double ox, double oy, double oz, double lx, double ly, double lz) {
        STEPS.add((m, t) -> {
            QuarryControllerBlockEntity be = rig(m, rig);
            GantryAnim.Track a = track(m, rig);
            if (a != null && be != null) {
                double top = be.ringY() + 1.0;
                place(m, wx + ox, top + oy, a.z + oz, wx + lx, top + ly, a.z + lz);
            }
            return t >= n;
        });
    }

    /** Screenshot into the game directory, one tick after the step starts. */
    private static void shot(String name) {
        STEPS.add((m, t) -> {
            // The grab waits for the next tick, after the previous step has moved the camera.
            if (t == 0) return false;
            // The callback drops the chat message the screenshot would post.
            Screenshot.grab(m.gameDirectory, name + ".png", m.getMainRenderTarget(), msg -> {});
            LOG.info("[gantry-bench] shot {}", name);
            return true;
        });
    }

    /** Samples FPS once a second and the gantry render time for
     *  {@code seconds}, then adds the figures to the results. */
    private static void sample(String what, int seconds) {
        STEPS.add((m, t) -> {
            if (t == 0) {
                fpsMax = 0;
                fpsSamples = 0;
                fpsSum = 0;
                // Starts at MAX_VALUE so the first sample sets it; it is shown as 0 if no sample
                // was taken.
                fpsMin = Integer.MAX_VALUE;
                GantryBench.startSampling();
                return false;
            }
            // Once a second at 20 ticks per second; 8 seconds gives 8 samples.
            if (t % 20 == 0) {
                int fps = m.getFps();
                fpsSum += fps;
                fpsSamples++;
                fpsMin = Math.min(fpsMin, fps);
                fpsMax = Math.max(fpsMax, fps);
            }
            if (t < seconds * 20) return false;
            GantryBench.stopSampling();
            double avg = fpsSamples == 0 ? 0.0 : (double) fpsSum / fpsSamples;
            // For example, 400,000,000 ns over 800 frames is 0.5 ms per frame. Zero frames gives
            // 0.
            double ms = GantryBench.renderFrames == 0L ? 0.0 : GantryBench.renderNanos / 1E06 / GantryBench.renderFrames;
            String line = String.format(Locale.ROOT, "%-26s fps avg %5.1f min %3d max %3d | gantry %.3f ms/frame", what,
                avg, fpsMin == Integer.MAX_VALUE ? 0 : fpsMin, fpsMax, ms);
            // The rocking line is only added when sway was measured, and it comes before the fps
            // line.
            if (GantryBench.swayTicks > 0) {
                RESULTS.add(String.format(Locale.ROOT,
                    "  rocking over %d ticks (128 x 128, Speed III): biggest step per tick %.2f deg (reference spring %.2f), mean step %.3f (%.3f), biggest angle %.2f (%.2f)",
                    GantryBench.swayTicks, GantryBench.swayStepNew, GantryBench.swayStepOld,
                    GantryBench.swayStepSumNew / GantryBench.swayTicks,
                    GantryBench.swayStepSumOld / GantryBench.swayTicks,
                    GantryBench.swayMaxNew, GantryBench.swayMaxOld));
            }
            RESULTS.add(line);
            LOG.info("[gantry-bench] {}", line);
            return true;
        });
    }

    /** Puts the player's eyes at (x, y, z) looking at (tx, ty, tz). */
    private static void place(Minecraft m, double x, double y, double z, double tx, double ty, double tz) {
        if (m.player == null) return;
        double dx = tx - x;
        double dy = ty - y;
        double dz = tz - z;
        // Yaw 0 faces +z. A target straight along +x gives atan2(1, 0) = 90 degrees, so yaw is
        // -90.
        float yaw = (float) -Math.toDegrees(Math.atan2(dx, dz));
        // A target above the eye gives a negative pitch, which looks up.
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        double eye = m.player.getEyeHeight();
        // moveTo places the feet, so the eye height is subtracted to put the eyes at y.
        m.player.moveTo(x, y - eye, z, yaw, pitch);
        m.player.setYHeadRot(yaw);
        // Setting the previous-tick rotations too stops the renderer blending from the old angle.
        m.player.yHeadRotO = yaw;
        m.player.yBodyRot = yaw;
        m.player.yBodyRotO = yaw;
        // Zeroed so the camera does not drift after being placed.
        m.player.setDeltaMovement(0.0, 0.0, 0.0);
    }

    private static QuarryControllerBlockEntity rig(Minecraft m, BlockPos pos) {
        // Null when there is no level or the block there is not a controller.
        return m.level != null && m.level.getBlockEntity(pos) instanceof QuarryControllerBlockEntity be ? be : null;
    }

    /** The rig's first drill track, or null until it is initialised. */
    private static GantryAnim.Track track(Minecraft m, BlockPos pos) {
        QuarryControllerBlockEntity be = rig(m, pos);
        if (be == null) return null;
        GantryAnim.Track a = GantryAnim.of(be).track(0);
        return a.initialised ? a : null;
    }

    /** One script step; returns true when done. */
    private interface Step {
        boolean run(Minecraft mc, int ticks);
    }
}
