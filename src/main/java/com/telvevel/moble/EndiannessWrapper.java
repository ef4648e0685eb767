package com.telvevel.moble;

/**
 * Reads and writes multi-byte values in a buffer in one byte order.
 */
interface EndiannessWrapper {
    byte getByte(byte[] buffer, int offset);

    void putByte(byte[] buffer, int offset, byte value);

    short getShort(byte[] buffer, int offset);

    void putShort(byte[] buffer, int offset, int value);

    int getInt(byte[] buffer, int offset);

    void putInt(byte[] buffer, int offset, int value);

    void putArray(byte[] buffer, int offset, byte[] value);

    /** A 32-byte big integer (an EC coordinate) at offset, returned big-endian. */
    byte[] getBigInt32(byte[] buffer, int offset);

    /** Writes a big-endian 32-byte big integer at offset in this byte order. */
    void putBigInt32(byte[] buffer, int offset, byte[] value);
}
