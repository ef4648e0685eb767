package com.telvevel.moble;

/**
 * An access-layer PDU as the network layer carries it: mContent is SRC(2) DST(2), then the
 * opcode (1 to 3 bytes) and the parameters. mobleNetwork fills the parsed fields of a received
 * packet.
 */
class moblePacket {
    byte[] mContent;
    Integer TTL;
    int FRND;
    mobleAddress mSource;
    mobleAddress mDestination;
    ApplicationOpcode mOpcode;
    /** The opcode as received, 1 to 3 bytes (also for opcodes ApplicationOpcode does not name). */
    byte[] mOpcodeBytes;
    byte[] mParameters;

    moblePacket() {
    }

    moblePacket(byte[] content) {
        mContent = content;
    }
}
