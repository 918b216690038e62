// Stand-in for Minecraft 1.21.1's TagParser: reads SNBT text (compounds, lists, typed arrays, quoted or bare
// strings, numbers with their b/s/l/f/d suffixes, true/false) into tags. Error positions in messages are plain.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class TagParser {
    private final String s;
    private int i;

    private TagParser(String s) {
        this.s = s;
    }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        CompoundTag tag = p.compound();
        p.skip();
        if (p.i < p.s.length()) throw p.error("trailing data");
        return tag;
    }

    private CommandSyntaxException error(String what) {
        return CommandSyntaxException.simple("SNBT: " + what + " at " + i);
    }

    private void skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private boolean eat(char c) {
        skip();
        if (i < s.length() && s.charAt(i) == c) {
            i++;
            return true;
        }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!eat(c)) throw error("expected '" + c + "'");
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (eat('}')) return tag;
        do {
            String key = string();
            expect(':');
            tag.put(key, value());
        } while (eat(','));
        expect('}');
        return tag;
    }

    private Tag value() throws CommandSyntaxException {
        skip();
        if (i >= s.length()) throw error("expected a value");
        char c = s.charAt(i);
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"' || c == '\'') return StringTag.valueOf(string());
        return scalar(string());
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        skip();
        if (i + 1 < s.length() && s.charAt(i + 1) == ';' && "BIL".indexOf(s.charAt(i)) >= 0) {
            char kind = s.charAt(i);
            i += 2;
            List<Long> values = new ArrayList<>();
            if (!eat(']')) {
                do {
                    // Any number goes in and is narrowed to the array's type, as 300 into a byte.
                    // Minecraft requires each element to have the array's own type, as 1b inside
                    // [B;...].
                    if (!(scalar(string()) instanceof NumericTag n)) throw error("expected a number");
                    values.add(n.getAsLong());
                } while (eat(','));
                expect(']');
            }
            return switch (kind) {
                case 'B' -> new ByteArrayTag(values.stream().map(Long::byteValue).toList());
                case 'I' -> new IntArrayTag(values.stream().map(Long::intValue).toList());
                default -> new LongArrayTag(values);
            };
        }
        ListTag list = new ListTag();
        if (eat(']')) return list;
        do {
            list.add(value());
        } while (eat(','));
        expect(']');
        return list;
    }

    private String string() throws CommandSyntaxException {
        skip();
        if (i >= s.length()) throw error("expected a string");
        char q = s.charAt(i);
        StringBuilder b = new StringBuilder();
        if (q == '"' || q == '\'') {
            i++;
            while (i < s.length() && s.charAt(i) != q) {
                char c = s.charAt(i++);
                // Any escaped character is kept as it is, so \n gives n. Minecraft, through
                // Brigadier, rejects every escape except the backslash and the quote.
                if (c == '\\' && i < s.length()) c = s.charAt(i++);
                b.append(c);
            }
            if (i >= s.length()) throw error("unclosed string");
            i++;
            return b.toString();
        }
        // Any Unicode letter or digit counts here; Minecraft allows only ASCII letters and digits
        // plus _-.+ in bare strings.
        while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_-.+".indexOf(s.charAt(i)) >= 0)) {
            b.append(s.charAt(i++));
        }
        if (b.isEmpty()) throw error("expected a string");
        return b.toString();
    }

    private static Tag scalar(String t) {
        if (t.equalsIgnoreCase("true")) return ByteTag.ONE;
        if (t.equalsIgnoreCase("false")) return ByteTag.ZERO;
        try {
            char last = Character.toLowerCase(t.charAt(t.length() - 1));
            String body = t.substring(0, t.length() - 1);
            switch (last) {
                case 'b': return ByteTag.valueOf(Byte.parseByte(body));
                case 's': return ShortTag.valueOf(Short.parseShort(body));
                case 'l': return LongTag.valueOf(Long.parseLong(body));
                case 'f': return FloatTag.valueOf(Float.parseFloat(body));
                case 'd': return DoubleTag.valueOf(Double.parseDouble(body));
                default:
            }
            // Unlike Minecraft, 007 and 12e3 become numbers here, not strings.
            if (t.matches("[-+]?\\d+")) return IntTag.valueOf(Integer.parseInt(t));
            if (t.matches("[-+]?(\\d+\\.\\d*|\\.\\d+|\\d+)([eE][-+]?\\d+)?")) return DoubleTag.valueOf(Double.parseDouble(t));
        } catch (NumberFormatException e) {
            // not a number: a bare string
        }
        return StringTag.valueOf(t);
    }
}
