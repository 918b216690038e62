/*
 * Checks the build hologram from both the server side and the client side of the shared
 * singleplayer session. Placing a controller must make the server show its plan, the client
 * overlay show the plan's status line, and the next frame draw vertices. After the hologram is
 * closed, the next frame must draw none. Turning hologram_on_place off in the client config file
 * and reloading must reach the server's per-player setting, and restoring the file turns it back
 * on.
 */
package com.vallevan.colossalquarry.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.config.ClientConfig;
import com.vallevan.colossalquarry.hologram.Holograms;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.fml.startup.Singleplayer;
import org.junit.jupiter.api.Test;

/** The build hologram between the server and the client's view, and the client's preference. */
class HologramClientTest {
    private final Singleplayer sp = Play.session();

    @Test
    void placedControllerSendsThePlanAndTheViewRendersIt() {
        // The controller goes on top of this block, which is why the check below looks at
        // ground.above().
        BlockPos ground = new BlockPos(5000, -61, 0);
        sp.hold(ModContent.QUARRY_CONTROLLER.toStack());
        Play.use(sp, ground, Direction.UP);
        // Two ticks let the server place the block and send the plan and its status to the client.
        sp.tick(2);
        assertTrue(sp.level.getBlockState(ground.above()).is(ModContent.QUARRY_CONTROLLER.get()), "the controller was placed");
        assertNotNull(Holograms.shownTo(sp.serverPlayer), "the server shows the plan");
        assertEquals(Holograms.shownTo(sp.serverPlayer).statusLine().getString(),
                sp.minecraft.gui.overlayMessage().getString(), "the view got the plan and shows its status");
        // Renders one frame; the vertex count checked next comes from this frame.
        sp.frame();
        assertTrue(BufferUploader.vertices() > 0, "the view drew the plan");
        Holograms.close(sp.serverPlayer);
        // Two ticks carry the close to the client before the next frame is drawn.
        sp.tick(2);
        sp.frame();
        assertEquals(0, BufferUploader.vertices(), "a closed hologram draws nothing");
    }

    @Test
    void hologramOnPlaceSettingReachesTheServer() throws IOException {
        Path file = Launcher.runDir().resolve("config/colossalquarry-client.toml");
        String toml = Files.readString(file);
        try {
            // The pattern matches the written true value with any spacing around the equals sign.
            Files.writeString(file, toml.replaceAll("hologram_on_place\\s*=\\s*true", "hologram_on_place = false"));
            // Reloading makes the edited file take effect in the client config. The ticks that
            // follow carry the setting to the server.
            Launcher.reloadConfigs();
            assertFalse(ClientConfig.INSTANCE.hologramOnPlace.get());
            sp.tick(2);
            assertFalse(Holograms.showsOnPlace(sp.serverPlayer), "the edited setting reached the server");
        } finally {
            // Puts the original text back and reloads, so the setting is on again for the rest of
            // the JVM's tests.
            Files.writeString(file, toml);
            Launcher.reloadConfigs();
            sp.tick(2);
        }
        assertTrue(Holograms.showsOnPlace(sp.serverPlayer));
    }
}
