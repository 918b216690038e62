// Stand-in for Minecraft 1.21.1's BlockPosArgument: "x y z" with absolute or '~' relative parts.
// Local '^' coordinates are left out; a position counts as loaded when the level says isLoaded(pos).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public class BlockPosArgument implements ArgumentType<Coordinates> {
    public static final SimpleCommandExceptionType ERROR_NOT_LOADED =
            new SimpleCommandExceptionType(new LiteralMessage("That position is not loaded"));
    public static final SimpleCommandExceptionType ERROR_OUT_OF_WORLD =
            new SimpleCommandExceptionType(new LiteralMessage("That position is out of this world!"));

    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }

    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return getLoadedBlockPos(context, context.getSource().getLevel(), name);
    }

    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, ServerLevel level, String name)
            throws CommandSyntaxException {
        BlockPos pos = getBlockPos(context, name);
        // Only loading is checked here. Minecraft also throws ERROR_OUT_OF_WORLD for a loaded
        // position outside the level's build height, but nothing in this stub throws it, so such a
        // position passes.
        if (!level.isLoaded(pos)) throw ERROR_NOT_LOADED.create();
        return pos;
    }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        double[] value = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') throw CommandSyntaxException.simple("Incomplete (expected 3 coordinates)");
                reader.skip();
            }
            if (reader.canRead() && reader.peek() == '~') {
                relative[i] = true;
                reader.skip();
                if (reader.canRead() && reader.peek() != ' ') value[i] = reader.readDouble();
            } else {
                value[i] = reader.readInt();
            }
        }
        return source -> {
            Vec3 base = source.getPosition();
            return new Vec3(relative[0] ? base.x + value[0] : value[0] + 0.5,
                    relative[1] ? base.y + value[1] : value[1],
                    relative[2] ? base.z + value[2] : value[2] + 0.5);
        };
    }
}
