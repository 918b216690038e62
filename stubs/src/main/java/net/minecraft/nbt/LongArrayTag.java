// Stand-in for Minecraft 1.21.1's LongArrayTag: a long array tag.
package net.minecraft.nbt;

import java.util.Arrays;

public class LongArrayTag extends CollectionTag<LongTag> {
    private long[] data;

    public LongArrayTag(long[] data) { this.data = data; }
    public LongArrayTag(java.util.List<Long> list) {
        data = new long[list.size()];
        for (int i = 0; i < data.length; i++) data[i] = list.get(i);
    }
    public long[] getAsLongArray() { return data; }
    @Override public byte getId() { return TAG_LONG_ARRAY; }
    @Override public byte getElementType() { return TAG_LONG; }
    @Override public LongArrayTag copy() { return new LongArrayTag(data.clone()); }
    @Override public int size() { return data.length; }
    @Override public LongTag get(int i) { return LongTag.valueOf(data[i]); }
    @Override public LongTag set(int i, LongTag t) { LongTag old = get(i); data[i] = t.getAsLong(); return old; }
    @Override public void add(int i, LongTag t) {
        long[] n = Arrays.copyOf(data, data.length + 1);
        System.arraycopy(data, i, n, i + 1, data.length - i);
        n[i] = t.getAsLong();
        data = n;
    }
    @Override public LongTag remove(int i) {
        LongTag old = get(i);
        long[] n = new long[data.length - 1];
        System.arraycopy(data, 0, n, 0, i);
        System.arraycopy(data, i + 1, n, i, data.length - i - 1);
        data = n;
        return old;
    }
    @Override public boolean setTag(int i, Tag t) {
        if (!(t instanceof NumericTag n)) return false;
        data[i] = n.getAsLong();
        return true;
    }
    @Override public boolean addTag(int i, Tag t) {
        if (!(t instanceof NumericTag n)) return false;
        add(i, LongTag.valueOf(n.getAsLong()));
        return true;
    }
    @Override public void clear() { data = new long[0]; }
    @Override public boolean equals(Object o) { return this == o || o instanceof LongArrayTag t && Arrays.equals(data, t.data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("[L;");
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]).append("L");
        return b.append(']').toString();
    }
}
