// Stand-in for Minecraft 1.21.1's FormattedText: text that can be walked piece by piece (plain strings
// only; styled visiting is left out).
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    FormattedText EMPTY = new FormattedText() {
        @Override
        public <T> Optional<T> visit(ContentConsumer<T> acceptor) {
            return Optional.empty();
        }
    };

    <T> Optional<T> visit(ContentConsumer<T> acceptor);

    default String getString() {
        StringBuilder b = new StringBuilder();
        visit(s -> {
            b.append(s);
            return Optional.empty();
        });
        return b.toString();
    }

    static FormattedText of(String text) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> visit(ContentConsumer<T> acceptor) {
                return acceptor.accept(text);
            }
        };
    }

    interface ContentConsumer<T> {
        Optional<T> accept(String content);
    }
}
