// Stand-in for the decayguides guidebook mod's StructureProvider, written from its callers alone: builds a
// structure the book draws, at one of its sizes (or 0 when it offers none).
package com.vallevan.decayguides.api;

import java.util.List;

import com.vallevan.decayguides.structure.Structure;

@FunctionalInterface
public interface StructureProvider {
    Structure build(int size);

    /** The sizes the book offers; empty for a build of one fixed size. */
    default List<Integer> sizes() {
        return List.of();
    }
}
