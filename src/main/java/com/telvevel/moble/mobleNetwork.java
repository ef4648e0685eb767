package com.telvevel.moble;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * A mesh network as the application sees it: its keys, its address, the network layer under it,
 * and the application callbacks. The network layer's client: received PDUs are parsed here (the
 * plain header SRC(2) DST(2), the opcode, the parameters) and handed to the configuration client
 * or, for vendor messages, to the application callbacks' onResponse.
 */
public class mobleNetwork implements mobleLayerNetwork.callback {
    static {
        // The vendor's network layer (mobleNative).
        System.loadLibrary("moble");
    }

    /** Company identifier of the vendor model the application talks to. */
    static final int COMPANY_ID = 0x0030;

    private static mobleNetwork sNetwork;
    private static MotorolaApplicationCallbackProxy sAppCallback;
    private static ConfigurationModelClient sConfigurationModelClient;
    private static byte[] aNetworkKey;
    private static byte[] aAppKey;
    private static byte[] aDeviceKey;

    private final mobleAddress mAddress;
    final mobleLayerNetwork mLayer;
    private final mobleSettings mSettings = new mobleSettings(this);
    private final Application mApplication = new Application();

    private mobleNetwork(mobleAddress address, byte[] netKey, byte[] appKey) {
        mAddress = address;
        aNetworkKey = netKey;
        aAppKey = appKey;
        moblePal.ApplicationKey = appKey;
        mLayer = new mobleLayerNetwork(address, netKey);
    }

    /** A new network with a fresh random NetKey and AppKey. */
    public static mobleNetwork createNetwork(mobleAddress address) {
        SecureRandom random = new SecureRandom();
        byte[] netKey = new byte[16];
        byte[] appKey = new byte[16];
        random.nextBytes(netKey);
        random.nextBytes(appKey);
        return create(address, netKey, appKey);
    }

    /** The network of these keys (32 hex digits each). */
    public static mobleNetwork createNetwork(mobleAddress address, String netKeyHex, String appKeyHex) {
        return create(address, moblePal.arrayFromString(netKeyHex), moblePal.arrayFromString(appKeyHex));
    }

    /** The new network replaces the running one. */
    private static synchronized mobleNetwork create(mobleAddress address, byte[] netKey, byte[] appKey) {
        if (sNetwork != null) sNetwork.mLayer.stop();
        sConfigurationModelClient = new ConfigurationModelClient();
        sNetwork = new mobleNetwork(address, netKey, appKey);
        return sNetwork;
    }

    public static byte[] getaNetworkKey() {
        return aNetworkKey;
    }

    public static byte[] getaAppKey() {
        return aAppKey;
    }

    static void setaDeviceKey(byte[] deviceKey) {
        aDeviceKey = deviceKey;
    }

    static synchronized MotorolaApplicationCallbackProxy getAppCallback() {
        if (sAppCallback == null) sAppCallback = new MotorolaApplicationCallbackProxy(Looper.getMainLooper());
        return sAppCallback;
    }

    public static ConfigurationModelClient getConfigurationModelClient() {
        return sConfigurationModelClient;
    }

    public mobleSettings getSettings() {
        return mSettings;
    }

    public void advise(MotorolaApplicationCallback callback) {
        getAppCallback().advise(callback);
    }

    /** Starts delivering events to the advised callbacks, then the scanner and the proxy link. */
    public mobleStatus start(Context context) {
        getAppCallback().start(context);
        return mLayer.start(this, context);
    }

    /** The devices heard so far, once the scanner has listened for a full window. */
    public Future<DeviceCollection> enumerateDevices() {
        return moblePal.getInstance().enumerateDevices();
    }

    public Application getApplication() {
        return mApplication;
    }

    /** Sends an access message from this network's address to destination. */
    static boolean send(moblePacket packet, int destination, byte[] opcode, byte[] parameters) {
        mobleNetwork network = sNetwork;
        if (network == null) return false;
        byte[] content = new byte[4 + opcode.length + parameters.length];
        EndiannessWrapperImpl.BE.putShort(content, 0, network.mAddress.mValue);
        EndiannessWrapperImpl.BE.putShort(content, 2, destination);
        System.arraycopy(opcode, 0, content, 4, opcode.length);
        System.arraycopy(parameters, 0, content, 4 + opcode.length, parameters.length);
        packet.mContent = content;
        return network.mLayer.sendPacket(packet).succeeded();
    }

    @Override
    public void newPacket(moblePacket packet) {
        byte[] c = packet.mContent;
        if (c == null || c.length < 5 || c.length < 4 + ApplicationOpcode.length(c[4])) return;
        int opcodeEnd = 4 + ApplicationOpcode.length(c[4]);
        packet.mSource = new mobleAddress(EndiannessWrapperImpl.BE.getShort(c, 0));
        packet.mDestination = new mobleAddress(EndiannessWrapperImpl.BE.getShort(c, 2));
        packet.mOpcodeBytes = Arrays.copyOfRange(c, 4, opcodeEnd);
        packet.mOpcode = ApplicationOpcode.fromArray(packet.mOpcodeBytes);
        packet.mParameters = Arrays.copyOfRange(c, opcodeEnd, c.length);
        if (sConfigurationModelClient != null && sConfigurationModelClient.newMessage(packet)) return;
        mApplication.newMessage(packet);
    }

    /** Vendor messages to and from the nodes' vendor model (company COMPANY_ID). */
    public class Application {
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        /** Timeouts of the requests waiting for their node's answer. */
        private final Map<mobleAddress, Runnable> mPending = new HashMap<>();

        /**
         * Sends data to peer's vendor model under vendor opcode command (its low 6 bits), count
         * times. With response, the node's answer (or STATUS_FAIL_TIMEOUT after
         * ModelClient.TIMEOUT_MS) reaches the callbacks' onResponse.
         */
        public mobleStatus setRemoteData(final mobleAddress peer, int command, byte count, byte[] data, boolean response) {
            byte[] opcode = {(byte) (0xC0 | (command & 0x3F)), (byte) COMPANY_ID, (byte) (COMPANY_ID >> 8)};
            if (response) {
                Runnable timeout = new Runnable() {
                    @Override
                    public void run() {
                        mPending.remove(peer);
                        getAppCallback().onResponse(peer, null, MotorolaApplicationCallback.STATUS_FAIL_TIMEOUT, null);
                    }
                };
                Runnable old = mPending.put(peer, timeout);
                if (old != null) mHandler.removeCallbacks(old);
                mHandler.postDelayed(timeout, ModelClient.TIMEOUT_MS);
            }
            boolean sent = true;
            for (int i = 0; i < count; i++) sent &= send(new moblePacket(), peer.mValue, opcode, data);
            return sent ? mobleStatus.SUCCESS : mobleStatus.FAIL;
        }

        /** A vendor message: status in its first parameter byte, then the data. */
        void newMessage(moblePacket packet) {
            byte[] o = packet.mOpcodeBytes;
            if (o.length != 3 || ((o[1] & 0xFF) | (o[2] & 0xFF) << 8) != COMPANY_ID || packet.mParameters.length == 0) return;
            Runnable timeout = mPending.remove(packet.mSource);
            if (timeout != null) mHandler.removeCallbacks(timeout);
            getAppCallback().onResponse(packet.mSource, null, packet.mParameters[0],
                    Arrays.copyOfRange(packet.mParameters, 1, packet.mParameters.length));
        }
    }
}
