// Stand-in for Minecraft 1.21.1's Resource: one file of a resource or data pack, opened on demand. The pack it
// came from and its metadata are left out.
//
// Constructor: public Resource(IoSupplier<InputStream> streamSupplier).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public class Resource {
    private final IoSupplier<InputStream> streamSupplier;

    public Resource(IoSupplier<InputStream> streamSupplier) {
        this.streamSupplier = streamSupplier;
    }

    public InputStream open() throws IOException {
        return streamSupplier.get();
    }
}
