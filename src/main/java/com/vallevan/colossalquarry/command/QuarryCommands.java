/*
 * Registers an operator-only /colossalquarry tooltest command that takes a controller position. It
 * checks that a quarry controller block entity sits there, is running, is in its DIGGING phase,
 * carries the drill and is not on a tool trip, and only then asks it for a tool demo. Each outcome
 * sends a translatable message to the command source and returns the Brigadier result: 1 for a
 * started demo or a notice, 0 for a failure.
 */
package com.vallevan.colossalquarry.command;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.rig.RigLayout;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Server commands for the Colossal Quarry.
 *
 * <p>{@code /colossalquarry tooltest <controller>} asks a digging rig with the drill
 * mounted to run its tool demo.
 */
public final class QuarryCommands {

    private QuarryCommands() {
    }

    /** Registers the command tree when the server's command dispatcher is built. */
    public static void register(RegisterCommandsEvent event) {
        // Only sources with gamemaster permission (level 2) can run the command, and because the
        // position argument is the last node, toolTest runs only when a position is supplied.
        event.getDispatcher().register(Commands.literal("colossalquarry")
                .requires(src -> src.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("tooltest")
                        .then(Commands.argument("controller", BlockPosArgument.blockPos())
                                .executes(QuarryCommands::toolTest))));
    }

    private static int toolTest(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Throws a syntax exception, which Brigadier reports to the source, when the position is
        // not loaded or lies outside the world.
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(c, "controller");
        ServerLevel level = c.getSource().getLevel();
        // A missing block entity and one of another type both fail the pattern match, and both get
        // the no_rig message with the coordinates.
        if (!(level.getBlockEntity(pos) instanceof QuarryControllerBlockEntity rig)) {
            c.getSource().sendFailure(Component.translatable(
                    "command.colossalquarry.tool_demo.no_rig", pos.getX(), pos.getY(), pos.getZ()));
            return 0;
        }
        // Any one of four states gives the same not_digging message: stopped, a phase other than
        // DIGGING, a tool other than DRILL, or a tool trip in progress.
        if (!rig.isRunning() || rig.phase() != QuarryControllerBlockEntity.Phase.DIGGING
                || rig.mountedTool() != QuarryControllerBlockEntity.Tool.DRILL || rig.toolTrip()) {
            c.getSource().sendFailure(Component.translatable(
                    "command.colossalquarry.tool_demo.not_digging"));
            return 0;
        }
        // The frame version is read before the request so that a refusal can be sorted by frame
        // below.
        boolean old = rig.frameVersion() == RigLayout.FRAME_LEGACY;
        if (!rig.requestToolDemo()) {
            if (old) {
                // A refused demo on a frame-version-1 rig is reported as a notice, not a failure.
                c.getSource().sendSuccess(() -> Component.translatable(
                        "command.colossalquarry.tool_demo.old_frame"), true);
                return 1;
            }
            c.getSource().sendFailure(Component.translatable(
                    "command.colossalquarry.tool_demo.not_digging"));
            return 0;
        }
        // The true flag also broadcasts the message to other operators, as the old_frame notice
        // does.
        c.getSource().sendSuccess(() -> Component.translatable(
                "command.colossalquarry.tool_demo.started",
                pos.getX(), pos.getY(), pos.getZ()), true);
        return 1;
    }
}
