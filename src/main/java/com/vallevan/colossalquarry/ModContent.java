/*
 * Declares every piece of game content in the colossalquarry namespace: blocks, their items and
 * other items, block entity types, menus, data components, a recipe condition codec, a creative
 * tab, plus tag keys and datapack data maps. Static field initializers queue entries into seven
 * deferred registers, and register attaches those registers to the mod event bus so the queued
 * suppliers run when the game builds its registries. Suppliers that need another entry call get()
 * lazily, so block entity types and the block-backed terminal item only resolve their blocks after
 * block registration has run. The item helpers record entries in two lists that the creative tab
 * reads later to fill itself in declaration order.
 */
package com.vallevan.colossalquarry;

import com.mojang.serialization.MapCodec;
import com.vallevan.colossalquarry.block.CoalGeneratorBlock;
import com.vallevan.colossalquarry.block.CoalGeneratorBlockEntity;
import com.vallevan.colossalquarry.block.FluidFuel;
import com.vallevan.colossalquarry.block.GantryFrameBlock;
import com.vallevan.colossalquarry.block.HeavyGeneratorBlock;
import com.vallevan.colossalquarry.block.HeavyGeneratorBlockEntity;
import com.vallevan.colossalquarry.block.HeavyLavaGeneratorBlock;
import com.vallevan.colossalquarry.block.LavaGeneratorBlock;
import com.vallevan.colossalquarry.block.LavaGeneratorBlockEntity;
import com.vallevan.colossalquarry.block.PortBlock;
import com.vallevan.colossalquarry.block.PortBlockEntity;
import com.vallevan.colossalquarry.block.QuarryControllerBlock;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.block.RigPartBlock;
import com.vallevan.colossalquarry.block.SiloGlassBlock;
import com.vallevan.colossalquarry.block.SiloPartBlock;
import com.vallevan.colossalquarry.block.SiloPortBlock;
import com.vallevan.colossalquarry.block.SiloPortBlockEntity;
import com.vallevan.colossalquarry.block.SiloTerminalBlock;
import com.vallevan.colossalquarry.block.SiloTerminalBlockEntity;
import com.vallevan.colossalquarry.conveyor.ConveyorBlock;
import com.vallevan.colossalquarry.item.SiloTerminalItem;
import com.vallevan.colossalquarry.menu.CoalGeneratorMenu;
import com.vallevan.colossalquarry.menu.ControllerMenu;
import com.vallevan.colossalquarry.menu.SiloPortMenu;
import com.vallevan.colossalquarry.menu.SiloTerminalMenu;
import com.vallevan.colossalquarry.menu.VoidFilterMenu;
import com.vallevan.colossalquarry.recipe.RecipeSetCondition;
import com.vallevan.colossalquarry.rig.PartType;
import com.vallevan.colossalquarry.silo.SiloContents;
import com.vallevan.colossalquarry.silo.SiloPart;
import com.vallevan.colossalquarry.upgrade.QuarryUpgrade;
import com.vallevan.colossalquarry.upgrade.SieveFilter;
import com.vallevan.colossalquarry.upgrade.VoidFilter;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.conditions.ICondition;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

/**
 * Holder of static registry entries only; the private constructor keeps it from being
 * instantiated, and loading the class is what fills the registers.
 */
public final class ModContent {
    private ModContent() {
    }

    /**
     * Each register only collects suppliers while the static fields below initialize; nothing is
     * built until register attaches it to the mod bus.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("colossalquarry");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("colossalquarry");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(
            Registries.BLOCK_ENTITY_TYPE, "colossalquarry");
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(
            Registries.MENU, "colossalquarry");
    private static final DeferredRegister<CreativeModeTab> CREATIVE_TABS = DeferredRegister.create(
            Registries.CREATIVE_MODE_TAB, "colossalquarry");
    /**
     * Registers codecs rather than conditions, so datapack JSON can name a condition type by its
     * id and have it decoded through this codec.
     */
    private static final DeferredRegister<MapCodec<? extends ICondition>> CONDITIONS = DeferredRegister.create(
            NeoForgeRegistries.Keys.CONDITION_CODECS, "colossalquarry");
    private static final DeferredRegister<DataComponentType<?>> DATA_COMPONENTS = DeferredRegister.create(
            Registries.DATA_COMPONENT_TYPE, "colossalquarry");

