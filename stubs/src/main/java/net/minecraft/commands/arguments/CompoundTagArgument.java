// Stand-in for Minecraft 1.21.1's CompoundTagArgument: an SNBT compound, read by TagParser. The stand-in's parser
// takes whole strings, so the tag is the rest of the line: it is only used as a command's last argument.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;

public class CompoundTagArgument implements ArgumentType<CompoundTag> {
    public static CompoundTagArgument compoundTag() {
        return new CompoundTagArgument();
    }

    public static <S> CompoundTag getCompoundTag(CommandContext<S> context, String name) {
        return context.getArgument(name, CompoundTag.class);
    }

    @Override
    public CompoundTag parse(StringReader reader) throws CommandSyntaxException {
        CompoundTag tag = TagParser.parseTag(reader.getString().substring(reader.getCursor()));
        reader.setCursor(reader.getString().length());
        return tag;
    }
}
