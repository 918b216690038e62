package com.vallevan.colossalquarry.compat;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.ModInfo;
import com.vallevan.colossalquarry.StartTest;

import java.io.IOException;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.fml.startup.Singleplayer;

/** The JVM's singleplayer session, whose start also starts the plug-in mods' stand-ins (JEI, EMI, Jade). */
final class PluginTestKit {
    private PluginTestKit() {}

    static Singleplayer start() throws IOException {
        StartTest.boot();
        return Launcher.singleplayer();
    }

    static ResourceLocation id(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    /** The items the info pages cover: every item of the mod but the gantry frame and the incomplete items. */
    static Set<ResourceLocation> infoItems() {
        Set<ResourceLocation> incomplete = incompleteItems();
        return BuiltInRegistries.ITEM.keySet().stream()
                .filter(id -> id.getNamespace().equals(ModInfo.MODID) && !incomplete.contains(id)
                        && !id.equals(ModContent.id("gantry_frame")))
                .collect(Collectors.toSet());
    }

    static Set<ResourceLocation> incompleteItems() {
        return ModContent.INCOMPLETE_ITEMS.stream().map(h -> h.getId()).collect(Collectors.toSet());
    }
}
