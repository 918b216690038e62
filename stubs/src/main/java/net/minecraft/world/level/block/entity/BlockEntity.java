// Stand-in for Minecraft 1.21.1's BlockEntity (with NeoForge's IBlockEntityExtension hooks): keeps type, position,
// state, level and removed flag; save/load go through saveAdditional/loadAdditional, the full save adds the
// registry id and position that loadStatic reads back. Data components from an item are handed to
// applyImplicitComponents; the ones it does not read are kept in components(). Components are not written to NBT.
package net.minecraft.world.level.block.entity;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class BlockEntity {
    private final BlockEntityType<?> type;
    @Nullable
    protected Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private BlockState blockState;
    private DataComponentMap components = DataComponentMap.EMPTY;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() { return type; }
    @Nullable public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public BlockPos getBlockPos() { return worldPosition; }
    public BlockState getBlockState() { return blockState; }
    @Deprecated public void setBlockState(BlockState state) { this.blockState = state; }

    public boolean isRemoved() { return remove; }

    public void setRemoved() {
        remove = true;
        invalidateCapabilities();
    }

    public void clearRemoved() {
        remove = false;
        invalidateCapabilities();
    }

    /** Marks the data changed and lets comparators re-read it. */
    public void setChanged() {
        if (level == null) return;
        level.blockEntityChanged(worldPosition);
        if (!blockState.isAir()) level.updateNeighbourForOutputSignal(worldPosition, blockState.getBlock());
    }

    // ---- NBT ----
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) { loadAdditional(tag, registries); }

    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    public final CompoundTag saveWithId(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        saveId(tag);
        return tag;
    }

    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithId(registries);
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    private void saveId(CompoundTag tag) {
        ResourceLocation id = BlockEntityType.getKey(type);
        if (id == null) throw new IllegalStateException(this + " is missing a mapping! This is a bug!");
        tag.putString("id", id.toString());
    }

    /** Makes the block entity named by the tag's "id" and loads the tag into it; null for an unknown id. */
    @Nullable
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        BlockEntityType<?> type = id == null ? null : BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id);
        if (type == null) return null;
        BlockEntity be = type.create(pos, state);
        if (be == null) return null;
        be.loadWithComponents(tag, registries);
        return be;
    }

    // ---- client sync ----
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() { return null; }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return new CompoundTag(); }

    /** NeoForge: reads an update packet on the client. */
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider registries) {
        CompoundTag tag = pkt.getTag();
        if (!tag.isEmpty()) loadWithComponents(tag, registries);
    }

    /** NeoForge: reads the chunk-load update tag on the client. */
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) { loadWithComponents(tag, registries); }

    // ---- NeoForge lifecycle ----
    public void onLoad() {
    }

    public void onChunkUnloaded() {
    }

    public void invalidateCapabilities() {
        if (level != null) level.invalidateCapabilities(worldPosition);
    }

    // ---- data components ----
    protected void applyImplicitComponents(BlockEntity.DataComponentInput input) {
    }

    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
    }

    @Deprecated
    public void removeComponentsFromTag(CompoundTag tag) {
    }

    /** Hands the stack's components to applyImplicitComponents and keeps the patched ones it did not read. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final void applyComponentsFromItemStack(ItemStack stack) {
        Set<DataComponentType<?>> used = new HashSet<>();
        applyImplicitComponents(new DataComponentInput() {
            @Override
            public <T> @Nullable T get(DataComponentType<T> t) {
                used.add(t);
                return stack.get(t);
            }

            @Override
            public <T> T getOrDefault(DataComponentType<? extends T> t, T fallback) {
                used.add(t);
                T v = stack.get(t);
                return v == null ? fallback : v;
            }
        });
        DataComponentMap.Builder kept = DataComponentMap.builder();
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : stack.getComponentsPatch().entrySet()) {
            if (e.getValue().isPresent() && !used.contains(e.getKey())) kept.set((DataComponentType) e.getKey(), e.getValue().get());
        }
        components = kept.build();
        setChanged();
    }

    private static <T> void copy(DataComponentMap.Builder to, DataComponentType<T> type, DataComponentMap from) {
        to.set(type, from.get(type));
    }

    /** The kept components plus the ones the block entity reports itself (what a drop carries). */
    public final DataComponentMap collectComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        for (DataComponentType<?> t : components.keySet()) copy(builder, t, components);
        collectImplicitComponents(builder);
        return builder.build();
    }

    public DataComponentMap components() { return components; }

    protected interface DataComponentInput {
        @Nullable
        <T> T get(DataComponentType<T> type);

        <T> T getOrDefault(DataComponentType<? extends T> type, T fallback);
    }
}
