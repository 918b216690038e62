/*
 * Builds the mod's machines in the singleplayer world and checks, as plain strings, the lines Jade
 * shows for them through JadeHost.lookAt with the server player. Rigs and the silo are placed from
 * the guidebook's structure builds and ticked until they form. Generators are given coal and
 * ticked until they burn. The session starts once for the class, and each test builds at its own X
 * along Z 5000 so the builds stay apart.
 */
package com.vallevan.colossalquarry.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.CoalGeneratorBlockEntity;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.block.SiloTerminalBlockEntity;
import com.vallevan.decayguides.api.GuidebookApi;
import com.vallevan.decayguides.structure.Structure;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.startup.Singleplayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import snownee.jade.impl.JadeHost;

/** Looking at the mod's machines in the singleplayer world, as Jade does: server data, then the client's lines. */
class JadeCompatTest {
    private static Singleplayer sp;
    private static ServerLevel level;

    @BeforeAll
    static void start() throws IOException {
        sp = PluginTestKit.start();
        level = sp.level;
    }

    private static List<String> lookAt(BlockPos pos) {
        // Each Component is turned into its displayed string so the tests compare plain text.
        return JadeHost.lookAt(level, pos, sp.serverPlayer).stream().map(Component::getString).toList();
    }

    private static void tickUntil(BooleanSupplier done, String what) {
        // Gives up after 100 ticks; the assert then fails with the description of what was
        // awaited.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) sp.tick();
        assertTrue(done.getAsBoolean(), what);
        sp.tick(); // the client hears of the last change
    }

    /** Places one of the guidebook's builds with its corner at min; returns where the given block went. */
    private static BlockPos place(String build, BlockPos min, Block find) {
        // Looks the build up by its id in the mod's namespace.
        Structure s = GuidebookApi.structure(ModContent.id(build)).build(0);
        BlockPos found = null;
        for (Map.Entry<BlockPos, Structure.Entry> e : s.blocks().entrySet()) {
            // Each block is offset from the corner. If find appears more than once, the position
            // met last in the map's iteration is returned; if it never appears, null is returned.
            level.setBlock(min.offset(e.getKey()), e.getValue().state(), 3);
            if (e.getValue().state().is(find)) found = min.offset(e.getKey());
        }
        return found;
    }

    private static QuarryControllerBlockEntity formedRig(BlockPos min) {
        BlockPos pos = place("rig_ports", min, ModContent.QUARRY_CONTROLLER.get());
        QuarryControllerBlockEntity rig = (QuarryControllerBlockEntity) level.getBlockEntity(pos);
        tickUntil(rig::isFormed, "the rig forms");
        return rig;
    }

    @Test
    void formedRigsController() {
        QuarryControllerBlockEntity rig = formedRig(new BlockPos(0, -60, 5000));
        // A new rig is stopped with an empty buffer. Its lines are the run state, energy against
        // the 1,000,000 FE capacity, then speed.
        assertEquals(List.of("Stopped", "Energy: 0 / 1,000,000 FE", "Speed: 4 blocks/s, 0 FE/t"), lookAt(rig.getBlockPos()));
    }

    @Test
    void formedRigsPort() {
        QuarryControllerBlockEntity rig = formedRig(new BlockPos(32, -60, 5000));
        // Energy is set directly, without ticking, and the port's energy line already shows it.
        rig.energyStorage().set(12_345);
        List<String> port = lookAt(rig.ports().get(0));
        assertEquals(lookAt(rig.getBlockPos()), port, "a port shows its rig");
        assertEquals("Energy: 12,345 / 1,000,000 FE", port.get(1));
    }

    /** Places the generator at pos with coal in it and checks Jade's lines once it burns. */
    private static void burning(Block generator, BlockPos pos, String generating) {
        level.setBlock(pos, generator.defaultBlockState(), 3);
        CoalGeneratorBlockEntity gen = (CoalGeneratorBlockEntity) level.getBlockEntity(pos);
        gen.fuel().setStackInSlot(0, new ItemStack(Items.COAL));
        tickUntil(gen::isBurning, "the generator burns");
        // The energy line is built from the generator's own stored value and capacity with
        // grouping commas, so 12345 shows as 12,345. This means the expected line holds however
        // much energy was made before the look.
        assertEquals(List.of(generating, "Energy: " + String.format("%,d", gen.energyStored()) + " / "
                + String.format("%,d", gen.capacity()) + " FE"), lookAt(pos));
    }

    @Test
    void burningHeavyGenerator() {
        // The heavy generator reports 480 FE/t, eight times the coal generator's 60.
        burning(ModContent.HEAVY_GENERATOR.get(), new BlockPos(64, -60, 5000), "Generating 480 FE/t");
    }

    @Test
    void burningCoalGenerator() {
        burning(ModContent.COAL_GENERATOR.get(), new BlockPos(128, -60, 5000), "Generating 60 FE/t");
    }

    @Test
    void formedSilosTerminal() {
        BlockPos pos = place("silo_small", new BlockPos(96, -60, 5000), ModContent.SILO_TERMINAL.get());
        SiloTerminalBlockEntity terminal = (SiloTerminalBlockEntity) level.getBlockEntity(pos);
        tickUntil(terminal::isFormed, "the silo forms");
        // A freshly formed small silo is empty: 0 of 55,296 items, of 0 types.
        assertEquals(List.of("Items: 0 / 55,296 (0 types)"), lookAt(pos));
    }
}
