package com.telvevel.moble;

import java.util.Arrays;

/**
 * Encapsulates a provisioning frame.
 */
class ProvisionMessage {

    /**
     * Frame content.
     */
    private final byte[] mPayload;

    /**
     * Constructor used when creating a message to be sent to the provisionee.
     *
     * @param type Provision message type
     */
    ProvisionMessage(final byte type) {
        // The payload holds only the type byte. getContentLength() returns 0 and getContent()
        // returns an empty array.
        mPayload = new byte[]{type};
    }

    /**
     * Constructor used when creating a message to be sent to the provisionee.
     *
     * @param type          Provision message type
     * @param contentLength Content length.
     */
    ProvisionMessage(final byte type, final int contentLength) {
        // The content bytes start as zero and are filled later through setPayload. For example,
        // contentLength 4 gives a 5-byte payload with content at indices 1 to 4. A contentLength
        // below 0 leaves no room for the type.
        mPayload = new byte[contentLength + 1];
        mPayload[0] = type;
    }

    /**
     * Constructor used when creating a message to be sent to the provisionee.
     *
     * @param type    Provision message type
     * @param content Payload to be sent.
     */
    ProvisionMessage(final byte type, final byte[] content) {
        mPayload = new byte[content.length + 1];
        // The content is copied, so later changes to the caller's array do not affect this
        // message.
        System.arraycopy(content, 0, mPayload, 1, content.length);
        mPayload[0] = type;
    }

    /**
     * Constructor used when creating a message to be sent to the provisioner.
     *
     * @param type       Message type.
     * @param received   Data received from the GATT device.
     * @param fromDevice Unused flag distinguishing this constructor.
     */
    ProvisionMessage(final byte type,
                     final byte[] received, final boolean fromDevice) {
        // Type 3 keeps the received data whole.
        if (type != 3) {
            // The first two received bytes are dropped and the type takes their place. For
            // example, 5 received bytes give a 4-byte payload: the type, then received bytes 2 to
            // 4. Input shorter than 2 bytes fails here or in the copy below.
            mPayload = new byte[received.length - 1];

            // skips the first two bytes of the received data:
            System.arraycopy(received, 2, mPayload, 1,
                    received.length - 2);
            mPayload[0] = type;
            return;
        }

        // For example, 3 received bytes give a 4-byte payload: the type, then all 3 bytes.
        mPayload = new byte[received.length + 1];
        System.arraycopy(received, 0, mPayload, 1, received.length);
        mPayload[0] = type;
    }

    /**
     * Gets this message type.
     *
     * @return message type.
     */
    byte getType() {
        // Every constructor stores the type at index 0.
        return mPayload[0];
    }

    /**
     * Gets only the frame content (without the type).
     *
     * @return frame content. An empty array is returned in case there is no content.
     */
    byte[] getContent() {
        return Arrays.copyOfRange(mPayload, 1, mPayload.length);
    }

    /**
     * Gets the content length. Notice the size returned excludes the type.
     *
     * @return the length of the payload without its type.
     */
    int getContentLength() {
        return mPayload.length - 1;
    }

    /**
     * Sets the internal payload in order to create an outgoing message. This method copies the
     * passed content from the position 'pointer' to the current state of the message.
     *
     * @param content      Content to be appended.
     * @param pointer      Index in the content to copy the content.
     * @param writeOffSet  Index in this message to begin copying the content.
     * @param writeLength  Length of content to be copied.
     */
    void setPayload(final byte[] content, final int pointer, final int writeOffSet,
                    final int writeLength) {
        // writeOffSet indexes the whole payload, type included. Content starts at 1, and an offset
        // of 0 overwrites the type. Out-of-range indices throw IndexOutOfBoundsException.
        System.arraycopy(content, pointer, mPayload, writeOffSet, writeLength);
    }

    /**
     * Gets the payload to be transmitted.
     *
     * @return entire content to be sent. A copy of the internal variable is made in order to
     * prevent unwanted modifications.
     */
    byte[] getPayload() {
        return Arrays.copyOf(mPayload, mPayload.length);
    }
}
