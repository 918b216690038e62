// Stand-in for the decayguides guidebook mod's GuidebookValidator, written from its callers alone: checks a
// namespace's loaded books and throws IllegalStateException listing every problem — no book; a page item
// that isn't registered; an item attribute of a known tag naming no item; a "max" that isn't a positive
// number; an "id" attribute of a recipe tag naming no loaded recipe.
package com.vallevan.decayguides.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.vallevan.decayguides.api.GuidebookApi;
import com.vallevan.decayguides.book.Book;
import com.vallevan.decayguides.book.Books;
import com.vallevan.decayguides.book.Page;
import com.vallevan.decayguides.book.markdown.Node;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeManager;

public final class GuidebookValidator {
    private GuidebookValidator() {
    }

    public static void validate(String namespace, RecipeManager recipes) {
        List<String> problems = new ArrayList<>();
        Map<String, List<String>> tags = GuidebookApi.tags();
        boolean any = false;
        for (Book book : Books.all()) {
            if (!book.id().getNamespace().equals(namespace)) continue;
            any = true;
            for (Page page : book.pages()) {
                for (ResourceLocation item : page.items()) {
                    if (!BuiltInRegistries.ITEM.containsKey(item)) problems.add(page.id() + ": no item " + item);
                }
                check(page, page.content(), tags, recipes, problems);
            }
        }
        if (!any) problems.add("no book loaded in namespace " + namespace);
        if (!problems.isEmpty()) {
            throw new IllegalStateException("guidebook " + namespace + ": " + String.join("; ", problems));
        }
    }

    private static void check(Page page, List<Node> nodes, Map<String, List<String>> tags, RecipeManager recipes,
            List<String> problems) {
        for (Node node : nodes) {
            if (!(node instanceof Node.Tag tag)) continue;
            String at = page.id() + ":" + tag.line() + " <" + tag.name() + ">";
            for (String attr : tags.getOrDefault(tag.name(), List.of())) {
                String value = tag.attrs().get(attr);
                ResourceLocation item = value == null ? null : ResourceLocation.tryParse(value);
                if (value != null && (item == null || !BuiltInRegistries.ITEM.containsKey(item))) {
                    problems.add(at + ": no item " + value);
                }
            }
            String max = tag.attrs().get("max");
            if (max != null && !max.matches("[1-9][0-9]{0,8}")) problems.add(at + ": max " + max);
            String id = tag.attrs().get("id");
            if (id != null && tag.name().equals("recipe")) {
                ResourceLocation rl = ResourceLocation.tryParse(id);
                if (rl == null || recipes.byKey(rl).isEmpty()) problems.add(at + ": no recipe " + id);
            }
            check(page, tag.children(), tags, recipes, problems);
        }
    }
}
