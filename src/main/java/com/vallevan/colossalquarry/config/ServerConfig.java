/*
 * Builds the server-side balance config as one ModConfigSpec, assembled once in the singleton
 * constructor. It has a tiers section with one subsection per RigTier, then fixed sections for
 * energy, digging, chunk loading and ports, silos, conveyors, rig fluids, upgrades and four
 * generator kinds. Each public field is a handle into spec, while the per-tier handles stay
 * private in an EnumMap and are reached only through stats(). stats() and the static get() both
 * test spec.isLoaded() first, so a request made before loading gets built-in defaults instead of
 * file values.
 */
package com.vallevan.colossalquarry.config;

import com.vallevan.colossalquarry.rig.RigTier;
import com.vallevan.colossalquarry.rig.TierStats;

import java.util.EnumMap;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Balance settings for the whole mod. */
public final class ServerConfig {
    /**
     * Created eagerly when the class initialises, so spec and every handle exist before INSTANCE
     * is first read; the private constructor keeps this the only instance.
     */
    public static final ServerConfig INSTANCE = new ServerConfig();

    public final ModConfigSpec spec;

    /**
     * One tier's seven editable numbers, in the same relative order as the TierStats constructor
     * arguments that stats() passes them to; shell size and slot counts have no entry because they
     * are not configurable.
     */
    private record TierEntry(
            ModConfigSpec.DoubleValue baseSpeed,
            ModConfigSpec.IntValue breaksPerTick,
            ModConfigSpec.IntValue skipsPerTick,
            ModConfigSpec.IntValue baseArea,
            ModConfigSpec.IntValue energyCapacity,
            ModConfigSpec.IntValue maxEnergyInput,
            ModConfigSpec.IntValue maxEnergyOutput
    ) {}

    /**
     * Keyed by RigTier and filled for every constant by the constructor loop, so stats() never
     * finds a tier missing.
     */
    private final Map<RigTier, TierEntry> tiers = new EnumMap<>(RigTier.class);

    public final ModConfigSpec.IntValue energyPerBlock;
    public final ModConfigSpec.IntValue energyPerFluidSource;
    public final ModConfigSpec.IntValue energyPerFrameBlock;
    public final ModConfigSpec.IntValue frameBlocksPerSecond;
    public final ModConfigSpec.BooleanValue skipBlockEntities;
    public final ModConfigSpec.BooleanValue respectClaims;
    public final ModConfigSpec.ConfigValue<String> virtualTool;
    public final ModConfigSpec.BooleanValue recheckOnLoad;
    public final ModConfigSpec.IntValue recheckBlocksPerTick;
    public final ModConfigSpec.IntValue recheckMaxLeftovers;

    public final ModConfigSpec.BooleanValue chunkLoading;
    public final ModConfigSpec.IntValue maxChunksPerRig;
    public final ModConfigSpec.IntValue gantrySyncTicks;
    public final ModConfigSpec.IntValue itemPortPushInterval;
    public final ModConfigSpec.IntValue itemPortPushAmount;

    public final ModConfigSpec.IntValue siloItemsPerBlock;
    public final ModConfigSpec.IntValue siloFluidPerBlock;
    public final ModConfigSpec.IntValue siloPortPushInterval;
    public final ModConfigSpec.IntValue siloPortPushAmount;
    public final ModConfigSpec.IntValue siloFluidPortPushAmount;
    public final ModConfigSpec.IntValue conveyorMaxLength;

    public final ModConfigSpec.IntValue rigTankCapacity;
    public final ModConfigSpec.IntValue fluidPortPushInterval;
    public final ModConfigSpec.IntValue fluidPortPushAmount;
    public final ModConfigSpec.IntValue lakeMaxSources;
    public final ModConfigSpec.IntValue lakeReachOutsideArea;
    public final ModConfigSpec.IntValue lakeSourcesPerTick;

    public final ModConfigSpec.IntValue fillBackEnergyPerBlock;
    public final ModConfigSpec.IntValue xpCollectorMax;
    public final ModConfigSpec.BooleanValue fillBackUsesItems;
    public final ModConfigSpec.ConfigValue<String> xpFluid;

    public final ModConfigSpec.IntValue generatorOutput;
    public final ModConfigSpec.IntValue generatorBuffer;
    public final ModConfigSpec.IntValue generatorPushPerSide;

    public final ModConfigSpec.IntValue heavyGeneratorOutput;
    public final ModConfigSpec.IntValue heavyGeneratorBuffer;
    public final ModConfigSpec.IntValue heavyGeneratorPushPerSide;
    public final ModConfigSpec.IntValue heavyGeneratorBurnSpeed;

