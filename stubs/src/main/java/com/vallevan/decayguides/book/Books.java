// Stand-in for the decayguides guidebook mod's Books, written from its callers alone: the loaded books by id,
// on either side. Loading books from resources is left out; a loader puts them here.
package com.vallevan.decayguides.book;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import net.minecraft.resources.ResourceLocation;

public final class Books {
    private static final Map<ResourceLocation, Book> BOOKS = new LinkedHashMap<>();

    private Books() {
    }

    public static synchronized @Nullable Book get(ResourceLocation id) {
        return BOOKS.get(id);
    }

    public static synchronized void put(Book book) {
        BOOKS.put(book.id(), book);
    }

    public static synchronized List<Book> all() {
        return new ArrayList<>(BOOKS.values());
    }
}
