package com.telvevel.moble;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the model clients. A reliable command records its callback under its keys and queues,
 * on the subclass's handler, a timeout container under each key that fires after TIMEOUT_MS; the
 * subclass's newMessage replaces it with the status when one arrives, and the handler calls the
 * callback once.
 */
abstract class ModelClient {
    /** How long a reliable command waits for its status. */
    static final int TIMEOUT_MS = 5000;

    final ApplicationParameters.GenericModelID mModel;
    /** Transmissions of each command. */
    private final int mCount;
    final Map<Integer, Object> mTransactions = new HashMap<>();
    Handler mHandler;

    ModelClient(ApplicationParameters.GenericModelID model, int count) {
        mModel = model;
        mCount = count;
    }

    void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * @param element index of the destination's element the command is for (0: the node's
     *                primary element, the destination itself).
     */
    boolean sendReliableCommand(moblePacket packet, ApplicationParameters.Address destination,
                                ApplicationOpcode opcode, byte[] parameters, Integer[] keys,
                                int element, ParametersContainer timeout, Object callback) {
        for (Integer key : keys) {
            mTransactions.put(key, callback);
            mHandler.removeMessages(key);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(key, timeout), TIMEOUT_MS);
        }
        return send(packet, destination.mValue + element, opcode, parameters);
    }

    boolean sendUnreliableCommand(moblePacket packet, ApplicationParameters.Address destination,
                                  ApplicationOpcode opcode, byte[] parameters, Object callback) {
        return send(packet, destination.mValue, opcode, parameters);
    }

    private boolean send(moblePacket packet, int destination, ApplicationOpcode opcode, byte[] parameters) {
        boolean sent = true;
        for (int i = 0; i < mCount; i++) {
            sent &= mobleNetwork.send(packet, destination, opcode.toArray(), parameters);
        }
        return sent;
    }

    /**
     * Handles a received message.
     *
     * @return true when the opcode is this client's.
     */
    abstract boolean newMessage(moblePacket packet);

    static class ParametersContainer {
        final boolean mTimeout;

        ParametersContainer(boolean timeout) {
            mTimeout = timeout;
        }
    }
}
