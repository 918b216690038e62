// Stand-in for Minecraft 1.21.1's Items: only the vanilla items the mod and its GameTests name, plus the items of
// the vanilla blocks they name (so those blocks drop and pick up as items). TORCH and COAL_BLOCK are plain items
// because the stand-in has no torch or coal block. Registered in BuiltInRegistries.ITEM under minecraft: ids, with
// the plain items listed in standin/vanilla_items.txt, so the registry holds more than 128 kinds as a test needs.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

/**
 * Creates and registers each item once when the class loads, then fills the block-to-item and fuel
 * tables. It then registers one plain item per line of the list file, and class loading fails if
 * that file is missing or unreadable.
 */
public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item STONE = block(Blocks.STONE, "stone");
    public static final Item GRASS_BLOCK = block(Blocks.GRASS_BLOCK, "grass_block");
    public static final Item DIRT = block(Blocks.DIRT, "dirt");
    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE, "cobblestone");
    public static final Item BEDROCK = block(Blocks.BEDROCK, "bedrock");
    public static final Item DEEPSLATE = block(Blocks.DEEPSLATE, "deepslate");
    public static final Item COBBLED_DEEPSLATE = block(Blocks.COBBLED_DEEPSLATE, "cobbled_deepslate");
    public static final Item COAL_ORE = block(Blocks.COAL_ORE, "coal_ore");
    public static final Item IRON_ORE = block(Blocks.IRON_ORE, "iron_ore");
    public static final Item DEEPSLATE_IRON_ORE = block(Blocks.DEEPSLATE_IRON_ORE, "deepslate_iron_ore");
    public static final Item DIAMOND_ORE = block(Blocks.DIAMOND_ORE, "diamond_ore");
    public static final Item DEEPSLATE_DIAMOND_ORE = block(Blocks.DEEPSLATE_DIAMOND_ORE, "deepslate_diamond_ore");
    public static final Item RAW_COPPER_BLOCK = block(Blocks.RAW_COPPER_BLOCK, "raw_copper_block");
    public static final Item DIAMOND_BLOCK = block(Blocks.DIAMOND_BLOCK, "diamond_block");
    public static final Item REDSTONE_BLOCK = block(Blocks.REDSTONE_BLOCK, "redstone_block");
    public static final Item BUDDING_AMETHYST = block(Blocks.BUDDING_AMETHYST, "budding_amethyst");
    public static final Item OAK_LEAVES = block(Blocks.OAK_LEAVES, "oak_leaves");
    public static final Item OBSIDIAN = block(Blocks.OBSIDIAN, "obsidian");
    public static final Item NETHERRACK = block(Blocks.NETHERRACK, "netherrack");
    public static final Item END_STONE = block(Blocks.END_STONE, "end_stone");
    public static final Item CLAY = block(Blocks.CLAY, "clay");
    public static final Item CHEST = block(Blocks.CHEST, "chest");
    public static final Item BARREL = block(Blocks.BARREL, "barrel");
    public static final Item LODESTONE = block(Blocks.LODESTONE, "lodestone");
    public static final Item SPAWNER = block(Blocks.SPAWNER, "spawner");
    public static final Item LIGHT = register("light", new BlockItem(Blocks.LIGHT, new Item.Properties()));
    public static final Item SHULKER_BOX = register("shulker_box", new BlockItem(Blocks.SHULKER_BOX, new Item.Properties().stacksTo(1)));
    public static final Item COAL_BLOCK = register("coal_block", new Item(new Item.Properties()));
    public static final Item TORCH = register("torch", new Item(new Item.Properties()));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item RAW_IRON = register("raw_iron", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item CLAY_BALL = register("clay_ball", new Item(new Item.Properties()));
    public static final Item FLINT = register("flint", new Item(new Item.Properties()));
    /**
     * A plain Item with durability rather than Minecraft's SwordItem, so it has no attack
     * modifiers and no sword Tool component.
     */
    public static final Item IRON_SWORD = register("iron_sword", new Item(new Item.Properties().durability(250)));
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe",
            new PickaxeItem(new Item.Properties().durability(2031).fireResistant()));
    public static final Item BUCKET = register("bucket", new BucketItem(Fluids.EMPTY, new Item.Properties().stacksTo(16)));
    public static final Item WATER_BUCKET = register("water_bucket",
            new BucketItem(Fluids.WATER, new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    public static final Item LAVA_BUCKET = register("lava_bucket",
            new BucketItem(Fluids.LAVA, new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));

    static {
        Item.BY_BLOCK.put(Blocks.AIR, AIR);
        Item.FUELS.put(COAL, 1600);
        Item.FUELS.put(COAL_BLOCK, 16000);
        Item.FUELS.put(LAVA_BUCKET, 20000);
        Item.FUELS.put(STICK, 100);
        Item.FUELS.put(CHEST, 300);
        Item.FUELS.put(BARREL, 300);
        try (var in = Items.class.getResourceAsStream("/standin/vanilla_items.txt")) {
            for (String line : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).split("\n")) {
                if (!line.isBlank() && !line.startsWith("#")) register(line.trim(), new Item(new Item.Properties()));
            }
        } catch (java.io.IOException | NullPointerException e) {
            throw new IllegalStateException("standin/vanilla_items.txt", e);
        }
    }

    private Items() {
    }

    private static Item block(Block block, String name) {
        return register(name, new BlockItem(block, new Item.Properties()));
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }
}
