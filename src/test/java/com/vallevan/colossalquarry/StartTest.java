package com.vallevan.colossalquarry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallevan.colossalquarry.block.FluidFuel;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.config.ClientConfig;
import com.vallevan.colossalquarry.config.CommonConfig;
import com.vallevan.colossalquarry.config.ServerConfig;
import com.vallevan.colossalquarry.hologram.HologramSync;
import com.vallevan.colossalquarry.hologram.Holograms;
import com.vallevan.colossalquarry.platform.Platform;
import com.vallevan.colossalquarry.upgrade.QuarryUpgrade;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The mod's start in the stand-in host: what the launcher's boot must leave behind.
 *
 * <p>The mod is built once per JVM and every JUnit test shares the JVM, so this boots with the
 * CLIENT dist: a singleplayer test (client and integrated server in one JVM) needs that dist, and a
 * client boot registers the client config as well as the common and server ones. The run folder is
 * a fresh temporary one, so the configs are written with their defaults.
 */
public class StartTest {

    @BeforeAll
    public static void boot() throws IOException {
        if (System.getProperty("colossalquarry.runDir") == null) {
            System.setProperty("colossalquarry.runDir", Files.createTempDirectory("cq-run").toString());
        }
        Launcher.boot(Dist.CLIENT);
    }

    private static long ours(Registry<?> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(ModInfo.MODID)).count();
    }

    @Test
    void modIsConstructed() {
        assertTrue(ModList.get().isLoaded(ModInfo.MODID));
        assertEquals("Colossal Quarry", ModList.get().getModContainerById(ModInfo.MODID).orElseThrow()
                .getModInfo().getDisplayName());
    }

    @Test
    void contentIsRegistered() {
        assertEquals(17, ours(BuiltInRegistries.BLOCK));
        assertEquals(43, ours(BuiltInRegistries.ITEM));
        assertTrue(ours(BuiltInRegistries.BLOCK_ENTITY_TYPE) > 0);
        assertTrue(ours(BuiltInRegistries.MENU) > 0);
        assertTrue(ours(BuiltInRegistries.DATA_COMPONENT_TYPE) > 0);
        assertEquals(1, ours(BuiltInRegistries.CREATIVE_MODE_TAB));
        assertTrue(NeoForgeRegistries.CONDITION_SERIALIZERS.containsKey(ModContent.id("recipe_set")));
        // Every holder of every register of the mod is bound to its registered value.
        for (DeferredRegister<?> register : DeferredRegister.all()) {
            if (!register.getNamespace().equals(ModInfo.MODID)) continue;
            register.getEntries().forEach(h -> assertTrue(h.isBound(), h.getId() + " is bound"));
        }
        assertEquals(ModContent.QUARRY_CONTROLLER.get(), BuiltInRegistries.BLOCK.get(ModContent.id("quarry_controller")));
        assertNotNull(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(ModContent.PORT_BE.get()));
        assertNotNull(BuiltInRegistries.MENU.getKey(ModContent.CONTROLLER_MENU.get()));
    }

    @Test
    void configsAreLoadedWithDefaults() {
        for (ModConfigSpec spec : List.of(CommonConfig.INSTANCE.spec, ClientConfig.INSTANCE.spec)) {
            assertTrue(spec.isLoaded());
            spec.getValues().values().forEach(v -> assertEquals(v.getDefault(), v.get(), String.join(".", v.getPath())));
        }
        // The server config is loaded with a server, not at boot (the JVM's singleplayer test session may run one).
        assertEquals(Launcher.serversRunning() > 0, ServerConfig.INSTANCE.spec.isLoaded());
        assertTrue(Files.isRegularFile(Launcher.runDir().resolve("config/colossalquarry-common.toml")));
        assertTrue(Files.isRegularFile(Launcher.runDir().resolve("config/colossalquarry-client.toml")));
    }

    @Test
    void dataMapsAnswer() {
        QuarryUpgrade speed = Platform.upgradeOf(ModContent.SPEED_UPGRADE_1.toStack());
        assertNotNull(speed);
        assertEquals("speed", speed.type());
        assertEquals(1, speed.level());
        assertEquals(20000, FluidFuel.burnTicks(Fluids.LAVA));
        assertEquals(0, FluidFuel.burnTicks(Fluids.WATER));
    }

    /** A block change posted on the game bus reaches the hologram of an open session. */
    @Test
    void hologramListenerHearsBlockChange() {
        MinecraftServer server = new MinecraftServer(Launcher.registryAccess(), Launcher.resourceManager(), Launcher.recipeManager());
        ServerLevel level = Launcher.startServer(server);
        List<HologramSync> sent = new ArrayList<>();
        Holograms.Viewer before = Holograms.viewer;
        Holograms.viewer = new Holograms.Viewer() {
            @Override public boolean canSee(ServerPlayer player) { return true; }
            @Override public void send(ServerPlayer player, HologramSync sync) { sent.add(sync); }
        };
        try {
            BlockPos pos = new BlockPos(0, 0, 0);
            level.setBlock(pos, ModContent.QUARRY_CONTROLLER.get().defaultBlockState(), 3);
            FakePlayer player = FakePlayerFactory.getMinecraft(level);
            player.setPos(0.5, 0, 3.5);
            Holograms.use(player, (QuarryControllerBlockEntity) level.getBlockEntity(pos), false);
            assertEquals(1, Holograms.refreshesOf(player), "the hologram opened");
            // The controller's own first checks settle first; then one block change means one new plan.
            for (int i = 0; i < 20; i++) Launcher.tick(server);
            int settled = Holograms.refreshesOf(player);
            for (int i = 0; i < 20; i++) Launcher.tick(server);
            assertEquals(settled, Holograms.refreshesOf(player), "nothing changed, nothing planned");

            NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos.east(), level.getBlockState(pos.east()), player));
            for (int i = 0; i < Holograms.DIRTY_DELAY + 1; i++) Launcher.tick(server);
            assertEquals(settled + 1, Holograms.refreshesOf(player), "the block change planned the hologram again");
        } finally {
            Holograms.viewer = before;
            Launcher.stopServer(server);
        }
        assertEquals(-1, Holograms.refreshesOf(FakePlayerFactory.getMinecraft(level)), "sessions end with the server");
    }
}
