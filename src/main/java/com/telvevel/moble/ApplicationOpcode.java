package com.telvevel.moble;

import java.util.Arrays;

/**
 * The access-layer opcodes the model clients send and parse (Mesh Profile 4.3.4, Mesh Model
 * 3.3), with their 1- or 2-byte encodings.
 */
enum ApplicationOpcode {
    CONFIG_APPKEY_ADD(0x00),
    CONFIG_COMPOSITION_DATA_STATUS(0x02),
    CONFIG_MODEL_PUBLICATION_SET(0x03),
    CONFIG_APPKEY_STATUS(0x8003),
    CONFIG_COMPOSITION_DATA_GET(0x8008),
    CONFIG_MODEL_PUBLICATION_STATUS(0x8019),
    CONFIG_MODEL_SUBSCRIPTION_ADD(0x801B),
    CONFIG_MODEL_SUBSCRIPTION_STATUS(0x801F),
    CONFIG_MODEL_APP_BIND(0x803D),
    CONFIG_MODEL_APP_STATUS(0x803E),
    GENERIC_ON_POWER_UP_SET(0x8213),
    GENERIC_ON_POWER_UP_SET_UNACKNOWLEDGED(0x8214),
    GENERIC_ON_POWER_UP_GET(0x8225),
    GENERIC_ON_POWER_UP_STATUS(0x8226);

    private final byte[] mBytes;

    ApplicationOpcode(int value) {
        mBytes = value > 0xFF ? new byte[]{(byte) (value >> 8), (byte) value} : new byte[]{(byte) value};
    }

    byte[] toArray() {
        return mBytes.clone();
    }

    /** The opcode these bytes encode, or null for one not listed (e.g. a vendor opcode). */
    static ApplicationOpcode fromArray(byte[] opcode) {
        for (ApplicationOpcode o : values()) {
            if (Arrays.equals(o.mBytes, opcode)) return o;
        }
        return null;
    }

    /** The length of the opcode starting with this byte (Mesh Profile 3.7.3.1). */
    static int length(byte first) {
        return (first & 0x80) == 0 ? 1 : (first & 0x40) == 0 ? 2 : 3;
    }
}