    /**
     * Builds an id in this mod's namespace; for example id("never_mine") gives
     * colossalquarry:never_mine, which the tag keys and data map types below rely on.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("colossalquarry", path);
    }

    /** Blocks the quarry never mines. */
    public static final TagKey<Block> NEVER_MINE = TagKey.create(Registries.BLOCK, id("never_mine"));

    /** Blocks that do not count as ground. */
    public static final TagKey<Block> NOT_GROUND = TagKey.create(Registries.BLOCK, id("not_ground"));

    /** Extra blocks the Ore Sieve treats as ores. */
    public static final TagKey<Block> ORE_SIEVE_EXTRAS = TagKey.create(Registries.BLOCK, id("ore_sieve_extras"));

    /** Items the Void Upgrade can delete. */
    public static final TagKey<Item> VOIDABLE = TagKey.create(Registries.ITEM, id("voidable"));

    /** Tells the quarry what an upgrade item does and adds. Per upgrade item, from
     *  datapacks. */
    public static final net.neoforged.neoforge.registries.datamaps.DataMapType<
            net.minecraft.world.item.Item, QuarryUpgrade> QUARRY_UPGRADE = DataMapType.builder(
            id("quarry_upgrade"), Registries.ITEM, QuarryUpgrade.CODEC)
            .synced(QuarryUpgrade.CODEC, false)
            .build();

    /** Fuel data for a burnable fluid. Per fluid, from datapacks. */
    public static final net.neoforged.neoforge.registries.datamaps.DataMapType<
            net.minecraft.world.level.material.Fluid, FluidFuel> FLUID_FUEL = DataMapType.builder(
            id("fluid_fuel"), Registries.FLUID, FluidFuel.CODEC)
            .synced(FluidFuel.CODEC, false)
            .build();

