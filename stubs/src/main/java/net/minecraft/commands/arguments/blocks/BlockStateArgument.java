// Stand-in for Minecraft 1.21.1's BlockStateArgument (with the part of BlockStateParser it needs): a block id with
// optional `[property=value,...]`, read through the block's state definition into a BlockInput. Blocks are looked
// up in the built-in registry. Left out: tags (#...), the `{...}` block-entity tag and suggestions.
package net.minecraft.commands.arguments.blocks;

import java.util.Optional;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import com.mojang.brigadier.exceptions.Dynamic3CommandExceptionType;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockStateArgument implements ArgumentType<BlockInput> {
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_BLOCK =
            new DynamicCommandExceptionType(id -> Component.translatable("argument.block.id.invalid", id));
    public static final Dynamic2CommandExceptionType ERROR_UNKNOWN_PROPERTY =
            new Dynamic2CommandExceptionType((id, name) -> Component.translatable("argument.block.property.unknown", id, name));
    public static final Dynamic3CommandExceptionType ERROR_INVALID_VALUE = new Dynamic3CommandExceptionType(
            (id, name, value) -> Component.translatable("argument.block.property.invalid", id, value, name));
    public static final Dynamic2CommandExceptionType ERROR_EXPECTED_VALUE =
            new Dynamic2CommandExceptionType((id, name) -> Component.translatable("argument.block.property.novalue", name, id));
    public static final SimpleCommandExceptionType ERROR_EXPECTED_END_OF_PROPERTIES =
            new SimpleCommandExceptionType(Component.translatable("argument.block.property.unclosed"));

    public static BlockStateArgument block() {
        return new BlockStateArgument();
    }

    public static BlockInput getBlock(CommandContext<?> context, String name) {
        return context.getArgument(name, BlockInput.class);
    }

    @Override
    public BlockInput parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String id = read(reader);
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location == null || !BuiltInRegistries.BLOCK.containsKey(location)) {
            reader.setCursor(start);
            throw ERROR_UNKNOWN_BLOCK.create(id);
        }
        Block block = BuiltInRegistries.BLOCK.get(location);
        BlockState state = block.defaultBlockState();
        if (reader.canRead() && reader.peek() == '[') {
            // Unlike Minecraft's parser, this loop skips no whitespace around names, '=' or ','.
            // An empty `[]` or a trailing comma makes it look up the empty name read there as a
            // property instead of accepting it. A property given twice keeps its last value rather
            // than being reported as a duplicate.
            do {
                reader.skip(); // '[' or ','
                String name = read(reader);
                Property<?> property = block.getStateDefinition().getProperty(name);
                if (property == null) throw ERROR_UNKNOWN_PROPERTY.create(id, name);
                if (!reader.canRead() || reader.read() != '=') throw ERROR_EXPECTED_VALUE.create(id, name);
                state = setValue(state, property, read(reader), id);
            } while (reader.canRead() && reader.peek() == ',');
            if (!reader.canRead() || reader.read() != ']') throw ERROR_EXPECTED_END_OF_PROPERTIES.create();
        }
        return new BlockInput(state);
    }

    /** An id, property name or value: the characters allowed in an unquoted string and ':' and '/'. */
    private static String read(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && (Character.isLetterOrDigit(reader.peek()) || "_-.+:/".indexOf(reader.peek()) >= 0)) reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }

    private static <T extends Comparable<T>> BlockState setValue(BlockState state, Property<T> property, String value,
            String id) throws CommandSyntaxException {
        Optional<T> parsed = property.getValue(value);
        if (parsed.isEmpty()) throw ERROR_INVALID_VALUE.create(id, property.getName(), value);
        return state.setValue(property, parsed.get());
    }
}
