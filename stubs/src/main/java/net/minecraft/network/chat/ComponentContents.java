// Stand-in for Minecraft 1.21.1's ComponentContents: what a component says before its siblings (plain text
// or a translation).
package net.minecraft.network.chat;

import java.util.Optional;

public interface ComponentContents {
    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> acceptor) {
        return Optional.empty();
    }
}
