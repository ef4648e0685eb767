/*
 * Sends mesh configuration requests to a node and turns the matching status messages into typed
 * callbacks. Each request method packs its parameters and hands them to sendReliableCommand, keyed
 * by a message kind. newMessage parses an incoming status, checks that its kind is pending and
 * queues a Container on the main-looper handler. MyHandler removes the callback for that kind
 * before calling it, so each kind's callback runs at most once and later messages for it are
 * dropped. Statuses are matched by kind alone, not by node or element.
 */
package com.telvevel.moble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telvevel.moble.ApplicationParameters.Address;
import com.telvevel.moble.ApplicationParameters.DeviceCompositionData;
import com.telvevel.moble.ApplicationParameters.GenericModelID;
import com.telvevel.moble.ApplicationParameters.Key;
import com.telvevel.moble.ApplicationParameters.KeyIndex;
import com.telvevel.moble.ApplicationParameters.KeyPair;
import com.telvevel.moble.ApplicationParameters.Page;
import com.telvevel.moble.ApplicationParameters.Status;
import com.telvevel.moble.ApplicationParameters.TTL;
import com.telvevel.moble.ApplicationParameters.Time;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Configuration client (Mesh Profile 4.4.2): composition data get, AppKey add, model app bind,
 * subscription add and publication set, each answered once through its status callback on the
 * main looper, or with timeout set when no status came.
 */
public class ConfigurationModelClient extends ModelClient {
    /**
     * Handler message codes, also used as the keys of mTransactions; newMessage maps each status
     * opcode to one of them.
     */
    private static final int MSG_COMPOSITION = 0, MSG_APPKEY = 1, MSG_MODEL_APP = 2,
            MSG_SUBSCRIPTION = 3, MSG_PUBLICATION = 4;

    ConfigurationModelClient() {
        super(new ApplicationParameters.ModelID(0x0001, "CONFIGURATION_CLIENT"), 1);
        // setHandler gives the base class this client's main-looper handler.
        setHandler(new MyHandler(this));
    }

    public boolean getDeviceCompositionData(Address node, Page page, DeviceCompositionDataStatusCallback callback) {
        // The one parameter byte is the page's ordinal, so PAGE0 sends 0.
        return sendReliableCommand(new moblePacket(), node, ApplicationOpcode.CONFIG_COMPOSITION_DATA_GET,
                new byte[]{(byte) page.ordinal()}, new Integer[]{MSG_COMPOSITION}, 0, new Container(true), callback);
    }

    public boolean addAppKey(Address node, KeyPair keyPair, Key key, AppKeyStatusCallback callback) {
        // Parameters: the 3-byte packed key indexes, followed by the raw key bytes.
        return sendReliableCommand(new moblePacket(), node, ApplicationOpcode.CONFIG_APPKEY_ADD,
                join(keyPair.toArray(), key.mKey), new Integer[]{MSG_APPKEY}, 0, new Container(true), callback);
    }

    public boolean bindModelApp(Address node, Address element, KeyIndex appKeyIndex, GenericModelID model,
                                ModelAppStatusCallback callback) {
        // Parameters: the element address, the AppKey index, then the 2- or 4-byte model ID.
        return sendReliableCommand(new moblePacket(), node, ApplicationOpcode.CONFIG_MODEL_APP_BIND,
                join(element.toArray(), appKeyIndex.toArray(), model.toArray()), new Integer[]{MSG_MODEL_APP}, 0,
                new Container(true), callback);
    }

    public boolean addSubscription(Address node, Address element, Address group, GenericModelID model,
                                   ConfigModelSubscriptionStatusCallback callback) {
        // Parameters: the element address, the group address, then the model ID.
        return sendReliableCommand(new moblePacket(), node, ApplicationOpcode.CONFIG_MODEL_SUBSCRIPTION_ADD,
                join(element.toArray(), group.toArray(), model.toArray()), new Integer[]{MSG_SUBSCRIPTION}, 0,
                new Container(true), callback);
    }

