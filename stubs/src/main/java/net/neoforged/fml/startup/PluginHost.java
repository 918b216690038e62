// Stand-in only (no NeoForge counterpart): where the singleplayer start has the client up, the stand-ins of the
// plug-in mods (JEI, EMI, Jade) do their mod's part, once per JVM. Each finds its plug-ins among the mods'
// classes by annotation, as those mods do through NeoForge's scan data, and builds them with their no-arg
// constructor. The guidebook mod needs no start: the mod fills its registries itself.
package net.neoforged.fml.startup;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import dev.emi.emi.runtime.EmiHost;
import mezz.jei.library.JeiHost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import snownee.jade.impl.JadeHost;

public final class PluginHost {
    private static final Logger LOGGER = LoggerFactory.getLogger("PluginHost");
    private static boolean started;

    private PluginHost() {}

    /** JEI's load and runtime, EMI's reload, Jade's registration on both sides; later calls do nothing. */
    public static synchronized void start() {
        if (started) return;
        started = true;
        JeiHost.start();
        EmiHost.start();
        JadeHost.start();
    }

    /** A new instance of each class of the loaded mods annotated with the annotation, as the given type. */
    public static <T> List<T> plugins(Class<? extends Annotation> annotation, Class<T> type) {
        List<T> out = new ArrayList<>();
        try {
            for (Class<?> c : Launcher.modClassesAnnotated(annotation)) {
                out.add(type.cast(c.getDeclaredConstructor().newInstance()));
                LOGGER.info("@{} plug-in {}", annotation.getSimpleName(), c.getName());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Couldn't build a @" + annotation.getSimpleName() + " plug-in", e);
        }
        return out;
    }
}
