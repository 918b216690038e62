// Stand-in for Minecraft 1.21.1's ByteArrayTag: a byte array tag.
package net.minecraft.nbt;

import java.util.Arrays;

public class ByteArrayTag extends CollectionTag<ByteTag> {
    private byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }
    public ByteArrayTag(java.util.List<Byte> list) {
        data = new byte[list.size()];
        for (int i = 0; i < data.length; i++) data[i] = list.get(i);
    }
    public byte[] getAsByteArray() { return data; }
    @Override public byte getId() { return TAG_BYTE_ARRAY; }
    @Override public byte getElementType() { return TAG_BYTE; }
    @Override public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }
    @Override public int size() { return data.length; }
    @Override public ByteTag get(int i) { return ByteTag.valueOf(data[i]); }
    @Override public ByteTag set(int i, ByteTag t) { ByteTag old = get(i); data[i] = t.getAsByte(); return old; }
    @Override public void add(int i, ByteTag t) {
        byte[] n = Arrays.copyOf(data, data.length + 1);
        System.arraycopy(data, i, n, i + 1, data.length - i);
        n[i] = t.getAsByte();
        data = n;
    }
    @Override public ByteTag remove(int i) {
        ByteTag old = get(i);
        byte[] n = new byte[data.length - 1];
        System.arraycopy(data, 0, n, 0, i);
        System.arraycopy(data, i + 1, n, i, data.length - i - 1);
        data = n;
        return old;
    }
    @Override public boolean setTag(int i, Tag t) {
        if (!(t instanceof NumericTag n)) return false;
        data[i] = n.getAsByte();
        return true;
    }
    @Override public boolean addTag(int i, Tag t) {
        if (!(t instanceof NumericTag n)) return false;
        add(i, ByteTag.valueOf(n.getAsByte()));
        return true;
    }
    @Override public void clear() { data = new byte[0]; }
    @Override public boolean equals(Object o) { return this == o || o instanceof ByteArrayTag t && Arrays.equals(data, t.data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    /**
     * A lower-case b follows each byte here, as in [B;1b,2b], while the real ByteArrayTag prints
     * an upper-case B, as in [B;1B,2B].
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]).append("b");
        return b.append(']').toString();
    }
}
