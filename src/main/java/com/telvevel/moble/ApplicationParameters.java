package com.telvevel.moble;

import java.util.Arrays;

/**
 * Message parameters. An instance packs bit fields into size bytes: each append shifts what is
 * there up by the field's width and puts the field in the low bits, so the field appended last
 * ends at bit 0. The nested types are the parameter values the model clients take and report;
 * multi-byte values go little-endian on air (Mesh Profile 3.7.3).
 */
public class ApplicationParameters {
    private final int mSize;
    private long mBits;

    public ApplicationParameters(int size) {
        mSize = size;
    }

    public void append(BitField field) {
        append(field, field.mWidth);
    }

    public void append(BitField field, int width) {
        mBits = (mBits << width) | (field.mValue & ((1L << width) - 1));
    }

    public byte[] toArray() {
        byte[] out = new byte[mSize];
        for (int i = 0; i < mSize; i++) out[i] = (byte) (mBits >> (8 * i));
        return out;
    }

    /** A value sent in size bytes, little-endian. */
    static class Value {
        final int mValue;
        private final int mSize;

        Value(int value, int size) {
            mValue = value;
            mSize = size;
        }

        byte[] toArray() {
            byte[] out = new byte[mSize];
            for (int i = 0; i < mSize; i++) out[i] = (byte) (mValue >> (8 * i));
            return out;
        }

        @Override
        public String toString() {
            return String.format("%0" + (2 * mSize) + "X", mValue);
        }
    }

    /** A field of width bits inside a byte. */
    public static class BitField {
        final int mValue;
        final int mWidth;

        BitField(int value, int width) {
            mValue = value;
            mWidth = width;
        }

        static int load(byte[] data, int bitOffset, int width) {
            return ((data[bitOffset / 8] & 0xFF) >> (bitOffset % 8)) & ((1 << width) - 1);
        }
    }

    public static class Address extends Value {
        public Address(int address) {
            super(address & 0xFFFF, 2);
        }
    }

    public static class KeyIndex extends Value {
        public KeyIndex(int index) {
            super(index & 0xFFF, 2);
        }
    }

    /** A NetKey index and an AppKey index, packed in 3 bytes (Mesh Profile 4.3.1.1). */
    public static class KeyPair extends Value {
        public KeyPair(int netKeyIndex, int appKeyIndex) {
            super((netKeyIndex & 0xFFF) | ((appKeyIndex & 0xFFF) << 12), 3);
        }
    }

    public static class Key {
        final byte[] mKey;

        public Key(byte[] key) {
            mKey = key.clone();
        }
    }

    public static class TTL extends Value {
        public TTL(int ttl) {
            super(ttl, 1);
        }
    }

    /** A publish period byte: steps in the low 6 bits, resolution in the top 2. */
    public static class Time extends Value {
        public Time(int period) {
            super(period, 1);
        }
    }

    public static class Features extends Value {
        public Features(int features) {
            super(features, 2);
        }
    }

    public static class PublishRetransmitCount extends BitField {
        public PublishRetransmitCount(int count) {
            super(count, 3);
        }

        static PublishRetransmitCount load(byte[] data, int bitOffset) {
            return data == null || data.length == 0 ? null : new PublishRetransmitCount(load(data, bitOffset, 3));
        }
    }

    public static class PublishRetransmitIntervalSteps extends BitField {
        public PublishRetransmitIntervalSteps(int steps) {
            super(steps, 5);
        }

        static PublishRetransmitIntervalSteps load(byte[] data, int bitOffset) {
            return data == null || data.length == 0 ? null : new PublishRetransmitIntervalSteps(load(data, bitOffset, 5));
        }
    }

    /** Composition data page number. */
    public enum Page {
        PAGE0
    }

    /** Configuration status codes (Mesh Profile 4.3.5); codes not named here read as UNSPECIFIED_ERROR. */
    public enum Status {
        SUCCESS(0x00), INVALID_APP_KEY_INDEX(0x03), INSUFFICIENT_RESOURCES(0x05),
        KEY_INDEX_ALREADY_STORED(0x06), CANNOT_BIND(0x0D), UNSPECIFIED_ERROR(0x10);

        private final int mCode;

        Status(int code) {
            mCode = code;
        }

        static Status fromByte(byte code) {
            for (Status s : values()) {
                if (s.mCode == (code & 0xFF)) return s;
            }
            return UNSPECIFIED_ERROR;
        }
    }

    /** A model identifier: 2 bytes for a SIG model, 4 (company, model) for a vendor model. */
    public abstract static class GenericModelID {
        final String mName;

        GenericModelID(String name) {
            mName = name;
        }

        abstract byte[] toArray();

        static GenericModelID load(byte[] data, int offset) {
            int id = EndiannessWrapperImpl.LE.getShort(data, data.length - 2) & 0xFFFF;
            if (data.length - offset == 2) return new ModelID(id, null);
            return new VendorModelID(EndiannessWrapperImpl.LE.getShort(data, offset) & 0xFFFF, id, null);
        }

        @Override
        public String toString() {
            return mName != null ? mName : Arrays.toString(toArray());
        }
    }

    public static class ModelID extends GenericModelID {
        public static final ModelID CONFIGURATION_SERVER = new ModelID(0x0000, "CONFIGURATION_SERVER");
        public static final ModelID GENERIC_POWER_ON_OFF_CLIENT = new ModelID(0x1008, "GENERIC_POWER_ON_OFF_CLIENT");

        private final int mId;

        public ModelID(int id, String name) {
            super(name);
            mId = id;
        }

        @Override
        byte[] toArray() {
            return new Value(mId, 2).toArray();
        }
    }

    public static class VendorModelID extends GenericModelID {
        private final int mCompany;
        private final int mId;

        public VendorModelID(int company, int id, String name) {
            super(name);
            mCompany = company;
            mId = id;
        }

        @Override
        byte[] toArray() {
            return new Value(mCompany | (mId << 16), 4).toArray();
        }
    }

    /** A composition data page as the node reported it. */
    public static class DeviceCompositionData {
        public final int mPage;
        public final byte[] mData;

        DeviceCompositionData(int page, byte[] data) {
            mPage = page;
            mData = data;
        }
    }
}
