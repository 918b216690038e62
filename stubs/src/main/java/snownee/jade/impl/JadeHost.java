// Stand-in only: Jade's part for the stand-in host. start() gives each @WailaPlugin plug-in (whose required
// mod, if any, is loaded) register and registerClient; the registrations keep the block data providers by
// block-entity class and the component providers by block class. lookAt is the player looking at a block:
// on the server, the data providers registered for its block entity's class or a superclass fill the data;
// it goes to the client as a copy; there (in the client's level when it has joined, else the same level)
// the component providers registered for its block's class or a superclass add the tooltip lines.
// Entities, icons, priorities, config and Jade's overlay are left out.
package snownee.jade.impl;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;
import net.neoforged.fml.startup.PluginHost;

import org.jetbrains.annotations.Nullable;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

public final class JadeHost {
    private record Registered<P>(Class<?> target, P provider) {}

    /** What a provider sees: the block looked at, by whom, and the data the server sent (empty on the server). */
    private record Accessor(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity,
            CompoundTag serverData) implements BlockAccessor {
        @Override public Block getBlock() { return state.getBlock(); }
        @Override public @Nullable BlockEntity getBlockEntity() { return blockEntity; }
        @Override public CompoundTag getServerData() { return serverData; }
    }

    private static final List<Registered<IServerDataProvider<BlockAccessor>>> DATA = new ArrayList<>();
    private static final List<Registered<IBlockComponentProvider>> COMPONENTS = new ArrayList<>();
    private static final IPluginConfig CONFIG = new IPluginConfig() {};

    private JadeHost() {}

    public static synchronized void start() {
        IWailaCommonRegistration common = (provider, blockEntityClass) -> DATA.add(new Registered<>(blockEntityClass, provider));
        IWailaClientRegistration client = (provider, blockClass) -> COMPONENTS.add(new Registered<>(blockClass, provider));
        for (IWailaPlugin plugin : PluginHost.plugins(WailaPlugin.class, IWailaPlugin.class)) {
            String needs = plugin.getClass().getAnnotation(WailaPlugin.class).value();
            if (!needs.isEmpty() && !ModList.get().isLoaded(needs)) continue;
            plugin.register(common);
            plugin.registerClient(client);
        }
    }

    /** The tooltip lines of the block at pos that the player looks at; level and player are the server's. */
    public static List<Component> lookAt(Level level, BlockPos pos, Player player) {
        BlockState state = level.getBlockState(pos);
        BlockEntity be = level.getBlockEntity(pos);
        CompoundTag data = new CompoundTag();
        if (be != null) {
            Accessor server = new Accessor(level, player, pos, state, be, new CompoundTag());
            for (var r : matching(DATA, be.getClass())) r.provider().appendServerData(data, server);
        }
        // The client's own view of the block when it has the level (singleplayer), else the same one.
        Minecraft mc = Minecraft.getInstance();
        boolean joined = mc.level != null && mc.player != null && mc.level.dimension().equals(level.dimension());
        Level seen = joined ? mc.level : level;
        Accessor client = new Accessor(seen, joined ? mc.player : player, pos, seen.getBlockState(pos),
                seen.getBlockEntity(pos), data.copy());
        List<Component> lines = new ArrayList<>();
        ITooltip tooltip = lines::add;
        for (var r : matching(COMPONENTS, client.getBlock().getClass())) r.provider().appendTooltip(tooltip, client, CONFIG);
        return lines;
    }

    /** The registrations for the class or a superclass of it, in registration order. */
    private static synchronized <P> List<Registered<P>> matching(List<Registered<P>> all, Class<?> type) {
        return all.stream().filter(r -> r.target().isAssignableFrom(type)).toList();
    }
}