    /** Publication set with the master security credentials and no retransmissions. */
    public boolean setModelPublication(Address node, Address element, Address publish, KeyIndex appKeyIndex,
                                       TTL ttl, Time period, GenericModelID model,
                                       ConfigModelPublicationStatusCallback callback) {
        // KeyIndex masks the AppKey index to 12 bits, so the flag bits above it are 0, and the
        // added zero byte sets the retransmit count and interval to 0.
        return sendReliableCommand(new moblePacket(), node, ApplicationOpcode.CONFIG_MODEL_PUBLICATION_SET,
                join(element.toArray(), publish.toArray(), appKeyIndex.toArray(), ttl.toArray(), period.toArray(),
                        new byte[1], model.toArray()), new Integer[]{MSG_PUBLICATION}, 0, new Container(true), callback);
    }

    @Override
    boolean newMessage(moblePacket p) {
        // Returning false means this client did not take the message: it has no opcode, or an
        // opcode not handled below.
        if (p.mOpcode == null) return false;
        final byte[] d = p.mParameters;
        final int key;
        final Container c;
        switch (p.mOpcode) {
            case CONFIG_COMPOSITION_DATA_STATUS:
                key = MSG_COMPOSITION;
                // Byte 0 is the page number; the rest is kept unparsed.
                c = new Container(false, new DeviceCompositionData(d[0] & 0xFF, Arrays.copyOfRange(d, 1, d.length)));
                break;
            case CONFIG_APPKEY_STATUS: {
                key = MSG_APPKEY;
                // The three index bytes are read low byte first: 01 20 00 gives 0x002001, which
                // KeyPair splits into NetKey index 0x001 (low 12 bits) and AppKey index 0x002
                // (keys >> 12).
                int keys = (d[1] & 0xFF) | (d[2] & 0xFF) << 8 | (d[3] & 0xFF) << 16;
                c = new Container(false, Status.fromByte(d[0]), new KeyPair(keys, keys >> 12));
                break;
            }
            case CONFIG_MODEL_APP_STATUS:
                key = MSG_MODEL_APP;
                // Layout: status, element address at 1, AppKey index at 3, model ID from 5; load
                // reads a 2-byte tail as a SIG model and a longer one as a vendor model.
                c = new Container(false, Status.fromByte(d[0]), address(d, 1), new KeyIndex(u16(d, 3)),
                        GenericModelID.load(d, 5));
                break;
            case CONFIG_MODEL_SUBSCRIPTION_STATUS:
                key = MSG_SUBSCRIPTION;
                c = new Container(false, Status.fromByte(d[0]), address(d, 1), address(d, 3), GenericModelID.load(d, 5));
                break;
            case CONFIG_MODEL_PUBLICATION_STATUS:
                key = MSG_PUBLICATION;
                // Byte 9 (retransmit count and interval) is skipped, and KeyIndex keeps only the
                // low 12 bits of bytes 5 and 6.
                c = new Container(false, Status.fromByte(d[0]), address(d, 1), address(d, 3), new KeyIndex(u16(d, 5)),
                        new TTL(d[7] & 0xFF), new Time(d[8] & 0xFF), GenericModelID.load(d, 10));
                break;
            default:
                return false;
        }
        // A status whose kind has nothing pending is parsed, then dropped; removeMessages clears
        // any queued message of that kind, so the handler sees this status.
        if (mTransactions.containsKey(key)) {
            mHandler.removeMessages(key);
            mHandler.sendMessage(mHandler.obtainMessage(key, c));
        }
        // Returns true even when the status was dropped, because the opcode belongs to this
        // client.
        return true;
    }

    /**
     * Masks to 16 bits so that addresses above 0x7FFF stay positive.
     */
    private static int u16(byte[] d, int offset) {
        return EndiannessWrapperImpl.LE.getShort(d, offset) & 0xFFFF;
    }

