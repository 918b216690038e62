// Stand-in only: does NeoForge's loading and the server's start for the stand-in host. boot() (once per JVM)
// reads META-INF/neoforge.mods.toml, finds and builds each @Mod class with its mod bus and container, loads
// its configs from <runDir>/config, fires the mod-bus registration events in NeoForge's order and loads data
// from the class path (again on a server's reload, reloadData). startServer/tick/stopServer drive a
// MinecraftServer with a flat overworld and NeoForge's server events; tick also loads again the configs whose
// files were edited; singleplayer() gives the JVM's singleplayer session (client dist, integrated
// server, the client joined; see Singleplayer). main() offers the starts: a dedicated server with a console,
// singleplayer (the player's chat from the console, no window) and the game-test server.
// Left out: mod sorting and dependency checks, mod-file discovery beyond the class path, parallel loading,
// FMLCommonSetupEvent and the other lifecycle events nothing listens to, saving worlds.
package net.neoforged.fml.startup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestMain;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.CapabilityHooks;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Launcher {
    private static final Logger LOGGER = LoggerFactory.getLogger("Launcher");
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    /** Vanilla and NeoForge content registered by the classes that declare it; loaded before the mods. */
    private static final List<String> BUILT_IN_CONTENT = List.of("net.minecraft.world.level.block.Blocks",
            "net.minecraft.world.level.material.Fluids", "net.minecraft.world.item.Items",
            "net.neoforged.neoforge.common.NeoForgeMod");

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static final Registry<Registry<?>> ROOT = (Registry) BuiltInRegistries.REGISTRY;

    private static boolean booted;
    private static final List<ModContainer> CONTAINERS = new ArrayList<>();
    private static final List<URL> MOD_ROOTS = new ArrayList<>();
    private static final List<TicketController> TICKET_CONTROLLERS = new ArrayList<>();
    private static RegistryAccess registryAccess;
    private static RecipeManager recipeManager;
    private static List<DataMapType<?, ?>> dataMapTypes;
    private static Singleplayer singleplayer;
    private static int serversRunning;

    static {
        // The bus logs through log4j-api, which has no implementation here: its simple logger, without the warning.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
    }

    private Launcher() {}

    // ---- loading

    /** Loads the mods once per JVM; later calls do nothing (a different dist is ignored, with a warning). */
    public static synchronized void boot(Dist dist) {
        if (booted) {
            if (dist != FMLEnvironment.dist) LOGGER.warn("Already booted as {}; {} ignored", FMLEnvironment.dist, dist);
            return;
        }
        booted = true;
        FMLEnvironment.dist = dist;
        LOGGER.info("Loading mods for {} in {}", dist, runDir().toAbsolutePath());
        for (String cls : BUILT_IN_CONTENT) initClass(cls);
        for (ModContainer container : constructMods()) {
            for (ModConfig config : container.getConfigs()) {
                if (config.getType() != ModConfig.Type.SERVER) ConfigFiles.load(config, configDir(), container.getEventBus());
            }
        }
        for (ResourceKey<? extends Registry<?>> key : registrationOrder()) {
            postModBus(new RegisterEvent(key, ROOT.get(key.location())));
        }
        RegisterDataMapTypesEvent dataMaps = postModBus(new RegisterDataMapTypesEvent());
        RegisterCapabilitiesEvent capabilities = new RegisterCapabilitiesEvent();
        CapabilityHooks.registerVanillaProviders(capabilities); // NeoForge's own listener: vanilla items and blocks
        postModBus(capabilities);
        postModBus(new RegisterPayloadHandlersEvent());
        TICKET_CONTROLLERS.addAll(postModBus(new RegisterTicketControllersEvent()).getControllers());
        if (dist == Dist.CLIENT) {
            // The client's screens and block-entity renderers; its models are baked when the client starts.
            postModBus(new RegisterMenuScreensEvent(MenuScreens.SCREENS));
            postModBus(new EntityRenderersEvent.RegisterRenderers(BlockEntityRenderers.PROVIDERS));
        }
        dataMapTypes = dataMaps.getDataMapTypes();
        DataLoader.loadAll(dataMapTypes);
        LOGGER.info("Loaded {} mod(s): {}", CONTAINERS.size(), CONTAINERS.stream().map(ModContainer::getModId).toList());
    }

    private static void initClass(String name) {
        try {
            Class.forName(name, true, Launcher.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the data files again (tags, data maps, loot tables), for a server's reload. */
    public static void reloadData() {
        DataLoader.loadData(dataMapTypes);
    }

    /** Reads the loaded configs' files again (ModConfigEvent.Reloading), as NeoForge does when one is edited. */
    public static void reloadConfigs() {
        reloadConfigs(false);
    }

    private static void reloadConfigs(boolean changedOnly) {
        for (ModContainer container : CONTAINERS) {
            for (ModConfig config : container.getConfigs()) {
                if (config.getSpec() instanceof ModConfigSpec spec && spec.isLoaded()
                        && (!changedOnly || ConfigFiles.changed(config, configDir()))) {
                    ConfigFiles.reload(config, configDir(), container.getEventBus());
                }
            }
        }
    }

    /** Posts a mod-bus event to every mod's bus, in load order. */
    private static <E extends Event & IModBusEvent> E postModBus(E event) {
        for (ModContainer c : CONTAINERS) c.getEventBus().post(event);
        return event;
    }

    /** Blocks, fluids and items first, then the other registries, then registries only a DeferredRegister names. */
    private static Set<ResourceKey<? extends Registry<?>>> registrationOrder() {
        Set<ResourceKey<? extends Registry<?>>> order = new LinkedHashSet<>(List.of(Registries.BLOCK, Registries.FLUID, Registries.ITEM));
        for (Registry<?> r : ROOT) order.add(r.key());
        for (DeferredRegister<?> d : DeferredRegister.all()) order.add(d.getRegistryKey());
        return order;
    }

    /** Each [[mods]] entry of every META-INF/neoforge.mods.toml: its @Mod class, found in the same root, is built. */
    private static List<ModContainer> constructMods() {
        ClassLoader loader = Launcher.class.getClassLoader();
        try {
            Enumeration<URL> tomls = loader.getResources(MODS_TOML);
            while (tomls.hasMoreElements()) {
                URL toml = tomls.nextElement();
                CommentedConfig info;
                try (InputStream in = toml.openStream(); Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    info = new TomlParser().parse(r);
                }
                String s = toml.toString();
                URL root = new URL(s.substring(0, s.length() - MODS_TOML.length()));
                MOD_ROOTS.add(root);
                List<Config> mods = info.getOrElse("mods", List.of());
                for (Config mod : mods) {
                    String modId = mod.get("modId");
                    Class<?> modClass = findModClass(root, modId, loader);
                    IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
                    ModContainer container = new ModContainer(modId, mod.getOrElse("displayName", modId), modBus);
                    ModList.get().add(container);
                    CONTAINERS.add(container);
                    LOGGER.info("Constructing mod {} {} ({})", modId, mod.getOrElse("version", ""), modClass.getName());
                    construct(modClass, modBus, container);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Couldn't read " + MODS_TOML, e);
        }
        return CONTAINERS;
    }

    private static Class<?> findModClass(URL root, String modId, ClassLoader loader) throws IOException {
        for (Class<?> c : ClasspathResources.classesAnnotated(root, Mod.class)) {
            if (c.getAnnotation(Mod.class).value().equals(modId)) return c;
        }
        throw new IllegalStateException("No @Mod(\"" + modId + "\") class next to " + root + MODS_TOML);
    }

    /** The class-path roots that hold a mod (a META-INF/neoforge.mods.toml), in load order. */
    static List<URL> modRoots() {
        return List.copyOf(MOD_ROOTS);
    }

    /** The mods' classes that carry the annotation, loaded but not initialised, in order of their names. */
    public static List<Class<?>> modClassesAnnotated(Class<? extends java.lang.annotation.Annotation> annotation) {
        List<Class<?>> out = new ArrayList<>();
        try {
            for (URL root : MOD_ROOTS) out.addAll(ClasspathResources.classesAnnotated(root, annotation));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        out.sort(java.util.Comparator.comparing(Class::getName));
        return out;
    }

    /** Calls the constructor taking any of (IEventBus, ModContainer, Dist), as NeoForge does. */
    private static void construct(Class<?> modClass, IEventBus modBus, ModContainer container) {
        Map<Class<?>, Object> args = Map.of(IEventBus.class, modBus, ModContainer.class, container, Dist.class, FMLEnvironment.dist);
        for (Constructor<?> ctor : modClass.getConstructors()) {
            Class<?>[] types = ctor.getParameterTypes();
            if (!args.keySet().containsAll(List.of(types))) continue;
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) values[i] = args.get(types[i]);
            try {
                ctor.newInstance(values);
                return;
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Mod " + container.getModId() + " failed to construct", e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException(modClass + " has no public constructor taking (IEventBus, ModContainer, Dist)");
    }

    // ---- what a server is built from

    /** The run folder: the system property colossalquarry.runDir, default "run". */
    public static Path runDir() {
        return Path.of(System.getProperty("colossalquarry.runDir", "run"));
    }

    private static Path configDir() {
        return runDir().resolve("config");
    }

    public static synchronized RegistryAccess registryAccess() {
        if (registryAccess == null) {
            // The built-in registries plus the data-driven ones the stand-in ships (enchantments).
            List<Registry<?>> all = new ArrayList<>();
            BuiltInRegistries.REGISTRY.forEach(all::add);
            all.add(DataLoader.loadEnchantments());
            registryAccess = new RegistryAccess.ImmutableRegistryAccess(all).freeze();
        }
        return registryAccess;
    }

    /** The data files of the class path: namespace:path is data/namespace/path. */
    public static ResourceManager resourceManager() {
        return location -> {
            URL url = Launcher.class.getClassLoader().getResource("data/" + location.getNamespace() + "/" + location.getPath());
            return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
        };
    }

    /** The server's recipes. Recipe files are not decoded yet (no vanilla recipe types), so it starts empty. */
    public static synchronized RecipeManager recipeManager() {
        if (recipeManager == null) recipeManager = new RecipeManager();
        return recipeManager;
    }

    // ---- the server

    /** Adds the overworld, loads the server configs and posts the start events; returns the overworld. */
    public static ServerLevel startServer(MinecraftServer server) {
        ServerLevel overworld = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(overworld);
        // Server configs are loaded with the first server of the JVM and unloaded with the last one (a test may
        // start a server beside the singleplayer one).
        if (serversRunning++ == 0) {
            for (ModContainer container : CONTAINERS) {
                for (ModConfig config : container.getConfigs()) {
                    if (config.getType() == ModConfig.Type.SERVER) ConfigFiles.load(config, configDir(), container.getEventBus());
                }
            }
        }
        for (TicketController controller : TICKET_CONTROLLERS) controller.validate(overworld);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher(),
                FMLEnvironment.dist == Dist.CLIENT ? Commands.CommandSelection.INTEGRATED : Commands.CommandSelection.DEDICATED));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return overworld;
    }

    /** How many servers started here are running (the server configs are loaded while any is). */
    public static int serversRunning() {
        return serversRunning;
    }

    /**
     * One server tick: ServerTickEvent.Pre, each level's tick, ServerTickEvent.Post; once a second, the configs whose
     * files were edited are loaded again, as NeoForge's config watcher does.
     */
    public static void tick(MinecraftServer server) {
        server.tickServer(() -> true);
        if (server.getTickCount() % 20 == 0) reloadConfigs(true);
    }

    public static void stopServer(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerLevel level : server.getAllLevels()) level.close();
        if (--serversRunning == 0) {
            for (ModContainer container : CONTAINERS) {
                for (ModConfig config : container.getConfigs()) {
                    if (config.getType() == ModConfig.Type.SERVER) ConfigFiles.unload(config, container.getEventBus());
                }
            }
        }
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    // ---- the starts

    public static void main(String[] args) throws Exception {
        String start = args.length > 0 ? args[0] : "";
        switch (start) {
            case "server" -> {
                boot(Dist.DEDICATED_SERVER);
                console();
            }
            case "singleplayer" -> singleplayerConsole();
            case "gametest" -> System.exit(GameTestMain.run(List.of(args).subList(1, args.length).toArray(String[]::new)));
            default -> {
                System.err.println("Usage: Launcher server | singleplayer | gametest [args]");
                System.exit(2);
            }
        }
        System.exit(0);
    }

    /**
     * The singleplayer session of this JVM (client dist, integrated server, the client joined, then the plug-in
     * mods' start), made on first call; later calls return the same one. Drive it from one thread.
     */
    public static synchronized Singleplayer singleplayer() {
        boot(Dist.CLIENT);
        if (singleplayer == null) {
            singleplayer = new Singleplayer();
            PluginHost.start();
        }
        return singleplayer;
    }

    /** Singleplayer with a console: 20 ticks and frames a second; stdin lines are the player's chat until "stop". */
    private static void singleplayerConsole() throws IOException, InterruptedException, ExecutionException {
        ScheduledExecutorService clientThread = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Render thread"));
        Singleplayer session = clientThread.submit(Launcher::singleplayer).get();
        int[] shown = {0};
        Runnable tick = () -> {
            try {
                session.tick();
                session.frame();
                List<Component> chat = session.minecraft.gui.getChat().messages();
                while (shown[0] < chat.size()) System.out.println("[CHAT] " + chat.get(shown[0]++).getString());
            } catch (Throwable t) {
                LOGGER.error("Exception ticking singleplayer", t);
            }
        };
        clientThread.scheduleAtFixedRate(tick, 50, 50, TimeUnit.MILLISECONDS);
        LOGGER.info("Singleplayer: joined as {}. Type chat commands (e.g. /colossalquarry tooltest 0 0 0), or stop.",
                session.player.getName().getString());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String chat = line.trim();
            if (chat.isEmpty()) continue;
            if (chat.equals("stop") || chat.equals("/stop")) break;
            clientThread.submit(() -> session.chat(chat)).get();
        }
        // The replies to the last lines come with the next tick: one more before leaving.
        clientThread.submit(() -> {
            tick.run();
            session.stop();
        }).get();
        clientThread.shutdown();
    }

    /** Starts a server and runs the lines typed into stdin as commands until "stop" (or the end of input). */
    private static void console() throws IOException, InterruptedException, ExecutionException {
        MinecraftServer server = new MinecraftServer(registryAccess(), resourceManager(), recipeManager());
        ScheduledExecutorService serverThread = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
        ServerLevel overworld = serverThread.submit(() -> startServer(server)).get();
        CommandSource out = new CommandSource() {
            @Override public void sendSystemMessage(Component component) { System.out.println(component.getString()); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return true; }
        };
        CommandSourceStack console = new CommandSourceStack(out, Vec3.ZERO, overworld, Commands.LEVEL_OWNERS, "Server",
                Component.literal("Server"), server, null);
        serverThread.scheduleAtFixedRate(() -> {
            try {
                tick(server);
            } catch (Throwable t) {
                LOGGER.error("Exception ticking the server", t);
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
        LOGGER.info("Done! Type commands (e.g. colossalquarry tooltest 0 0 0), or stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String command = line.trim();
            if (command.isEmpty()) continue;
            if (command.equals("stop") || command.equals("/stop")) break;
            serverThread.submit(() -> {
                try {
                    server.getCommands().performPrefixedCommand(console, command);
                } catch (RuntimeException e) {
                    LOGGER.error("Command '{}' failed", command, e);
                    console.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
                }
            }).get();
        }
        LOGGER.info("Stopping the server");
        serverThread.submit(() -> stopServer(server)).get();
        serverThread.shutdown();
    }
}
