/*
 * Two singletons, BE and LE, differ only in index, which maps the i-th most significant byte of a
 * value to a buffer position. The shared get and put loops walk bytes from most to least
 * significant through index, so every multi-byte accessor serves both orders. Single-byte and
 * array access ignore order.
 */
package com.telvevel.moble;

/**
 * Big-endian (BE) and little-endian (LE) buffer access.
 */
abstract class EndiannessWrapperImpl implements EndiannessWrapper {
    static final EndiannessWrapper BE = new EndiannessWrapperImpl() {
        @Override
        int index(int offset, int i, int size) {
            // Big-endian: the most significant byte comes first, so byte i is at offset + i.
            return offset + i;
        }
    };

    static final EndiannessWrapper LE = new EndiannessWrapperImpl() {
        @Override
        int index(int offset, int i, int size) {
            // Mirrored: for a 2-byte value at offset 10, i = 0 (most significant) lands at 11 and
            // i = 1 at 10.
            return offset + size - 1 - i;
        }
    };

    /** Buffer position of the i-th most significant byte of a size-byte value at offset. */
    abstract int index(int offset, int i, int size);

    private long get(byte[] buffer, int offset, int size) {
        long value = 0;
        // Shifts in one byte at a time from the most significant; & 0xFF stops sign extension, so
        // BE bytes 0x12, 0x34 give 0x1234.
        for (int i = 0; i < size; i++) value = (value << 8) | (buffer[index(offset, i, size)] & 0xFF);
        return value;
    }

    private void put(byte[] buffer, int offset, int size, long value) {
        // Fills from the least significant byte, taking value's low byte and shifting right; bits
        // above size bytes are dropped.
        for (int i = size - 1; i >= 0; i--, value >>= 8) buffer[index(offset, i, size)] = (byte) value;
    }

    @Override
    public byte getByte(byte[] buffer, int offset) {
        return buffer[offset];
    }

    @Override
    public void putByte(byte[] buffer, int offset, byte value) {
        buffer[offset] = value;
    }

    @Override
    public short getShort(byte[] buffer, int offset) {
        // The cast keeps the low 16 bits, so bytes 0xFF, 0xFE in BE read as -2.
        return (short) get(buffer, offset, 2);
    }

    @Override
    public void putShort(byte[] buffer, int offset, int value) {
        put(buffer, offset, 2, value);
    }

    @Override
    public int getInt(byte[] buffer, int offset) {
        return (int) get(buffer, offset, 4);
    }

    @Override
    public void putInt(byte[] buffer, int offset, int value) {
        put(buffer, offset, 4, value);
    }

    @Override
    public void putArray(byte[] buffer, int offset, byte[] value) {
        System.arraycopy(value, 0, buffer, offset, value.length);
    }

    @Override
    public byte[] getBigInt32(byte[] buffer, int offset) {
        byte[] value = new byte[32];
        // In LE the 32 bytes come out reversed, so the result is big-endian in both orders.
        for (int i = 0; i < 32; i++) value[i] = buffer[index(offset, i, 32)];
        return value;
    }

    @Override
    public void putBigInt32(byte[] buffer, int offset, byte[] value) {
        for (int i = 0; i < 32; i++) buffer[index(offset, i, 32)] = value[i];
    }
}
