// Stand-in for the decayguides guidebook mod's PageElement, written from its callers alone: one laid-out
// piece of a book page (drawing is left out).
package com.vallevan.decayguides.api.client;

public interface PageElement {
}