    public final ModConfigSpec.IntValue lavaGeneratorOutput;
    public final ModConfigSpec.IntValue lavaGeneratorBuffer;
    public final ModConfigSpec.IntValue lavaGeneratorPushPerSide;
    public final ModConfigSpec.IntValue lavaGeneratorTank;

    public final ModConfigSpec.IntValue heavyLavaGeneratorOutput;
    public final ModConfigSpec.IntValue heavyLavaGeneratorBuffer;
    public final ModConfigSpec.IntValue heavyLavaGeneratorPushPerSide;
    public final ModConfigSpec.IntValue heavyLavaGeneratorTank;
    public final ModConfigSpec.IntValue heavyLavaGeneratorBurnSpeed;

    private ServerConfig() {
        // One builder for the whole file: push() opens a nested section and pop() closes it, and
        // each push below is matched by a pop before the next section starts, otherwise later keys
        // would nest inside the previous section.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // The comment attaches to the tiers section itself; each tier then gets a subsection named
        // by tier.id, so a key's path is tiers, then the tier id, then for example base_speed.
        b.comment("Per rig tier. Stage 1 has the 5x5x5 Quarry Rig only.").push("tiers");
        for (RigTier tier : RigTier.values()) {
            // Every default in the subsection comes from the tier's built-in TierStats, so an
            // untouched file yields the same numbers stats() returns before loading.
            TierStats defaults = tier.defaults;
            b.push(tier.id);
            // Arguments are evaluated left to right, so each comment() call attaches to the define
            // right after it. The ranges allow at least 1 break and 1 skip per tick and an energy
            // buffer of at least 1000 FE; max_energy_output may be 0, while max_energy_input must
            // be at least 1.
            tiers.put(tier, new TierEntry(
                b.comment("Blocks mined per second with no Speed upgrade. Speed upgrades multiply this (x2 / x4 / x8 by default)")
                        .defineInRange("base_speed", defaults.baseSpeed(), 0.05, 1000.0),
                b.comment("Hard cap: blocks broken per tick per rig, whatever the upgrades say")
                        .defineInRange("max_blocks_per_tick", defaults.breaksPerTick(), 1, 64),
                b.comment("Hard cap: positions looked at and skipped (air, protected, never_mine, Ore Sieve stone) per tick per rig")
                        .defineInRange("max_skipped_per_tick", defaults.skipsPerTick(), 1, 4096),
                b.comment("Biggest area side (blocks) without a Size upgrade")
                        .defineInRange("base_area", defaults.baseArea(), 3, 1024),
                b.comment("Energy buffer (FE)")
                        .defineInRange("energy_capacity", defaults.energyCapacity(), 1000, Integer.MAX_VALUE),
                b.comment("Max FE per tick taken in through all Energy Ports together")
                        .defineInRange("max_energy_input", defaults.maxEnergyInput(), 1, Integer.MAX_VALUE),
                b.comment("Max FE per tick given out through all Energy Ports in Output mode together (cables pulling and the",
                        "ports pushing). 0 = Output mode gives nothing out")
                        .defineInRange("max_energy_output", defaults.maxEnergyOutput(), 0, Integer.MAX_VALUE)));
            // Closes this tier's subsection so the next tier becomes a sibling, not a child.
            b.pop();
        }
        b.pop();

        b.push("energy");
        // At the default 200, mining 1,000 blocks with no energy multiplier takes 200,000 FE.
        energyPerBlock = b.comment("FE per block mined before upgrades (upgrade energy multipliers multiply this)")
                .defineInRange("per_block", 200, 0, 1_000_000);
        energyPerFluidSource = b.comment("FE per fluid source block removed (dig-all mode only)")
                .defineInRange("per_fluid_source", 200, 0, 1_000_000);
        energyPerFrameBlock = b.comment("FE per Gantry Frame block built or rebuilt")
                .defineInRange("per_frame_block", 500, 0, 1_000_000);
        b.pop();

        b.push("digging");
        // At 20 ticks a second the top value of 20 is one frame block per tick, and the default 4
        // is one every 5 ticks.
        frameBlocksPerSecond = b.comment("Gantry Frame blocks built per second")
                .defineInRange("frame_blocks_per_second", 4, 1, 20);
        skipBlockEntities = b.comment("Never mine blocks that have a block entity (chests, spawners, machines, suspicious sand...)")
                .define("skip_block_entities", true);
        respectClaims = b.comment(
                "Before each block, post the normal block-break event as the rig owner's stand-in player",
                "\"[Colossal Quarry]\", so claim mods (FTB Chunks, Open Parties and Claims...) can protect it")
                .define("respect_claims", true);
        // Stored as a plain item id string with no validator, so any text is accepted here.
        virtualTool = b.comment("Item the rig 'mines with' for loot tables (Fortune / Silk Touch are added from upgrades)")
                .define("virtual_tool", "minecraft:netherite_pickaxe");
        recheckOnLoad = b.comment(
                "Every time a Controller loads (world start, rejoining, its chunk loading again), a rig that has started digging",
                "rechecks the part of the hole it has already dug, and digs whatever got back in first (gravel or sand that fell in, placed",
                "blocks, water that came back), then carries on. A stopped rig rechecks when it is started. Never after Fill-back has started")
                .define("recheck_on_load", true);
        // At the default 16,384, one tick can cover four full 16x16x16 sections of non-air
        // positions (4 x 4,096), or far more where whole sections are air and each counts once.
        recheckBlocksPerTick = b.comment("Recheck on load: most blocks looked at per tick (a 16x16x16 section holding only air counts as one)")
                .defineInRange("recheck_blocks_per_tick", 16_384, 256, 1_000_000);
        recheckMaxLeftovers = b.comment(
                "Recheck on load: with more leftovers than this the rig doesn't list them: it goes back up to the highest layer",
                "with leftovers and digs down again from there")
                .defineInRange("recheck_max_leftovers", 16_384, 1, 1_000_000);
        b.pop();

        b.push("server");
        chunkLoading = b.comment("Keep the rig's chunk and the drill's chunk loaded while it runs. Off = it only runs while someone is nearby")
                .define("chunk_loading", true);
        // The range is 1 to 4 and the default is 4, so the default is already the most allowed.
        maxChunksPerRig = b.comment("Most chunks one rig keeps loaded")
                .defineInRange("max_chunks_per_rig", 4, 1, 4);
        // Minimum 2 ticks. At 20 ticks a second, the default 5 gives 4 updates a second, one per
        // drill bite, and 100 would mean one update every 5 seconds.
        gantrySyncTicks = b.comment("Send the gantry (every drill and the bite it digs) to players at most every N ticks (it is smoothed on screen). 5 = every bite: drills take 4 bites a second")
                .defineInRange("gantry_sync_ticks", 5, 2, 100);
        itemPortPushInterval = b.comment("Item Port in Push mode: ticks between pushes")
                .defineInRange("item_port_push_interval", 4, 1, 100);
        // With the default interval, 64 items every 4 ticks is 16 items a tick, or 320 a second.
        itemPortPushAmount = b.comment("Item Port in Push mode: most items moved per push")
                .defineInRange("item_port_push_amount", 64, 1, 4096);
        b.pop();

        b.comment("Storage Silo (2.0)").push("silo");
        // Capacity scales with outside volume: a 3x3x3 silo is 27 blocks, so it holds 27 x 2,048 =
        // 55,296 items at the default.
        siloItemsPerBlock = b.comment("Items a silo holds per block of its size (outside width x height x length). 2,048 = a 9x9x9 holds 1,492,992")
                .defineInRange("items_per_block", 2048, 1, 1_000_000);
        // The minimum is 0, which gives silos no fluid capacity; at the default a 3x3x3 silo holds
        // 27 x 1,000 = 27,000 mB shared among its fluids.
        siloFluidPerBlock = b.comment("mB of fluid a silo holds per block of its size (shared by up to 4 fluids)")
                .defineInRange("fluid_per_block", 1000, 0, 1_000_000);
        siloPortPushInterval = b.comment("Silo Ports in Push out mode: ticks between pushes")
                .defineInRange("port_push_interval", 4, 1, 100);
        siloPortPushAmount = b.comment("Silo Item Port in Push out mode: most items moved per push")
                .defineInRange("item_port_push_amount", 64, 1, 4096);
        siloFluidPortPushAmount = b.comment("Silo Fluid Port in Push out mode: most mB moved per push")
                .defineInRange("fluid_port_push_amount", 1000, 1, 1_000_000);
        b.pop();

        b.comment("Quarry Conveyor (2.0)").push("conveyor");
        conveyorMaxLength = b.comment("Most conveyor blocks in one line (a longer line doesn't link)")
                .defineInRange("max_line_length", 128, 1, 1024);
        b.pop();

        b.comment("Rig fluids: the Pump upgrade's tanks and the Rig Fluid Port (2.0)").push("rig_fluids");
        // The default 64,000 mB is 64 buckets per tank, 128 buckets across both tanks.
        rigTankCapacity = b.comment("mB in each of the rig's 2 tanks (applies to rigs loaded after a restart)")
                .defineInRange("tank_capacity", 64_000, 1000, 10_000_000);
        fluidPortPushInterval = b.comment("Rig Fluid Port in Push mode: ticks between pushes")
                .defineInRange("port_push_interval", 4, 1, 100);
        fluidPortPushAmount = b.comment("Rig Fluid Port in Push mode: most mB moved per push")
                .defineInRange("port_push_amount", 1000, 1, 1_000_000);
        // With the default 4,096 and 64 sources drained per tick, a body at the limit drains in 64
        // ticks, about 3.2 seconds, if energy allows.
        lakeMaxSources = b.comment(
                "Pump: the first time the dig reaches a lake, flooded cave or aquifer, the pump head drains every source of that",
                "fluid joined to it, in one trip. A body with more sources than this is an ocean: it is pumped a layer at a time inside",
                "the area instead (as in 2.0.0)")
                .defineInRange("lake_max_sources", 4096, 1, 1_000_000);
        // 0 keeps the pump inside the area; the maximum, 256, lets it reach 256 blocks past each
        // edge.
        lakeReachOutsideArea = b.comment(
                "Pump: how far past the area's edge (blocks) the pump follows a lake. Only in chunks that are loaded anyway,",
                "never on protected land (the same check as digging)")
                .defineInRange("lake_reach_outside_area", 32, 0, 256);
        // At the default 64 sources a tick and 200 FE per source, draining costs up to 64 x 200 =
        // 12,800 FE per tick, and the search examines up to 64 x 16 = 1,024 positions a tick.
        lakeSourcesPerTick = b.comment("Pump: most fluid sources drained per tick (200 FE each). Finding a lake's sources looks at 16 times as many")
                .defineInRange("lake_sources_per_tick", 64, 1, 4096);
        b.pop();

        b.comment("Fill-back and XP Collector upgrades (2.0)").push("upgrades");
        // At the default 100, putting back 1,000 blocks costs 100,000 FE.
        fillBackEnergyPerBlock = b.comment("Fill-back: FE per block put back")
                .defineInRange("fill_back_fe_per_block", 100, 0, 1_000_000);
        fillBackUsesItems = b.comment(
                "Fill-back uses junk from storage: each block it puts back (Cobblestone, Cobbled Deepslate, Dirt,",
                "Netherrack, End Stone) is taken from the rig's buffer or its linked silos, and the rig waits when there is none.",
                "Off (default): it costs only FE. Ore Sieve + Fill-back (the rock put back in an ore's place) never uses items")
                .define("fill_back_uses_items", false);
        xpCollectorMax = b.comment("XP Collector: most XP points one rig stores (extra XP is lost)")
                .defineInRange("xp_max_points", 50_000, 0, 100_000_000);
        // At 20 mB per point, a full default store of 50,000 points leaves as 1,000,000 mB, or
        // 1,000 buckets.
        xpFluid = b.comment("XP Collector: fluid id the Rig Fluid Port sends stored XP out as (20 mB per point). Empty = the first fluid in the c:experience tag, if any mod adds one")
                .define("xp_fluid", "");
        b.pop();

        // Vanilla coal burns 1,600 ticks, so the default gives 1,600 x 60 = 96,000 FE per coal,
        // and the 50,000 FE buffer holds about half of one coal's output.
        b.push("coal_generator");
        generatorOutput = b.comment("FE per tick while burning")
                .defineInRange("fe_per_tick", 60, 1, 1_000_000);
        generatorBuffer = b.comment("Energy buffer (FE)")
                .defineInRange("buffer", 50_000, 100, Integer.MAX_VALUE);
        generatorPushPerSide = b.comment("Most FE per tick pushed out of each side")
                .defineInRange("push_per_side", 200, 0, Integer.MAX_VALUE);
        b.pop();

        // Output, buffer and push default to eight times the Coal Generator's (480, 400,000,
        // 1,600). Per coal that is 1,600 x 480 / 8 = 96,000 FE, so burn_speed cancels the higher
        // output.
        b.comment(
                "The Heavy Coal Generator (named Heavy Generator before 2.0): 8 Coal Generators in one block. FE per fuel item = furnace burn time x fe_per_tick / burn_speed",
                "(96,000 FE per coal with the defaults, the same as the Coal Generator)")
                .push("heavy_generator");
        heavyGeneratorOutput = b.comment("FE per tick while burning")
                .defineInRange("fe_per_tick", 480, 1, 1_000_000);
        heavyGeneratorBuffer = b.comment("Energy buffer (FE)")
                .defineInRange("buffer", 400_000, 100, Integer.MAX_VALUE);
        heavyGeneratorPushPerSide = b.comment("Most FE per tick pushed out of each side")
                .defineInRange("push_per_side", 1600, 0, Integer.MAX_VALUE);
        heavyGeneratorBurnSpeed = b.comment("Burns fuel this many times as fast as a furnace (and the Coal Generator)")
                .defineInRange("burn_speed", 8, 1, 64);
        b.pop();

        // Per bucket, 20,000 x 160 = 3,200,000 FE, so a full default 4,000 mB tank holds 4
        // buckets, or 12,800,000 FE.
        b.comment(
                "2.0 Lava Generator: burns lava only (fluids in the colossalquarry:fluid_fuel data map; lava = 20,000 ticks a bucket).",
                "FE per bucket = burn ticks x fe_per_tick (3,200,000 with the defaults)")
                .push("lava_generator");
        lavaGeneratorOutput = b.comment("FE per tick while burning")
                .defineInRange("fe_per_tick", 160, 1, 1_000_000);
        lavaGeneratorBuffer = b.comment("Energy buffer (FE)")
                .defineInRange("buffer", 150_000, 100, Integer.MAX_VALUE);
        lavaGeneratorPushPerSide = b.comment("Most FE per tick pushed out of each side")
                .defineInRange("push_per_side", 500, 0, Integer.MAX_VALUE);
        lavaGeneratorTank = b.comment("Lava tank (mB)")
                .defineInRange("tank", 4000, 1000, Integer.MAX_VALUE);
        b.pop();

        // Output and push default to eight times the Lava Generator's (1,280 and 4,000), and
        // 20,000 x 1,280 / 8 = 3,200,000 FE per bucket; the buffer default is 1,000,000 FE.
        b.comment(
                "2.0 Heavy Lava Generator: 8 Lava Generators in one block. FE per bucket = burn ticks x fe_per_tick / burn_speed",
                "(3,200,000 with the defaults, the same as the Lava Generator)")
                .push("heavy_lava_generator");
        heavyLavaGeneratorOutput = b.comment("FE per tick while burning")
                .defineInRange("fe_per_tick", 1280, 1, 1_000_000);
        heavyLavaGeneratorBuffer = b.comment("Energy buffer (FE)")
                .defineInRange("buffer", 1_000_000, 100, Integer.MAX_VALUE);
        heavyLavaGeneratorPushPerSide = b.comment("Most FE per tick pushed out of each side")
                .defineInRange("push_per_side", 4000, 0, Integer.MAX_VALUE);
        // With burn_speed 8 a bucket lasts 20,000 / 8 = 2,500 ticks, so 120 buckets last 300,000
        // ticks, which is 15,000 seconds or about 4.2 hours.
        heavyLavaGeneratorTank = b.comment("Lava tank (mB): 120 buckets, about 4 hours of full burning")
                .defineInRange("tank", 120_000, 1000, Integer.MAX_VALUE);
        heavyLavaGeneratorBurnSpeed = b.comment("Burns lava this many times as fast as the Lava Generator")
                .defineInRange("burn_speed", 8, 1, 64);
        b.pop();

        spec = b.build();
    }

