// Stand-in for Minecraft 1.21.1's Minecraft (the client): the singleton with the fields and
// services the mod reads (level, player, game mode, screen, options, HUD, renderers, model
// manager and atlases, font) and a task queue for execute. Its tick handles the packets received,
// runs queued tasks, ticks the open screen and the level between NeoForge's ClientTickEvent.Pre and
// Post; a frame is GameRenderer.render, and getFps is the frames drawn in the last whole second.
// reloadResourcePacks bakes the models and makes the block-entity renderers. The game loop, window,
// input and sound of the real one are not built; the launcher's singleplayer joins it to a world.
// getInstance makes a bare client on first use, its game directory the launcher's run folder.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

public class Minecraft {
    /** GUI-scaled window size screens are opened with (an 854x480 window at GUI scale 2). */
    private static final int GUI_WIDTH = 427, GUI_HEIGHT = 240;
    @Nullable
    private static volatile Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    @Nullable
    public ClientLevel level;
    @Nullable
    public LocalPlayer player;
    @Nullable
    public MultiPlayerGameMode gameMode;
    @Nullable
    public Screen screen;
    private final ModelManager modelManager = new ModelManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(modelManager.getBlockModelShaper());
    private final ItemRenderer itemRenderer = new ItemRenderer(modelManager);
    private final RenderTarget mainRenderTarget = new MainTarget(854, 480);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();
    private volatile boolean pause;
    private int fps;
    private int frames;
    private long lastTime = System.currentTimeMillis();

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        Minecraft mc = instance;
        if (mc == null) {
            synchronized (Minecraft.class) {
                mc = instance;
                if (mc == null) mc = new Minecraft(Launcher.runDir().toFile());
            }
        }
        return mc;
    }

    /** Queues the task for the client thread; runAllTasks runs what is queued. */
    public void execute(Runnable task) {
        pendingRunnables.add(task);
    }

    /** Stand-in's client-thread step: runs the queued tasks in order. */
    public void runAllTasks() {
        Runnable task;
        while ((task = pendingRunnables.poll()) != null) task.run();
    }

    /** Bakes the models (with the model events) and makes the block-entity renderers. */
    public CompletableFuture<Void> reloadResourcePacks() {
        modelManager.reload();
        blockEntityRenderDispatcher.onResourceManagerReload();
        return CompletableFuture.completedFuture(null);
    }

    /** One client tick: packets received, queued tasks, the open screen, the level; ClientTickEvent around. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (getConnection() != null) getConnection().getConnection().tick();
        runAllTasks();
        if (screen != null) screen.tick();
        if (level != null) level.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Leaves the world: LoggingOut, then the screen, level, player and game mode go. */
    public void disconnect() {
        if (level == null) return;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        setScreen(null);
        if (player != null) player.connection.getConnection().disconnect();
        level = null;
        player = null;
        gameMode = null;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public void setScreen(@Nullable Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) screen.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public boolean isPaused() {
        return pause;
    }

    public int getFps() {
        return fps;
    }

    /** Stand-in for the game loop's frame count: GameRenderer.render calls it once a frame. */
    public void frameDrawn() {
        frames++;
        long now = System.currentTimeMillis();
        while (now >= lastTime + 1000L) {
            fps = frames;
            lastTime += 1000L;
            frames = 0;
        }
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation location) {
        return modelManager.getAtlas(location)::getSprite;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }
}
