// Stand-in for EMI's EmiPlugin: a plug-in EMI finds by its @EmiEntrypoint annotation and calls on each reload.
package dev.emi.emi.api;

public interface EmiPlugin {
    void register(EmiRegistry registry);
}