    /** The stats of a rig tier at the configured values. Shell size and slot counts always
     *  come from the tier's built-in defaults. */
    public TierStats stats(RigTier tier) {
        // Read first because shell size and slot counts come from it whether or not the config has
        // loaded.
        TierStats defaults = tier.defaults;
        if (!spec.isLoaded()) return defaults;   // config not loaded yet: built-in defaults
        // Present for every tier, since the constructor stored one per RigTier value.
        TierEntry e = tiers.get(tier);
        // Example: with base_speed set to 2.0 in the file, the result carries 2.0 and the other
        // file values, while shellSize, upgradeSlots and bufferSlots stay the tier's defaults. A
        // new record is built on each call from the handles' current values.
        return new TierStats(
                defaults.shellSize(),
                e.baseSpeed().get(),
                e.breaksPerTick().get(),
                e.skipsPerTick().get(),
                defaults.upgradeSlots(),
                defaults.bufferSlots(),
                e.baseArea().get(),
                e.energyCapacity().get(),
                e.maxEnergyInput().get(),
                e.maxEnergyOutput().get());
    }

    /** Reads a config value, or its default while the server config isn't loaded. */
    public static <T> T get(ModConfigSpec.ConfigValue<T> value) {
        // While INSTANCE.spec reports not loaded, this returns the handle's declared default, the
        // same number a fresh file starts with, instead of reading an unloaded value.
        return INSTANCE.spec.isLoaded() ? value.get() : value.getDefault();
    }
}
