// Stand-in for the game-test server's start (Minecraft's GameTestServer main path): boots the dedicated dist with
// game tests on, registers the holder classes' tests (less those named in the left-out list), starts a
// GameTestServer (its ServerStartingEvent lets the mod's filter cut testBatches), then runs the batches one after
// another: each test of a batch gets its own spot on the flat floor (origin at y -60, 200 blocks apart), its
// template is pasted there (an air box here), and its function runs; then the world and the tests tick together
// until every test of the batch is done. Prints "FAILED <name>: <message>" per failure and "N passed, N failed".
// The run fails (exit 1, the reason printed) when a test failed, when an exception escaped a tick of the world
// (the first five are printed), when no test ran, or when a name in the left-out list names no test.
//
// The left-out list: the file named by -Dcolossalquarry.gametest.exclude, else src/test/resources/
// gametest-exclude.txt under the working directory, else the class-path resource gametest-exclude.txt. One test
// name a line; text after '#' is a comment (the reason). -Dcolossalquarry.gametest.verbose=true also prints each
// pass with its tick; -Dcolossalquarry.gametest.trace=true prints the stack trace of each failure but assertions.
package net.minecraft.gametest.framework;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.neoforge.gametest.GameTestHooks;

public final class GameTestMain {
    private static final int SPACING = 200, COLUMNS = 16, FLOOR_Y = -60;

    private final Map<String, Template> templates = new HashMap<>();
    private GameTestServer server;
    private int slot, passed, failed, worldErrors;

    private GameTestMain() {
    }

    public static int run(String[] args) {
        return new GameTestMain().runAll();
    }

    private int runAll() {
        System.setProperty("neoforge.gameTestServer", "true");
        Launcher.boot(Dist.DEDICATED_SERVER);
        GameTestHooks.registerGametests();
        Set<String> leftOut = leftOut();
        Set<String> unknown = new LinkedHashSet<>(leftOut);
        List<TestFunction> functions = new ArrayList<>();
        int skipped = 0;
        for (TestFunction f : GameTestRegistry.getAllTestFunctions()) {
            String name = f.testName().toLowerCase(Locale.ROOT);
            unknown.remove(name);
            if (leftOut.contains(name)) skipped++;
            else functions.add(f);
        }
        if (skipped > 0) System.out.println("Game tests: " + skipped + " left out by the list");
        server = new GameTestServer(Launcher.registryAccess(), Launcher.resourceManager(), Launcher.recipeManager(),
                functions);
        ServerLevel level = Launcher.startServer(server);
        List<GameTestBatch> batches = server.testBatches();
        if (batches == null) throw new IllegalStateException("the game-test server's overworld never joined");
        try {
            for (GameTestBatch batch : batches) runBatch(batch, level);
        } finally {
            Launcher.stopServer(server);
        }
        System.out.println(passed + " passed, " + failed + " failed");
        List<String> faults = new ArrayList<>();
        if (worldErrors > 0) faults.add(worldErrors + " exception(s) escaped a tick of the world");
        if (passed + failed == 0) faults.add("no test ran");
        for (String name : unknown) faults.add("the left-out list names no test: " + name);
        faults.forEach(f -> System.out.println("Run failed: " + f));
        return failed > 0 || !faults.isEmpty() ? 1 : 0;
    }

    private void runBatch(GameTestBatch batch, ServerLevel level) {
        List<GameTestInfo> tests = new ArrayList<>(batch.gameTestInfos());
        System.out.println("Batch " + batch.name() + ": " + tests.size() + " tests");
        try {
            batch.beforeBatchFunction().accept(level);
        } catch (Throwable t) {
            tests.forEach(i -> i.fail(new IllegalStateException("before-batch function failed: " + describe(t))));
        }
        List<GameTestInfo> running = new ArrayList<>();
        for (GameTestInfo info : tests) {
            if (info.isDone()) {
                report(info);
                continue;
            }
            int n = slot++;
            BlockPos origin = new BlockPos((n % COLUMNS) * SPACING, FLOOR_Y, (n / COLUMNS) * SPACING);
            info.setStructureBlockPos(origin);
            try {
                template(info.getStructureName()).place(level, origin);
                info.startTest();
            } catch (Throwable t) {
                info.fail(t);
            }
            if (info.isDone()) report(info);
            else running.add(info);
        }
        long ticks = 0;
        while (!running.isEmpty()) {
            try {
                Launcher.tick(server);
            } catch (Throwable t) {
                if (worldErrors++ < 5) System.out.println("World tick error: " + describe(t));
            }
            for (GameTestInfo info : running) info.tick();
            running.removeIf(info -> {
                if (info.isDone()) report(info);
                return info.isDone();
            });
            if (++ticks % 1000 == 0 && !running.isEmpty()) {
                System.out.println("  tick " + ticks + ": " + running.size() + " still running");
            }
        }
        try {
            batch.afterBatchFunction().accept(level);
        } catch (Throwable t) {
            System.out.println("After-batch function of " + batch.name() + " failed: " + describe(t));
        }
    }