    private static Address address(byte[] d, int offset) {
        return new Address(u16(d, offset));
    }

    /**
     * Concatenates the parts in argument order, which gives the on-air parameter layout.
     */
    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /** A status's values in the order its callback takes them; none for a timeout. */
    private static class Container extends ParametersContainer {
        private final Object[] mValues;

        Container(boolean timeout, Object... values) {
            super(timeout);
            mValues = values;
        }

        Object get(int i) {
            // Out-of-range indexes give null, so a timeout Container, which holds no values,
            // yields null for every field.
            return i < mValues.length ? mValues[i] : null;
        }
    }

    private static class MyHandler extends Handler {
        /**
         * Weak, so a queued message does not keep a discarded client alive.
         */
        private final WeakReference<ConfigurationModelClient> mModel;

        MyHandler(ConfigurationModelClient model) {
            super(Looper.getMainLooper());
            mModel = new WeakReference<>(model);
        }

        @Override
        public void handleMessage(Message msg) {
            ConfigurationModelClient model = mModel.get();
            if (model == null) return;
            // Removing the callback first makes it run once; a second message of the same kind
            // finds null and stops here.
            Object callback = model.mTransactions.remove(msg.what);
            if (callback == null) return;
            Container c = (Container) msg.obj;
            boolean timeout = c.mTimeout;
            // Only the status kinds put a Status at index 0; the composition and timeout cases get
            // null. A bind timeout, for example, calls onModelAppStatus(true, null, null, null,
            // null).
            Status status = c.get(0) instanceof Status ? (Status) c.get(0) : null;
            switch (msg.what) {
                case MSG_COMPOSITION:
                    ((DeviceCompositionDataStatusCallback) callback).onDeviceCompositionDataStatus(timeout,
                            (DeviceCompositionData) c.get(0));
                    break;
                case MSG_APPKEY:
                    ((AppKeyStatusCallback) callback).onAppKeyStatus(timeout, status, (KeyPair) c.get(1));
                    break;
                case MSG_MODEL_APP:
                    ((ModelAppStatusCallback) callback).onModelAppStatus(timeout, status, (Address) c.get(1),
                            (KeyIndex) c.get(2), (GenericModelID) c.get(3));
                    break;
                case MSG_SUBSCRIPTION:
                    ((ConfigModelSubscriptionStatusCallback) callback).onModelSubscriptionStatus(timeout, status,
                            (Address) c.get(1), (Address) c.get(2), (GenericModelID) c.get(3));
                    break;
                case MSG_PUBLICATION:
                    ((ConfigModelPublicationStatusCallback) callback).onModelPublicationStatus(timeout, status,
                            (Address) c.get(1), (Address) c.get(2), (KeyIndex) c.get(3), (TTL) c.get(4),
                            (Time) c.get(5), (GenericModelID) c.get(6));
                    break;
            }
        }
    }

    public interface DeviceCompositionDataStatusCallback {
        void onDeviceCompositionDataStatus(boolean timeout, DeviceCompositionData deviceCompositionData);
    }

    public interface AppKeyStatusCallback {
        void onAppKeyStatus(boolean timeout, Status status, KeyPair keyPair);
    }

    public interface ModelAppStatusCallback {
        void onModelAppStatus(boolean timeout, Status status, Address elementAddress, KeyIndex keyIndex,
                              GenericModelID modelId);
    }

    public interface ConfigModelSubscriptionStatusCallback {
        void onModelSubscriptionStatus(boolean timeout, Status status, Address address, Address subscription,
                                       GenericModelID modelId);
    }

    public interface ConfigModelPublicationStatusCallback {
        void onModelPublicationStatus(boolean timeout, Status status, Address elementAddress, Address publishAddress,
                                      KeyIndex keyIndex, TTL ttl, Time interval, GenericModelID modelId);
    }
}
