package com.telvevel.moble;

/**
 * A 16-bit mesh address (unicast, group or virtual), kept as its raw value.
 */
public class mobleAddress {
    public final short mValue;

    mobleAddress(int value) {
        mValue = (short) value;
    }

    public static mobleAddress deviceAddress(int address) {
        return new mobleAddress(address);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof mobleAddress) && ((mobleAddress) o).mValue == mValue;
    }

    @Override
    public int hashCode() {
        return mValue;
    }

    @Override
    public String toString() {
        return String.format("%04X", mValue & 0xFFFF);
    }
}
