/*
 * Feeds Jade hover readouts for the quarry rig, its ports, the generators and the silo. Each
 * readout is a pair of enum singletons: a server data provider copies live block-entity values
 * into a named sub-compound of the server data, and a client component reads that same
 * sub-compound back into translated tooltip lines. The common side registers providers against
 * block-entity classes, and the client side registers tooltips against block classes. Ports
 * resolve to their controller or terminal, so they show that block's numbers. A missing
 * sub-compound reads back as an empty tag, which the tooltips treat as nothing sent.
 */
package com.vallevan.colossalquarry.compat.jade;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.CoalGeneratorBlock;
import com.vallevan.colossalquarry.block.CoalGeneratorBlockEntity;
import com.vallevan.colossalquarry.block.PortBlock;
import com.vallevan.colossalquarry.block.PortBlockEntity;
import com.vallevan.colossalquarry.block.QuarryControllerBlock;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.block.SiloPortBlock;
import com.vallevan.colossalquarry.block.SiloPortBlockEntity;
import com.vallevan.colossalquarry.block.SiloTerminalBlock;
import com.vallevan.colossalquarry.block.SiloTerminalBlockEntity;
import com.vallevan.colossalquarry.silo.SiloStorage;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

/**
 * Jade readouts: hover the rig controller or a port for the rig's state, power, speed and
 * fluid tanks; generators and the silo terminal/ports show their own meters.
 */
@WailaPlugin
public class JadeCompat implements IWailaPlugin {
    /**
     * Each data provider returns the same uid as the tooltip that reads its data.
     * GeneratorData and GeneratorTooltip share GENERATOR_UID.
     */
    private static final ResourceLocation UID = ModContent.id("rig");
    private static final ResourceLocation GENERATOR_UID = ModContent.id("generator");