    /**
     * Returns a new Properties object on each call, so a caller such as the controller can chain
     * extra settings like a light level without changing the casing or ports; PushReaction.BLOCK
     * stops pistons from moving these blocks.
     */
    private static BlockBehaviour.Properties steel() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_GRAY)
                .strength(3.5f, 6f)
                .requiresCorrectToolForDrops()
                .sound(SoundType.NETHERITE_BLOCK)
                .pushReaction(PushReaction.BLOCK);
    }

    /**
     * Built on top of siloTerminalSteel so both share colour, strength, sound and push reaction;
     * it only adds the tool requirement, so a change to the base reaches every silo block.
     */
    private static BlockBehaviour.Properties siloSteel() {
        return siloTerminalSteel().requiresCorrectToolForDrops();
    }

    /**
     * Base properties for silo blocks; the terminal uses it directly, and the other silo blocks go
     * through siloSteel.
     */
    private static BlockBehaviour.Properties siloTerminalSteel() {
        // Unlike siloSteel, this does not require the correct tool for drops.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_GRAY)
                .strength(3.5f, 6f)
                .sound(SoundType.NETHERITE_BLOCK)
                .pushReaction(PushReaction.BLOCK);
    }

    /**
     * The light function reads CoalGeneratorBlock.LIT from whatever state it is given, giving 13
     * when lit and 0 otherwise; every block built from these properties must therefore have that
     * LIT property in its state definition, because getValue throws for a property the state
     * lacks.
     */
    private static BlockBehaviour.Properties generator() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(3.5f, 6f)
                .requiresCorrectToolForDrops()
                .sound(SoundType.METAL)
                .lightLevel(s -> s.getValue(CoalGeneratorBlock.LIT) ? 13 : 0);
    }

    /**
     * The register name becomes the registry id, here colossalquarry:quarry_casing, and the
     * PartType value is handed to the block constructor to tell rig parts apart.
     */
    public static final DeferredBlock<RigPartBlock> QUARRY_CASING = BLOCKS.register("quarry_casing",
            () -> new RigPartBlock(steel(), PartType.CASING));

    /**
     * The controller adds a light level to steel(): 7 while its ACTIVE state is true, 0 otherwise,
     * so the block needs that property in its states.
     */
    public static final DeferredBlock<QuarryControllerBlock> QUARRY_CONTROLLER = BLOCKS.register("quarry_controller",
            () -> new QuarryControllerBlock(steel().lightLevel(s -> s.getValue(QuarryControllerBlock.ACTIVE) ? 7 : 0)));

    /**
     * The four port blocks share the PortBlock class and differ only by PartType; all four are
     * also the valid blocks of the single PORT_BE block entity type below.
     */
    public static final DeferredBlock<PortBlock> ENERGY_PORT = BLOCKS.register("energy_port",
            () -> new PortBlock(steel(), PartType.ENERGY_PORT));

    public static final DeferredBlock<PortBlock> ITEM_PORT = BLOCKS.register("item_port",
            () -> new PortBlock(steel(), PartType.ITEM_PORT));

    public static final DeferredBlock<PortBlock> REDSTONE_PORT = BLOCKS.register("redstone_port",
            () -> new PortBlock(steel(), PartType.REDSTONE_PORT));

    public static final DeferredBlock<PortBlock> FLUID_PORT = BLOCKS.register("fluid_port",
            () -> new PortBlock(steel(), PartType.FLUID_PORT));

    /**
     * Uses its own properties rather than steel(): strength 2 makes it faster to break than the
     * rig blocks, and it uses the metal sound instead of netherite.
     */
    public static final DeferredBlock<ConveyorBlock> QUARRY_CONVEYOR = BLOCKS.register("quarry_conveyor",
            () -> new ConveyorBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GRAY)
                    .strength(2f, 6f)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.METAL)
                    .pushReaction(PushReaction.BLOCK)));

    /**
     * Breaks instantly and has no loot table, so breaking it drops nothing; noOcclusion keeps
     * neighbouring faces rendered through it.
     */
    public static final DeferredBlock<GantryFrameBlock> GANTRY_FRAME = BLOCKS.register("gantry_frame",
            () -> new GantryFrameBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_YELLOW)
                    .instabreak()
                    .noLootTable()
                    .sound(SoundType.METAL)
                    .pushReaction(PushReaction.BLOCK)
                    .noOcclusion()));

    /**
     * All four generators share generator() properties, which is why each must carry the LIT
     * property read by its light function.
     */
    public static final DeferredBlock<CoalGeneratorBlock> COAL_GENERATOR = BLOCKS.register("coal_generator",
            () -> new CoalGeneratorBlock(generator()));

    public static final DeferredBlock<HeavyGeneratorBlock> HEAVY_GENERATOR = BLOCKS.register("heavy_generator",
            () -> new HeavyGeneratorBlock(generator()));

    public static final DeferredBlock<LavaGeneratorBlock> LAVA_GENERATOR = BLOCKS.register("lava_generator",
            () -> new LavaGeneratorBlock(generator()));

    public static final DeferredBlock<HeavyLavaGeneratorBlock> HEAVY_LAVA_GENERATOR = BLOCKS.register(
            "heavy_lava_generator",
            () -> new HeavyLavaGeneratorBlock(generator()));

    /**
     * Silo blocks pass a SiloPart value to their constructor to say which part of the silo they
     * are.
     */
    public static final DeferredBlock<SiloPartBlock> SILO_CASING = BLOCKS.register("silo_casing",
            () -> new SiloPartBlock(siloSteel(), SiloPart.CASING));

    /**
     * Glass takes siloSteel and then overrides sound and occlusion; the predicates returning false
     * mean it does not conduct redstone, does not suffocate entities inside it and does not block
     * vision.
     */
    public static final DeferredBlock<SiloGlassBlock> SILO_GLASS = BLOCKS.register("silo_glass",
            () -> new SiloGlassBlock(siloSteel()
                    .sound(SoundType.GLASS)
                    .noOcclusion()
                    // No mob can spawn on it.
                    .isValidSpawn((state, level, pos, type) -> Blocks.never(state, level, pos, type))
                    .isRedstoneConductor((s, l, p) -> false)
                    .isSuffocating((s, l, p) -> false)
                    .isViewBlocking((s, l, p) -> false)));

    /**
     * Uses siloTerminalSteel, so the terminal drops even when broken without the correct tool, and
     * glows at a constant light level 4 whatever its state.
     */
    public static final DeferredBlock<SiloTerminalBlock> SILO_TERMINAL = BLOCKS.register("silo_terminal",
            () -> new SiloTerminalBlock(siloTerminalSteel().lightLevel(s -> 4)));

    /**
     * Both silo port blocks share SiloPortBlock and are the two valid blocks of the SILO_PORT_BE
     * type.
     */
    public static final DeferredBlock<SiloPortBlock> SILO_ITEM_PORT = BLOCKS.register("silo_item_port",
            () -> new SiloPortBlock(siloSteel(), SiloPart.ITEM_PORT));

    public static final DeferredBlock<SiloPortBlock> SILO_FLUID_PORT = BLOCKS.register("silo_fluid_port",
            () -> new SiloPortBlock(siloSteel(), SiloPart.FLUID_PORT));

    /**
     * Filled by blockItem and item as the item fields below initialize, so the creative tab lists
     * items in field declaration order; entries registered directly through ITEMS never reach this
     * list.
     */
    private static final java.util.List<net.neoforged.neoforge.registries.DeferredItem<? extends net.minecraft.world.item.Item>>
            TAB_ORDER = new java.util.ArrayList<>();

    /**
     * Registers a plain BlockItem under the block's own name and appends it to TAB_ORDER, so the
     * item shows in the creative tab.
     */
    private static <B extends net.minecraft.world.level.block.Block>
            net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.BlockItem> blockItem(
            net.neoforged.neoforge.registries.DeferredBlock<B> block) {
        var item = ITEMS.registerSimpleBlockItem(block);
        TAB_ORDER.add(item);
        return item;
    }

    /**
     * Registers an item from any factory and appends it to TAB_ORDER; the factory runs only when
     * the item registry is built.
     */
    private static <I extends net.minecraft.world.item.Item>
            net.neoforged.neoforge.registries.DeferredItem<I> item(String name,
            java.util.function.Supplier<I> factory) {
        var entry = ITEMS.register(name, factory);
        TAB_ORDER.add(entry);
        return entry;
    }

    public static final net.neoforged.neoforge.registries.DeferredItem<
            net.minecraft.world.item.BlockItem> QUARRY_CASING_ITEM = blockItem(QUARRY_CASING);
    public static final net.neoforged.neoforge.registries.DeferredItem<
            net.minecraft.world.item.BlockItem> QUARRY_CONTROLLER_ITEM = blockItem(QUARRY_CONTROLLER);
    public static final net.neoforged.neoforge.registries.DeferredItem<
            net.minecraft.world.item.BlockItem> ENERGY_PORT_ITEM = blockItem(ENERGY_PORT);
    public static final net.neoforged.neoforge.registries.DeferredItem<
            net.minecraft.world.item.BlockItem> ITEM_PORT_ITEM = blockItem(ITEM_PORT);
    public static final net.neoforged.neoforge.registries.DeferredItem<
            net.minecraft.world.item.BlockItem> REDSTONE_PORT_ITEM = blockItem(REDSTONE_PORT);
    public static final net.neoforged.neoforge.registries.DeferredItem<
            net.minecraft.world.item.BlockItem> FLUID_PORT_ITEM = blockItem(FLUID_PORT);
    public static final net.neoforged.neoforge.registries.DeferredItem<
            net.minecraft.world.item.BlockItem> QUARRY_CONVEYOR_ITEM = blockItem(QUARRY_CONVEYOR);
    public static final net.neoforged.neoforge.registries.DeferredItem<
            net.minecraft.world.item.BlockItem> COAL_GENERATOR_ITEM = blockItem(COAL_GENERATOR);
    public static final net.neoforged.neoforge.registries.DeferredItem<
            net.minecraft.world.item.BlockItem> LAVA_GENERATOR_ITEM = blockItem(LAVA_GENERATOR);
    public static final net.neoforged.neoforge.registries.DeferredItem<
            net.minecraft.world.item.BlockItem> HEAVY_GENERATOR_ITEM = blockItem(HEAVY_GENERATOR);
    public static final net.neoforged.neoforge.registries.DeferredItem<
            net.minecraft.world.item.BlockItem> HEAVY_LAVA_GENERATOR_ITEM = blockItem(HEAVY_LAVA_GENERATOR);
    public static final net.neoforged.neoforge.registries.DeferredItem<
            net.minecraft.world.item.BlockItem> SILO_CASING_ITEM = blockItem(SILO_CASING);
    public static final net.neoforged.neoforge.registries.DeferredItem<
            net.minecraft.world.item.BlockItem> SILO_GLASS_ITEM = blockItem(SILO_GLASS);
    /**
     * Registered by hand instead of through blockItem so it can be a SiloTerminalItem stacking to
     * 1 and resisting fire; SILO_TERMINAL.get() sits inside the supplier, so it resolves only
     * after blocks are registered.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<
            SiloTerminalItem> SILO_TERMINAL_ITEM = item("silo_terminal",
            () -> new SiloTerminalItem(SILO_TERMINAL.get(),
                    new net.minecraft.world.item.Item.Properties().stacksTo(1)
                            .fireResistant()));
    public static final net.neoforged.neoforge.registries.DeferredItem<
            net.minecraft.world.item.BlockItem> SILO_ITEM_PORT_ITEM = blockItem(SILO_ITEM_PORT);
    public static final net.neoforged.neoforge.registries.DeferredItem<
            net.minecraft.world.item.BlockItem> SILO_FLUID_PORT_ITEM = blockItem(SILO_FLUID_PORT);
    /**
     * Registered straight through ITEMS rather than blockItem, so the frame gets an item but is
     * left out of TAB_ORDER and does not appear in the creative tab.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<
            net.minecraft.world.item.BlockItem> GANTRY_FRAME_ITEM = ITEMS.registerSimpleBlockItem(GANTRY_FRAME);

    /**
     * A plain item with default properties, listed in the tab through the item helper.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.Item> BLANK_MODULE =
            item("blank_module", () -> new net.minecraft.world.item.Item(new net.minecraft.world.item.Item.Properties()));

    /**
     * Every upgrade is the same UpgradeItem class stacking to 16; what a given upgrade does comes
     * from the QUARRY_UPGRADE data map entry keyed by that item, not from this class.
     */
    private static net.neoforged.neoforge.registries.DeferredItem<
            com.vallevan.colossalquarry.item.UpgradeItem> upgrade(String name) {
        return item(name, () -> new com.vallevan.colossalquarry.item.UpgradeItem(
                new net.minecraft.world.item.Item.Properties().stacksTo(16)));
    }

    /**
     * The speed, efficiency, fortune and size upgrades each come in three tiers, and they are
     * registered here in the order they appear in the tab.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<
            com.vallevan.colossalquarry.item.UpgradeItem> SPEED_UPGRADE_1 = upgrade("speed_upgrade_1");
    public static final net.neoforged.neoforge.registries.DeferredItem<
            com.vallevan.colossalquarry.item.UpgradeItem> SPEED_UPGRADE_2 = upgrade("speed_upgrade_2");
    public static final net.neoforged.neoforge.registries.DeferredItem<
            com.vallevan.colossalquarry.item.UpgradeItem> SPEED_UPGRADE_3 = upgrade("speed_upgrade_3");
    public static final net.neoforged.neoforge.registries.DeferredItem<
            com.vallevan.colossalquarry.item.UpgradeItem> EFFICIENCY_UPGRADE_1 = upgrade("efficiency_upgrade_1");
    public static final net.neoforged.neoforge.registries.DeferredItem<
            com.vallevan.colossalquarry.item.UpgradeItem> EFFICIENCY_UPGRADE_2 = upgrade("efficiency_upgrade_2");
    public static final net.neoforged.neoforge.registries.DeferredItem<
            com.vallevan.colossalquarry.item.UpgradeItem> EFFICIENCY_UPGRADE_3 = upgrade("efficiency_upgrade_3");
    public static final net.neoforged.neoforge.registries.DeferredItem<
            com.vallevan.colossalquarry.item.UpgradeItem> FORTUNE_UPGRADE_1 = upgrade("fortune_upgrade_1");
    public static final net.neoforged.neoforge.registries.DeferredItem<
            com.vallevan.colossalquarry.item.UpgradeItem> FORTUNE_UPGRADE_2 = upgrade("fortune_upgrade_2");
    public static final net.neoforged.neoforge.registries.DeferredItem<
            com.vallevan.colossalquarry.item.UpgradeItem> FORTUNE_UPGRADE_3 = upgrade("fortune_upgrade_3");
    public static final net.neoforged.neoforge.registries.DeferredItem<
            com.vallevan.colossalquarry.item.UpgradeItem> SILK_TOUCH_UPGRADE = upgrade("silk_touch_upgrade");
    public static final net.neoforged.neoforge.registries.DeferredItem<
            com.vallevan.colossalquarry.item.UpgradeItem> SIZE_UPGRADE_1 = upgrade("size_upgrade_1");
    public static final net.neoforged.neoforge.registries.DeferredItem<
            com.vallevan.colossalquarry.item.UpgradeItem> SIZE_UPGRADE_2 = upgrade("size_upgrade_2");
    public static final net.neoforged.neoforge.registries.DeferredItem<
            com.vallevan.colossalquarry.item.UpgradeItem> SIZE_UPGRADE_3 = upgrade("size_upgrade_3");
    public static final net.neoforged.neoforge.registries.DeferredItem<
            com.vallevan.colossalquarry.item.UpgradeItem> ORE_SIEVE_UPGRADE = upgrade("ore_sieve_upgrade");
    public static final net.neoforged.neoforge.registries.DeferredItem<
            com.vallevan.colossalquarry.item.UpgradeItem> VOID_UPGRADE = upgrade("void_upgrade");
    public static final net.neoforged.neoforge.registries.DeferredItem<
            com.vallevan.colossalquarry.item.UpgradeItem> PUMP_UPGRADE = upgrade("pump_upgrade");
    public static final net.neoforged.neoforge.registries.DeferredItem<
            com.vallevan.colossalquarry.item.UpgradeItem> FILL_BACK_UPGRADE = upgrade("fill_back_upgrade");
    public static final net.neoforged.neoforge.registries.DeferredItem<
            com.vallevan.colossalquarry.item.UpgradeItem> XP_COLLECTOR_UPGRADE = upgrade("xp_collector_upgrade");
    public static final net.neoforged.neoforge.registries.DeferredItem<
            com.vallevan.colossalquarry.item.UpgradeItem> EXTRA_DRILLS_UPGRADE = upgrade("extra_drills_upgrade");

    /** Transitional items for Create's sequenced assembly. They appear in the tab only
     *  when the active recipe set uses Create. */
    public static final java.util.List<net.neoforged.neoforge.registries.DeferredItem<? extends
            net.minecraft.world.item.Item>> INCOMPLETE_ITEMS = new java.util.ArrayList<>();

    /**
     * Chooses the factory once, when the class initializes; the CreateCompat method reference is
     * only evaluated on the branch taken when Create is loaded, so that class is not touched
     * otherwise.
     */
    private static net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.Item> incomplete(
            String name) {
        // A plain item when Create is absent.
        java.util.function.Function<net.minecraft.world.item.Item.Properties,
                net.minecraft.world.item.Item> factory =
                net.neoforged.fml.ModList.get().isLoaded("create")
                        ? com.vallevan.colossalquarry.compat.create.CreateCompat::sequencedAssemblyItem
                        : net.minecraft.world.item.Item::new;
        // Each transitional item stacks to 1 whichever factory builds it.
        var entry = ITEMS.register(name, () -> factory.apply(new net.minecraft.world.item.Item.Properties().stacksTo(1)));
        // Goes into INCOMPLETE_ITEMS instead of TAB_ORDER, so the tab can show or hide these as a
        // group.
        INCOMPLETE_ITEMS.add(entry);
        return entry;
    }

    /**
     * Six transitional items, one for each assembled part; with Create absent they are ordinary
     * items that still exist in the registry.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.Item>
            INCOMPLETE_QUARRY_CASING = incomplete("incomplete_quarry_casing");
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.Item>
            INCOMPLETE_BLANK_MODULE = incomplete("incomplete_blank_module");
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.Item>
            INCOMPLETE_QUARRY_CONTROLLER = incomplete("incomplete_quarry_controller");
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.Item>
            INCOMPLETE_UPGRADE_MODULE = incomplete("incomplete_upgrade_module");
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.Item>
            INCOMPLETE_SILO_CASING = incomplete("incomplete_silo_casing");
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.Item>
            INCOMPLETE_QUARRY_CONVEYOR = incomplete("incomplete_quarry_conveyor");

    /**
     * The block entity type lists only the controller block as valid; build(null) passes no data
     * fixer type, and QUARRY_CONTROLLER.get() runs inside the supplier after blocks exist.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<BlockEntityType<?>, net.minecraft.world.level.block.entity
    .BlockEntityType<QuarryControllerBlockEntity>> CONTROLLER_BE =
            BLOCK_ENTITIES.register("quarry_controller",
                    () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder
                            .<QuarryControllerBlockEntity>of(
                                    QuarryControllerBlockEntity::new, QUARRY_CONTROLLER.get())
                            .build(null));

    /**
     * One type serves all four port blocks, so each of them creates a PortBlockEntity, and a new
     * port block must be added to this list to get one.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<BlockEntityType<?>, net.minecraft.world.level.block.entity
    .BlockEntityType<PortBlockEntity>> PORT_BE =
            BLOCK_ENTITIES.register("port",
                    () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder
                            .<PortBlockEntity>of(PortBlockEntity::new,
                                    ENERGY_PORT.get(), ITEM_PORT.get(),
                                    REDSTONE_PORT.get(), FLUID_PORT.get())
                            .build(null));

    /**
     * Each generator type is bound to its single block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CoalGeneratorBlockEntity>> COAL_GENERATOR_BE =
            BLOCK_ENTITIES.register("coal_generator",
                    () -> BlockEntityType.Builder
                            .of(CoalGeneratorBlockEntity::new, COAL_GENERATOR.get())
                            .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HeavyGeneratorBlockEntity>> HEAVY_GENERATOR_BE =
            BLOCK_ENTITIES.register("heavy_generator",
                    () -> BlockEntityType.Builder
                            .of(HeavyGeneratorBlockEntity::new, HEAVY_GENERATOR.get())
                            .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LavaGeneratorBlockEntity>> LAVA_GENERATOR_BE =
            BLOCK_ENTITIES.register("lava_generator",
                    () -> BlockEntityType.Builder
                            .of(LavaGeneratorBlockEntity::new, LAVA_GENERATOR.get())
                            .build(null));

    /**
     * The heavy lava generator reuses the LavaGeneratorBlockEntity class through its heavy
     * factory, unlike the heavy coal generator, which has its own entity class.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LavaGeneratorBlockEntity>> HEAVY_LAVA_GENERATOR_BE =
            BLOCK_ENTITIES.register("heavy_lava_generator",
                    () -> BlockEntityType.Builder
                            .of(LavaGeneratorBlockEntity::heavy, HEAVY_LAVA_GENERATOR.get())
                            .build(null));

    /**
     * The terminal's block entity type is bound to the terminal block only.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SiloTerminalBlockEntity>> SILO_TERMINAL_BE =
            BLOCK_ENTITIES.register("silo_terminal",
                    () -> BlockEntityType.Builder
                            .of(SiloTerminalBlockEntity::new, SILO_TERMINAL.get())
                            .build(null));

    /**
     * Both silo port blocks share this type, mirroring PORT_BE for the quarry ports.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SiloPortBlockEntity>> SILO_PORT_BE =
            BLOCK_ENTITIES.register("silo_port",
                    () -> BlockEntityType.Builder
                            .of(SiloPortBlockEntity::new, SILO_ITEM_PORT.get(), SILO_FLUID_PORT.get())
                            .build(null));

    /**
     * IMenuTypeExtension.create takes a factory that also receives the extra data buffer the
     * server writes when it opens the menu, so each menu's client-side constructor reads its setup
     * from that buffer.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<MenuType<?>,
            net.minecraft.world.inventory.MenuType<ControllerMenu>> CONTROLLER_MENU =
            MENUS.register("quarry_controller",
                    () -> net.neoforged.neoforge.common.extensions.IMenuTypeExtension.create(ControllerMenu::new));

    /**
     * Same pattern for the coal generator menu.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<MenuType<?>,
            net.minecraft.world.inventory.MenuType<CoalGeneratorMenu>> COAL_GENERATOR_MENU =
            MENUS.register("coal_generator",
                    () -> net.neoforged.neoforge.common.extensions.IMenuTypeExtension.create(CoalGeneratorMenu::new));

    /**
     * Same pattern for the void filter menu.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<MenuType<?>,
            net.minecraft.world.inventory.MenuType<VoidFilterMenu>> VOID_FILTER_MENU =
            MENUS.register("void_filter",
                    () -> net.neoforged.neoforge.common.extensions.IMenuTypeExtension.create(VoidFilterMenu::new));

    /**
     * Same pattern for the silo terminal menu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<SiloTerminalMenu>> SILO_TERMINAL_MENU =
            MENUS.register("silo_terminal",
                    () -> net.neoforged.neoforge.common.extensions.IMenuTypeExtension.create(SiloTerminalMenu::new));

    /**
     * Same pattern for the silo port menu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<SiloPortMenu>> SILO_PORT_MENU =
            MENUS.register("silo_port",
                    () -> net.neoforged.neoforge.common.extensions.IMenuTypeExtension.create(SiloPortMenu::new));

    /** The items a Void Upgrade has been told to delete. */
    public static final net.neoforged.neoforge.registries.DeferredHolder<DataComponentType<?>,
            DataComponentType<VoidFilter>> VOID_FILTER = DATA_COMPONENTS.register("void_filter",
            () -> DataComponentType.<VoidFilter>builder()
                    .persistent(VoidFilter.CODEC)
                    .networkSynchronized(VoidFilter.STREAM_CODEC)
                    .build());

    /** The filter settings of an Ore Sieve. */
    public static final net.neoforged.neoforge.registries.DeferredHolder<DataComponentType<?>,
            DataComponentType<SieveFilter>> ORE_SIEVE_FILTER = DATA_COMPONENTS.register("ore_sieve_filter",
            () -> DataComponentType.<SieveFilter>builder()
                    .persistent(SieveFilter.CODEC)
                    .networkSynchronized(SieveFilter.STREAM_CODEC)
                    .build());

    /** Lava held in a tank, kept on the item. */
    public static final net.neoforged.neoforge.registries.DeferredHolder<DataComponentType<?>,
            DataComponentType<net.neoforged.neoforge.fluids.SimpleFluidContent>> LAVA_TANK =
            DATA_COMPONENTS.register("lava_tank",
                    () -> DataComponentType.<net.neoforged.neoforge.fluids.SimpleFluidContent>builder()
                            .persistent(net.neoforged.neoforge.fluids.SimpleFluidContent.CODEC)
                            .networkSynchronized(net.neoforged.neoforge.fluids.SimpleFluidContent.STREAM_CODEC)
                            .build());

    /** What is stored in a silo. */
    public static final net.neoforged.neoforge.registries.DeferredHolder<DataComponentType<?>,
            DataComponentType<SiloContents>> SILO_CONTENTS =
            DATA_COMPONENTS.register("silo_contents",
                    () -> DataComponentType.<SiloContents>builder()
                            .persistent(SiloContents.CODEC)
                            .networkSynchronized(SiloContents.STREAM_CODEC)
                            .build());

    /** Recipe condition that checks the active recipe set. */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            MapCodec<? extends ICondition>, MapCodec<RecipeSetCondition>> RECIPE_SET_CONDITION =
            CONDITIONS.register("recipe_set", () -> RecipeSetCondition.CODEC);

    /**
     * The tab's icon is the controller item, and its contents are computed from the lists each
     * time the game builds the tab, not when this field is initialized.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            CreativeModeTab, CreativeModeTab> TAB = CREATIVE_TABS.register("main",
            () -> CreativeModeTab.builder()
                    .title(net.minecraft.network.chat.Component.translatable("itemGroup.colossalquarry"))
                    .icon(() -> new net.minecraft.world.item.ItemStack(QUARRY_CONTROLLER_ITEM.get()))
                    .displayItems((params, output) -> {
                        // Adds the items in TAB_ORDER order, which is the order their fields are
                        // declared in.
                        for (var item : TAB_ORDER) {
                            output.accept(item.get());
                        }
                        // Transitional items only when the active recipe set uses Create.
                        if (com.vallevan.colossalquarry.recipe.RecipeSet.active().usesCreate()) {
                            // Added after the regular items, so the transitional items always come
                            // last in the tab.
                            for (var item : INCOMPLETE_ITEMS) {
                                output.accept(item.get());
                            }
                        }
                    })
                    .build());

    /**
     * Call once with the mod event bus while the mod is being constructed; touching this class
     * first runs every static initializer, so all seven registers are full before any of them is
     * attached here.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        MENUS.register(modBus);
        CREATIVE_TABS.register(modBus);
        CONDITIONS.register(modBus);
        DATA_COMPONENTS.register(modBus);
    }
}
