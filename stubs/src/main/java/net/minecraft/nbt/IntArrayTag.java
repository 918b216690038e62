// Stand-in for Minecraft 1.21.1's IntArrayTag: a int array tag.
package net.minecraft.nbt;

import java.util.Arrays;

public class IntArrayTag extends CollectionTag<IntTag> {
    private int[] data;

    public IntArrayTag(int[] data) { this.data = data; }
    public IntArrayTag(java.util.List<Integer> list) {
        data = new int[list.size()];
        for (int i = 0; i < data.length; i++) data[i] = list.get(i);
    }
    public int[] getAsIntArray() { return data; }
    @Override public byte getId() { return TAG_INT_ARRAY; }
    @Override public byte getElementType() { return TAG_INT; }
    @Override public IntArrayTag copy() { return new IntArrayTag(data.clone()); }
    @Override public int size() { return data.length; }
    @Override public IntTag get(int i) { return IntTag.valueOf(data[i]); }
    @Override public IntTag set(int i, IntTag t) { IntTag old = get(i); data[i] = t.getAsInt(); return old; }
    @Override public void add(int i, IntTag t) {
        int[] n = Arrays.copyOf(data, data.length + 1);
        System.arraycopy(data, i, n, i + 1, data.length - i);
        n[i] = t.getAsInt();
        data = n;
    }
    @Override public IntTag remove(int i) {
        IntTag old = get(i);
        int[] n = new int[data.length - 1];
        System.arraycopy(data, 0, n, 0, i);
        System.arraycopy(data, i + 1, n, i, data.length - i - 1);
        data = n;
        return old;
    }
    @Override public boolean setTag(int i, Tag t) {
        if (!(t instanceof NumericTag n)) return false;
        data[i] = n.getAsInt();
        return true;
    }
    @Override public boolean addTag(int i, Tag t) {
        if (!(t instanceof NumericTag n)) return false;
        add(i, IntTag.valueOf(n.getAsInt()));
        return true;
    }
    @Override public void clear() { data = new int[0]; }
    @Override public boolean equals(Object o) { return this == o || o instanceof IntArrayTag t && Arrays.equals(data, t.data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]).append("");
        return b.append(']').toString();
    }
}