    @Override
    public void register(IWailaCommonRegistration registration) {
        // Controller and port share RigData. For a port, the numbers come from the controller it
        // returns, not from the port itself.
        registration.registerBlockDataProvider(RigData.INSTANCE, QuarryControllerBlockEntity.class);
        registration.registerBlockDataProvider(RigData.INSTANCE, PortBlockEntity.class);
        // The other three generators extend the coal generator's entity and block, so this pair
        // covers all four.
        registration.registerBlockDataProvider(GeneratorData.INSTANCE, CoalGeneratorBlockEntity.class);
        // The silo shows the network's occupancy on the terminal and on every port.
        registration.registerBlockDataProvider(SiloData.INSTANCE, SiloTerminalBlockEntity.class);
        registration.registerBlockDataProvider(SiloData.INSTANCE, SiloPortBlockEntity.class);
    }

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        // Each tooltip here reads the key written by the provider registered for the matching
        // block entity on the common side.
        registration.registerBlockComponent(RigTooltip.INSTANCE, QuarryControllerBlock.class);
        registration.registerBlockComponent(RigTooltip.INSTANCE, PortBlock.class);
        registration.registerBlockComponent(GeneratorTooltip.INSTANCE, CoalGeneratorBlock.class);
        registration.registerBlockComponent(SiloTooltip.INSTANCE, SiloTerminalBlock.class);
        registration.registerBlockComponent(SiloTooltip.INSTANCE, SiloPortBlock.class);
    }

    /**
     * Writes the silo network's totals under "colossalquarry_silo". A port is resolved to the
     * terminal it returns, and nothing is written when neither a terminal nor a resolving port is
     * found.
     */
    enum SiloData implements IServerDataProvider<BlockAccessor> {
        INSTANCE;

        /**
         * Kept inside SiloData and also read by SiloTooltip, so provider and tooltip report the
         * same id.
         */
        private static final ResourceLocation SILO_UID = ModContent.id("silo");

        @Override
        public void appendServerData(CompoundTag data, BlockAccessor accessor) {
            SiloTerminalBlockEntity terminal = null;
            if (accessor.getBlockEntity() instanceof SiloTerminalBlockEntity t) terminal = t;
            else if (accessor.getBlockEntity() instanceof SiloPortBlockEntity p) terminal = p.terminal();
            // Writing nothing leaves the key absent. SiloTooltip then gets an empty compound and
            // adds no lines.
            if (terminal == null) return;
            SiloStorage storage = terminal.storage();
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("formed", terminal.isFormed());
            tag.putLong("items", storage.totalItems());
            tag.putLong("capacity", storage.itemCapacity());
            // The type count is the size of storage.items(), not a sum of stored amounts.
            tag.putInt("types", storage.items().size());
            tag.putLong("fluid", storage.totalFluid());
            tag.putLong("fluid_capacity", storage.fluidCapacity());
            data.put("colossalquarry_silo", tag);
        }

        @Override
        public ResourceLocation getUid() { return SILO_UID; }
    }

    enum SiloTooltip implements IBlockComponentProvider {
        INSTANCE;

        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            CompoundTag t = accessor.getServerData().getCompound("colossalquarry_silo");
            if (t.isEmpty()) return;
            // The not-formed warning is added above the totals, and the totals are still shown
            // after it.
            if (!t.getBoolean("formed")) {
                tooltip.add(Component.translatable("jade.colossalquarry.silo_not_formed")
                        .withStyle(ChatFormatting.RED));
            }
            // %,d groups digits by the default locale, so 1234567 shows as 1,234,567 in English.
            tooltip.add(Component.translatable("jade.colossalquarry.silo_items",
                    String.format("%,d", t.getLong("items")), String.format("%,d", t.getLong("capacity")),
                    t.getInt("types")).withStyle(ChatFormatting.GOLD));
            // The fluid line appears only when some fluid is stored. An empty fluid store hides it
            // even when fluid capacity is above zero.
            if (t.getLong("fluid") > 0) {
                tooltip.add(Component.translatable("jade.colossalquarry.silo_fluid",
                        String.format("%,d", t.getLong("fluid")),
                        String.format("%,d", t.getLong("fluid_capacity"))).withStyle(ChatFormatting.AQUA));
            }
        }

        @Override
        public ResourceLocation getUid() { return SiloData.SILO_UID; }
    }

    enum GeneratorData implements IServerDataProvider<BlockAccessor> {
        INSTANCE;

        @Override
        public void appendServerData(CompoundTag data, BlockAccessor accessor) {
            // Matches the coal generator entity and every subclass of it, so a single check covers
            // all the generator kinds.
            if (!(accessor.getBlockEntity() instanceof CoalGeneratorBlockEntity gen)) return;
            CompoundTag t = new CompoundTag();
            t.putBoolean("burning", gen.isBurning());
            t.putInt("output", gen.output());
            t.putInt("energy", gen.energyStored());
            t.putInt("capacity", gen.capacity());
            // Tank fields are written only for generators with tank capacity above zero.
            // GeneratorTooltip tests for the key's presence rather than its value.
            if (gen.tankCapacity() > 0) {
                t.putInt("tank", gen.tankAmount());
                t.putInt("tank_capacity", gen.tankCapacity());
            }
            data.put("colossalquarry_generator", t);
        }

        @Override
        public ResourceLocation getUid() { return GENERATOR_UID; }
    }

    enum GeneratorTooltip implements IBlockComponentProvider {
        INSTANCE;

        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            CompoundTag t = accessor.getServerData().getCompound("colossalquarry_generator");
            if (t.isEmpty()) return;
            // A burning generator shows its output value in gold; otherwise a gray not-burning
            // line stands in its place.
            tooltip.add(t.getBoolean("burning")
                    ? Component.translatable("gui.colossalquarry.generating", t.getInt("output"))
                            .withStyle(ChatFormatting.GOLD)
                    : Component.translatable("jade.colossalquarry.not_burning").withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.translatable("gui.colossalquarry.energy",
                    String.format("%,d", t.getInt("energy")), String.format("%,d", t.getInt("capacity"))));
            // Mirrors the conditional write in GeneratorData, so a generator with zero tank
            // capacity gets no tank line.
            if (t.contains("tank_capacity")) {
                tooltip.add(Component.translatable("gui.colossalquarry.lava_tank",
                        String.format("%,d", t.getInt("tank")), String.format("%,d", t.getInt("tank_capacity"))));
            }
        }

        @Override
        public ResourceLocation getUid() { return GENERATOR_UID; }
    }

    /**
     * Sends rig state under "colossalquarry". A port resolves to the controller it returns, and
     * nothing is written when no controller is found.
     */
    enum RigData implements IServerDataProvider<BlockAccessor> {
        INSTANCE;

        @Override
        public void appendServerData(CompoundTag data, BlockAccessor accessor) {
            QuarryControllerBlockEntity rig = null;
            if (accessor.getBlockEntity() instanceof QuarryControllerBlockEntity c) rig = c;
            else if (accessor.getBlockEntity() instanceof PortBlockEntity p) rig = p.controller();
            if (rig == null) return;
            CompoundTag t = new CompoundTag();
            // Status travels as its ordinal. RigTooltip maps it back through values(), so both
            // ends rely on the same enum order.
            t.putInt("status", rig.status().ordinal());
            t.putInt("energy", rig.energy().getEnergyStored());
            t.putInt("capacity", rig.energy().getMaxEnergyStored());
            t.putDouble("speed", rig.blocksPerSecond());
            t.putInt("fept", rig.energyPerTick());
            t.putLong("mined", rig.blocksMined());
            // The row being worked; only sent while digging.
            if (rig.status() == QuarryControllerBlockEntity.Status.DIGGING) {
                t.putInt("y", rig.cursor().y());
            }
            ListTag tanks = new ListTag();
            // Checks tank indices 0 and 1 and skips empty tanks. The list can hold zero, one or
            // two entries, and a list position need not match the tank index.
            for (int i = 0; i < 2; i++) {
                FluidTank tank = rig.fluids().tank(i);
                if (tank.isEmpty()) continue;
                CompoundTag one = new CompoundTag();
                // The fluid travels as its registry id string, which RigTooltip parses and looks
                // up again in the fluid registry.
                one.putString("fluid", BuiltInRegistries.FLUID.getKey(tank.getFluid().getFluid()).toString());
                one.putInt("amount", tank.getFluidAmount());
                one.putInt("capacity", tank.getCapacity());
                tanks.add(one);
            }
            // The list is left out when every tank is empty. On the client, getList on the missing
            // key yields an empty list, so the tank loop adds nothing.
            if (!tanks.isEmpty()) t.put("tanks", tanks);
            data.put("colossalquarry", t);
        }

        @Override
        public ResourceLocation getUid() { return UID; }
    }

    enum RigTooltip implements IBlockComponentProvider {
        INSTANCE;

        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            CompoundTag t = accessor.getServerData().getCompound("colossalquarry");
            // An empty compound means RigData found no controller for this block.
            if (t.isEmpty()) {
                // Only the controller tells you it's unformed; a port without a rig
                // shows nothing.
                if (accessor.getBlock() instanceof QuarryControllerBlock) {
                    tooltip.add(Component.translatable(
                            QuarryControllerBlockEntity.Status.NOT_FORMED.key()).withStyle(ChatFormatting.RED));
                }
                return;
            }
            // The ordinal is clamped into the array's range before indexing. If the enum had five
            // values, a stored 7 would become index 4 and a stored -1 index 0, instead of
            // throwing.
            QuarryControllerBlockEntity.Status[] all = QuarryControllerBlockEntity.Status.values();
            QuarryControllerBlockEntity.Status status =
                    all[Math.max(0, Math.min(all.length - 1, t.getInt("status")))];
            // DIGGING with a row uses the digging_y line. DIGGING without "y", or any other
            // status, falls back to the status's own key.
            Component line = status == QuarryControllerBlockEntity.Status.DIGGING && t.contains("y")
                    ? Component.translatable("jade.colossalquarry.digging_y", t.getInt("y"))
                    : Component.translatable(status.key());
            // line is typed as Component, so copy() gives a mutable component that can take the
            // gold style.
            tooltip.add(line.copy().withStyle(ChatFormatting.GOLD));
            tooltip.add(Component.translatable("gui.colossalquarry.energy",
                    String.format("%,d", t.getInt("energy")), String.format("%,d", t.getInt("capacity"))));
            // Whole-number speeds print without decimals and others with one. For example, 4.0
            // shows as "4" and 0.333 as "0.3".
            double speed = t.getDouble("speed");
            tooltip.add(Component.translatable("gui.colossalquarry.speed",
                    speed == Math.rint(speed) ? String.valueOf((long) speed) : String.format("%.1f", speed),
                    t.getInt("fept")));
            // Each entry is cast to CompoundTag, which is safe because getList was asked only for
            // compound elements.
            for (var element : t.getList("tanks", Tag.TAG_COMPOUND)) {
                CompoundTag one = (CompoundTag) element;
                Fluid fluid = BuiltInRegistries.FLUID.get(ResourceLocation.parse(one.getString("fluid")));
                tooltip.add(Component.translatable("gui.colossalquarry.tank", fluid.getFluidType().getDescription(),
                        String.format("%,d", one.getInt("amount")), String.format("%,d", one.getInt("capacity")))
                        .withStyle(ChatFormatting.AQUA));
            }
        }

        /**
         * Returns the same UID as RigData, so Jade pairs this tooltip with that provider's data.
         */
        @Override
        public ResourceLocation getUid() { return UID; }
    }
}