    private void report(GameTestInfo info) {
        if (info.getError() == null) {
            passed++;
            if (Boolean.getBoolean("colossalquarry.gametest.verbose")) {
                System.out.println("passed " + info.getTestName() + " at tick " + info.getTick());
            }
            return;
        }
        failed++;
        System.out.println("FAILED " + info.getTestName() + ": " + describe(info.getError()));
        if (Boolean.getBoolean("colossalquarry.gametest.trace") && !(info.getError() instanceof GameTestAssertException)) {
            info.getError().printStackTrace(System.out);
        }
    }

    /** One line: the message of an assertion; the class, message and first mod frame of anything else. */
    private static String describe(Throwable t) {
        if (t instanceof GameTestAssertException) return t.getMessage();
        String where = "";
        for (StackTraceElement e : t.getStackTrace()) {
            if (e.getClassName().startsWith("com.vallevan.")) {
                where = " at " + e.getClassName().substring(e.getClassName().lastIndexOf('.') + 1) + "."
                        + e.getMethodName() + ":" + e.getLineNumber();
                break;
            }
        }
        StackTraceElement[] top = t.getStackTrace();
        String origin = top.length > 0 ? " [" + top[0].getClassName().substring(top[0].getClassName().lastIndexOf('.') + 1)
                + "." + top[0].getMethodName() + ":" + top[0].getLineNumber() + "]" : "";
        return t.getClass().getSimpleName() + ": " + t.getMessage() + where + origin;
    }

    private static Set<String> leftOut() {
        String text = "";
        try {
            String named = System.getProperty("colossalquarry.gametest.exclude", "");
            Path file = Path.of(named.isBlank() ? "src/test/resources/gametest-exclude.txt" : named);
            if (Files.isRegularFile(file)) {
                text = Files.readString(file);
            } else if (!named.isBlank()) {
                throw new IllegalArgumentException("no such left-out list: " + file);
            } else {
                try (InputStream in = GameTestMain.class.getResourceAsStream("/gametest-exclude.txt")) {
                    if (in != null) text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("can't read the left-out list", e);
        }
        Set<String> names = new LinkedHashSet<>();
        for (String line : text.split("\\R")) {
            String name = line.replaceAll("#.*", "").trim().split("\\s+")[0];
            if (!name.isEmpty()) names.add(name.toLowerCase(Locale.ROOT));
        }
        return names;
    }

    private Template template(String name) {
        return templates.computeIfAbsent(name, this::loadTemplate);
    }

    /** Reads data/<namespace>/structure/<path>.snbt (size, palette by block name, blocks by pos and state). */
    private Template loadTemplate(String name) {
        ResourceLocation id = ResourceLocation.parse(name);
        ResourceLocation file = id.withPath("structure/" + id.getPath() + ".snbt");
        Optional<Resource> resource = server.getResourceManager().getResource(file);
        try (InputStream in = resource.isPresent() ? resource.get().open()
                : GameTestMain.class.getResourceAsStream("/data/" + id.getNamespace() + "/" + file.getPath())) {
            if (in == null) throw new IllegalStateException("missing test template " + name);
            CompoundTag tag = TagParser.parseTag(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            ListTag size = (ListTag) tag.get("size");
            List<BlockState> palette = new ArrayList<>();
            if (tag.get("palette") instanceof ListTag p) {
                for (Tag t : p) {
                    Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(((CompoundTag) t).getString("Name")));
                    palette.add(block.defaultBlockState());
                }
            }
            Map<BlockPos, BlockState> blocks = new HashMap<>();
            if (tag.get("blocks") instanceof ListTag b) {
                for (Tag t : b) {
                    CompoundTag c = (CompoundTag) t;
                    ListTag pos = (ListTag) c.get("pos");
                    blocks.put(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)), palette.get(c.getInt("state")));
                }
            }
            return new Template(size.getInt(0), size.getInt(1), size.getInt(2), blocks);
        } catch (IOException | com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            throw new IllegalStateException("unreadable test template " + name + ": " + e.getMessage(), e);
        }
    }

    /** A structure template: its size and the blocks it holds (the rest of the box is air). */
    private record Template(int sizeX, int sizeY, int sizeZ, Map<BlockPos, BlockState> blocks) {
        void place(ServerLevel level, BlockPos origin) {
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            for (int x = 0; x < sizeX; x++) {
                for (int y = 0; y < sizeY; y++) {
                    for (int z = 0; z < sizeZ; z++) {
                        p.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
                        BlockState want = blocks.getOrDefault(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState());
                        if (level.getBlockState(p) != want) level.setBlock(p.immutable(), want, 2);
                    }
                }
            }
        }
    }
}
