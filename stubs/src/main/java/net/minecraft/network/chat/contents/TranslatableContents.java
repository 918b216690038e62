// Stand-in for Minecraft 1.21.1's TranslatableContents: a translation key with its arguments. The text is
// looked up in Language when visited; "%s", "%n$s" (and "%d") take arguments, "%%" is a percent sign.
// A text whose placeholders don't fit its arguments shows as it is.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import org.jetbrains.annotations.Nullable;

public class TranslatableContents implements ComponentContents {
    private static final Object[] NO_ARGS = new Object[0];
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String key;
    @Nullable
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? NO_ARGS : args;
    }

    public String getKey() {
        return key;
    }

    @Nullable
    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> acceptor) {
        String text = fallback != null ? Language.getInstance().getOrDefault(key, fallback) : Language.getInstance().getOrDefault(key);
        for (String part : decompose(text)) {
            Optional<T> r = acceptor.accept(part);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    private List<String> decompose(String text) {
        List<String> parts = new ArrayList<>();
        Matcher m = FORMAT.matcher(text);
        int pos = 0;
        int next = 0;
        while (m.find()) {
            if (m.start() > pos) parts.add(text.substring(pos, m.start()));
            String conversion = m.group(2);
            if (conversion.equals("%") && m.group(1) == null) {
                parts.add("%");
            } else if (conversion.equals("s") || conversion.equals("d")) {
                // Minecraft accepts only "s" at this point and shows the whole text as it is for
                // "d". A "%d" placeholder is filled here but not there.
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                if (index < 0 || index >= args.length) return List.of(text);
                Object arg = args[index];
                // A Component argument is flattened to its plain string here, so its style is lost
                // and it reaches the consumer as one part. Minecraft keeps the argument as its own
                // component.
                parts.add(arg instanceof Component c ? c.getString() : String.valueOf(arg));
            } else {
                return List.of(text);
            }
            pos = m.end();
        }
        if (pos < text.length()) parts.add(text.substring(pos));
        return parts;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof TranslatableContents t && key.equals(t.key) && Objects.equals(fallback, t.fallback)
                && Arrays.equals(args, t.args);
    }

    @Override
    public int hashCode() {
        return (key.hashCode() * 31 + Objects.hashCode(fallback)) * 31 + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "'" + (fallback != null ? ", fallback='" + fallback + "'" : "")
                + ", args=" + Arrays.toString(args) + "}";
    }
}
