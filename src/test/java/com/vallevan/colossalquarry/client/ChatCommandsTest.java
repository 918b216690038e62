/*
 * Sends chat commands through the shared singleplayer session and reads each answer from the
 * client's chat. One test builds a rig, fills its energy, starts it and waits for digging, then
 * runs tooltest at its position. Another runs tooltest where no rig stands and expects the no-rig
 * message. A third runs /reload while System.err is captured, and looks for the recipe check's log
 * line.
 */
package com.vallevan.colossalquarry.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.startup.Singleplayer;
import org.junit.jupiter.api.Test;

/** Commands the player types go to the server's dispatcher with the player as source. */
class ChatCommandsTest {
    private final Singleplayer sp = Play.session();

    /**
     * Reads the answer to the latest command as the last entry of the client chat's message list.
     */
    private String lastChat() {
        List<Component> chat = sp.minecraft.gui.getChat().messages();
        return chat.get(chat.size() - 1).getString();
    }

    @Test
    void toolTestStartsTheDemoOnADiggingRig() {
        QuarryControllerBlockEntity rig = Play.rig(sp, new BlockPos(6000, -60, 0));
        rig.energyStorage().set(rig.energy().getMaxEnergyStored());
        assertTrue(rig.start(sp.serverPlayer));
        // Ticks until the rig reports DIGGING, for at most 2000 ticks.
        for (int i = 0; i < 2000 && rig.phase() != QuarryControllerBlockEntity.Phase.DIGGING; i++) sp.tick();
        BlockPos c = rig.getBlockPos();
        sp.chat("/colossalquarry tooltest " + c.getX() + " " + c.getY() + " " + c.getZ());
        sp.tick(2);
        assertTrue(rig.toolTrip(), "the tool changer demo started");
        // Only the text before the first % of the translated message is compared, because the rest
        // is filled in with arguments.
        String started = Component.translatable("command.colossalquarry.tool_demo.started").getString().split("%")[0];
        assertTrue(lastChat().startsWith(started), "the player was told: " + lastChat());
        // Stops the rig so that it does not keep running in the session the other tests share.
        rig.stop();
    }

    @Test
    void toolTestAnswersNoRigWhereThereIsNone() {
        // This spot has no rig, unlike the rig this class builds at 6000, -60, 0.
        sp.chat("/colossalquarry tooltest 6000 -50 500");
        sp.tick(2);
        assertEquals(Component.translatable("command.colossalquarry.tool_demo.no_rig", 6000, -50, 500).getString(), lastChat());
    }

    /** /reload posts OnDatapackSyncEvent for every player, so the mod checks its recipe set again (it logs that). */
    @Test
    void reloadRunsTheRecipeCheckAgain() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The mod's log line goes to System.err here, so it lands in the buffer. The finally block
        // restores the stream even if the command throws.
        System.setErr(new PrintStream(log, true));
        try {
            sp.chat("/reload");
            sp.tick(2);
        } finally {
            System.setErr(err);
        }
        assertEquals("Reloading!", lastChat());
        assertTrue(log.toString().contains("active recipe set is"), "the recipe check ran again: " + log);
    }
}
