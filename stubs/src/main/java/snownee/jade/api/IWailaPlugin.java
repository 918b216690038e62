// Stand-in for Jade's IWailaPlugin: a plug-in Jade finds by @WailaPlugin; register runs on both sides,
// registerClient on the client.
package snownee.jade.api;

public interface IWailaPlugin {
    default void register(IWailaCommonRegistration registration) {
    }

    default void registerClient(IWailaClientRegistration registration) {
    }
}
