/*
 * Relays events from the stack to every registered client callback on the thread of the looper
 * given at construction. Each callback method checks the enabled flag, packs its arguments into a
 * pooled Message (a boxed Object array, a single object, or arg1) and posts it to itself.
 * handleMessage then unpacks the message and calls the same method on each client. Client
 * registration and the enabled flag also travel through the queue, so they change in order with
 * the events. start must be called before stop. start registers a receiver that turns Bluetooth
 * adapter on/off broadcasts into onDongleStateChanged events.
 */
package com.telvevel.moble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Proxies the stack's callback object and dispatches calls to all the registered client
 * applications.
 */
class MotorolaApplicationCallbackProxy extends Handler implements MotorolaApplicationCallback {

    /**
     * Used to control the message body structure and minimize errors related to switch case
     * statements.
     */
    final class MESSAGES {
        /**
         * Transmission message.
         */
        static final int MSG_ENABLE = 8;

        /**
         * Transmission message.
         */
        static final int MSG_DISABLE = 9;

        /**
         * Transmission message.
         */
        static final int MSG_ADVISE = 10;

        /**
         * Transmission message.
         */
        static final int MSG_UNADVISE = 11;

        /**
         * Transmission message.
         */
        static final int MSG_ON_DEVICE_APPEARED = 12;

        /**
         * Transmission message.
         */
        static final int MSG_ON_PROXY_CONNECTION_EVENT = 13;

        /**
         * Transmission message.
         */
        static final int MSG_ON_DEVICE_RSSI_CHANGED = 14;

        /**
         * Transmission message.
         */
        static final int MSG_ON_NETWORK_STATUS_CHANGED = 15;

        /**
         * Transmission message.
         */
        static final int MSG_ON_READ_LOCAL_DATA = 1;

        /**
         * Transmission message.
         */
        static final int MSG_ON_WRITE_LOCAL_DATA = 0;

        /**
         * Transmission message.
         */
        static final int MSG_ON_UPDATE_REMOTE_DATA = 2;

        /**
         * Transmission message.
         */
        static final int MSG_ON_REQUEST_REMOTE_DATA = 3;

        /**
         * Transmission message.
         */
        static final int MSG_ON_RESPONSE = 4;

        /**
         * Transmission message.
         */
        static final int MSG_ON_DONGLE_STATE_CHANGED = 5;

        /**
         * Transmission message.
         */
        static final int MSG_ON_BUFFER_LOAD_CHANGED = 6;

        /**
         * Transmission message.
         */
        static final int MSG_ON_ERROR = 7;

        /**
         * Transmission message
         */
        public static final int MSG_ON_MODEL_CALLBACK = 16;

        /**
         * Receive message
         */
        public static final int MSG_ON_GATT_DISCONNECTED = 18;

        /**
         * Received message
         */
        public static final int MSG_ON_HEARTBEAT_RECIEVED_CALLBACK = 17;
    }

    /**
     * Intent filter used to detect changes in the Bluetooth adapter.
     */
    IntentFilter filter;

    /**
     * Collection of all the applications who wants to be notified by new events coming from stack
     * calls.
     */
    Collection<MotorolaApplicationCallback> mClients;

    /**
     * Gets a value indicating whether the proxy is accepting new messages from the stack or not.
     * Initial value is false since the proxy's start method needs to be called to start
     * dispatching new events.
     */
    boolean mEnabled;

    /**
     * Receiver used to receive all the registered intents.
     */
    private BroadcastReceiver mReceiver;

    /**
     * application context
     */
    private Context mContext;

    /**
     * Constructor.
     *
     * @param looper Android looper to execute all the tasks.
     */
    MotorolaApplicationCallbackProxy(final Looper looper) {
        // Binding to the looper means handleMessage, and with it every client callback and every
        // change to mClients or mEnabled, runs on that looper's thread, whatever thread the stack
        // calls from.
        super(looper);
        // The receiver holds the proxy only weakly, so a registered receiver does not by itself
        // keep this handler and its client list reachable.
        mReceiver = new Receiver(this);
        filter = new IntentFilter();
        // Only adapter state changes are listened for. Receiver turns them into
        // onDongleStateChanged calls on this proxy.
        this.filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mClients = new ArrayList<>();
        // Until start's MSG_ENABLE is handled on the looper thread, every callback method returns
        // early and its event is dropped rather than queued.
        mEnabled = false;
    }

    /**
     * Start the proxy. This methods needs to be called before any other class methods.
     *
     * @param context Android context.
     */
    void start(final Context context) {
        // The null check comes before any state is touched, so a failed start leaves no receiver
        // registered and the proxy disabled.
        if (context == null) {
            throw new NullPointerException("Context is a null pointer");
        }
        mContext = context;
        // The receiver is registered before enabling is queued. An adapter broadcast that arrives
        // in between is still dropped by the enabled check in onDongleStateChanged.
        mContext.registerReceiver(mReceiver, this.filter);
        // Enabling goes through the queue rather than setting mEnabled directly. The flag
        // therefore flips on the looper thread, after any message already queued.
        this.sendEmptyMessage(MESSAGES.MSG_ENABLE);
    }

    /**
     * Stop the proxy.
     */
    void stop() {
        // mContext is non-null only between start and stop. Calling stop before start, or twice in
        // a row, throws here before anything is unregistered.
        if (mContext == null) {
            throw new NullPointerException("Context is a null pointer");
        }
        // The same context that registered the receiver must unregister it, so this happens before
        // mContext is cleared.
        mContext.unregisterReceiver(mReceiver);
        mContext = null;
        // Disabling is queued, so event messages posted before this point are still delivered to
        // clients. Only callbacks made after MSG_DISABLE is handled are dropped.
        this.sendEmptyMessage(MESSAGES.MSG_DISABLE);
    }

    /**
     * Advise for being notified about new events coming from the stack.
     *
     * @param client application callback.
     */
    void advise(final MotorolaApplicationCallback client) {
        // Message.obtain takes a message from the platform pool instead of allocating one. The
        // client is carried in obj and stored by handleMessage.
        Message message = Message.obtain();
        message.what = MESSAGES.MSG_ADVISE;
        message.obj = client;
        // Because registration is queued, a new client only receives events posted after this
        // call.
        this.sendMessage(message);
    }

    /**
     * Stop being notified about new events coming from the stack.
     *
     * @param client application callback.
     */
    void unadvise(final MotorolaApplicationCallback client) {
        // Unregistration is also queued, so events posted before this call are still delivered to
        // the client being removed.
        Message message = Message.obtain();
        message.what = MESSAGES.MSG_UNADVISE;
        message.obj = client;
        this.sendMessage(message);
    }

    @Override
    public void onWriteLocalData(final mobleAddress source, final mobleAddress destination,
                                 final Object data,
                                 final short opcode, final byte transationId,
                                 final byte[] networkData) {
        // mEnabled is read here on the stack's calling thread but written on the looper thread, so
        // an event racing with start or stop may be either dropped or delivered.
        if (!mEnabled) {
            return;
        }

        Message message = Message.obtain();
        message.what = MESSAGES.MSG_ON_WRITE_LOCAL_DATA;
        // The array order is the contract with the MSG_ON_WRITE_LOCAL_DATA case, indices 0 to 5.
        // The primitive opcode and transationId autobox to Short and Byte, which are exactly the
        // types that case casts back to.
        message.obj = new Object[]{source, destination, data, opcode, transationId, networkData};
        this.sendMessage(message);
    }

    @Override
    public void onUpdateRemoteData(final mobleAddress source, final Object data, final short opcode,
                                   final byte transationId,
                                   final byte[] networkData) {
        if (!mEnabled) {
            return;
        }

        Message message = Message.obtain();
        message.what = MESSAGES.MSG_ON_UPDATE_REMOTE_DATA;
        // Same layout as the write message minus the destination: source, data, opcode, id and
        // network data at indices 0 to 4.
        message.obj = new Object[]{source, data, opcode, transationId, networkData};
        this.sendMessage(message);
    }

    @Override
    public void onResponse(final mobleAddress source, final Object data, final byte status,
                           final byte[] networkData) {
        if (!mEnabled) {
            return;
        }

        Message message = Message.obtain();
        message.what = MESSAGES.MSG_ON_RESPONSE;
        // Four slots. Status sits at index 2 as a boxed Byte, and the response case casts it back
        // to Byte.
        message.obj = new Object[]{source, data, status, networkData};
        this.sendMessage(message);
    }

    @Override
    public void onDongleStateChanged(boolean connected) {
        if (!mEnabled) {
            return;
        }

        Message message = Message.obtain();
        message.what = MESSAGES.MSG_ON_DONGLE_STATE_CHANGED;
        // The boolean autoboxes to Boolean, which the dongle case unboxes with a cast.
        message.obj = connected;
        this.sendMessage(message);
    }

    @Override
    public void onBufferLoadChanged(final int bufferLoad) {
        if (!mEnabled) {
            return;
        }

        Message message = Message.obtain();
        message.what = MESSAGES.MSG_ON_BUFFER_LOAD_CHANGED;

        /*
         * Using arguments here instead of obj field to avoid allocating a new object for each
         * transmission.
         */
        message.arg1 = bufferLoad;
        // handleMessage reads the value back from arg1, so obj stays null for this message type.
        this.sendMessage(message);
    }

    @Override
    public void onProxyConnectionEvent(boolean connected, String message) {
        if (!mEnabled) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = MESSAGES.MSG_ON_PROXY_CONNECTION_EVENT;
        // connected at 0 and the text at 1. The local is named msg because the parameter already
        // uses the name message.
        msg.obj = new Object[]{connected, message};
        this.sendMessage(msg);
    }

    @Override
    public void onDeviceAppeared(String address) {
        if (!mEnabled) {
            return;
        }

        Message message = Message.obtain();
        message.what = MESSAGES.MSG_ON_DEVICE_APPEARED;
        // The address string is stored directly in obj and cast back to String on dispatch.
        message.obj = address;
        this.sendMessage(message);
    }

    @Override
    public void onError(String message) {
        if (!mEnabled) {
            return;
        }

        Message messages = Message.obtain();
        messages.what = MESSAGES.MSG_ON_ERROR;
        messages.obj = message;
        this.sendMessage(messages);
    }

    @Override
    public void onDeviceRssiChanged(String address, int rssi) {
        if (!mEnabled) {
            return;
        }

        Message message = Message.obtain();
        message.what = MESSAGES.MSG_ON_DEVICE_RSSI_CHANGED;
        // The rssi autoboxes to Integer at index 1, matching the Integer cast in the RSSI case.
        message.obj = new Object[]{address, rssi};
        this.sendMessage(message);
    }

    @Override
    public void inRange(boolean oldStatus, boolean newStatus) {
        if (!mEnabled) {
            return;
        }

        Message message = Message.obtain();
        message.what = MESSAGES.MSG_ON_NETWORK_STATUS_CHANGED;
        // The old status goes first and the new status second; the dispatch passes them to clients
        // in the same order.
        message.obj = new Object[]{oldStatus, newStatus};
        this.sendMessage(message);
    }

    @Override
    public void modelCallback(ApplicationParameters.Address client, ApplicationParameters.Address group) {
        if (!mEnabled) {
            return;
        }

        Message message = Message.obtain();
        message.what = MESSAGES.MSG_ON_MODEL_CALLBACK;
        // client at index 0 and group at index 1. Both are cast back to
        // ApplicationParameters.Address on dispatch.
        message.obj = new Object[]{client, group};
        this.sendMessage(message);
    }

    @Override
    public void onHeartBeatRecievedCallback(final ApplicationParameters.Address address, final ApplicationParameters.TTL ttl, final ApplicationParameters.Features features) {
        if (!mEnabled) {
            return;
        }
        Message message = Message.obtain();
        message.what = MESSAGES.MSG_ON_HEARTBEAT_RECIEVED_CALLBACK;
        // address, ttl and features at indices 0 to 2, matching the heartbeat case's casts.
        message.obj = new Object[]{address, ttl, features};
        sendMessage(message);
    }

    @Override
    public void handleMessage(Message msg) {
        // Each case runs on the looper thread and iterates the live client list in registration
        // order. A client that calls advise or unadvise from inside a callback only queues a
        // message, so the list is not modified while it is being iterated.
        switch (msg.what) {
            case MESSAGES.MSG_ON_DEVICE_APPEARED:
                for (MotorolaApplicationCallback client : this.mClients) {
                    client.onDeviceAppeared((String) msg.obj);
                }
                break;

            case MESSAGES.MSG_ON_BUFFER_LOAD_CHANGED:
                // The buffer load comes from arg1, not obj, as set by onBufferLoadChanged.
                for (MotorolaApplicationCallback client : this.mClients) {
                    client.onBufferLoadChanged(msg.arg1);
                }
                break;

            case MESSAGES.MSG_ON_DONGLE_STATE_CHANGED:
                for (MotorolaApplicationCallback callback : this.mClients) {
                    callback.onDongleStateChanged((Boolean) msg.obj);
                }
                break;

            case MESSAGES.MSG_ON_WRITE_LOCAL_DATA:
                // The casts below must match the packing order in onWriteLocalData. A mismatch
                // would only surface as a ClassCastException here, on the looper thread.
                final Object[] localData = (Object[]) msg.obj;
                for (MotorolaApplicationCallback callback : this.mClients) {
                    callback.onWriteLocalData((mobleAddress) localData[0],
                            (mobleAddress) localData[1],
                            localData[2],
                            (Short) localData[3],
                            (Byte) localData[4],
                            (byte[]) localData[5]
                    );
                }
                break;

            case MESSAGES.MSG_ON_UPDATE_REMOTE_DATA:
                final Object[] remoteData = (Object[]) msg.obj;
                for (MotorolaApplicationCallback callback : this.mClients) {
                    callback.onUpdateRemoteData(
                            (mobleAddress) remoteData[0],
                            remoteData[1],
                            (Short) remoteData[2],
                            (Byte) remoteData[3],
                            (byte[]) remoteData[4]
                    );
                }
                break;

            case MESSAGES.MSG_ON_RESPONSE:
                final Object[] responseData = (Object[]) msg.obj;
                // The same payload objects, including the networkData array, are passed to every
                // client, so one client's changes to them are visible to the clients called after
                // it.
                for (MotorolaApplicationCallback callback : this.mClients) {
                    // The status here is a Byte, unlike the Short opcode used by the write and
                    // update messages.
                    callback.onResponse(
                            (mobleAddress) responseData[0],
                            responseData[1],
                            (Byte) responseData[2],
                            (byte[]) responseData[3]);
                }
                break;

            case MESSAGES.MSG_UNADVISE:
                // remove drops the first element equal to the client. Unadvising a client that was
                // never added does nothing.
                this.mClients.remove(msg.obj);
                break;

            case MESSAGES.MSG_ADVISE:
                // Skipping clients already present keeps the list free of duplicates, so a client
                // advised twice still receives each event once and a single unadvise removes it.
                if (this.mClients.contains(msg.obj)) {
                    break;
                }
                this.mClients.add((MotorolaApplicationCallback) msg.obj);
                break;

            case MESSAGES.MSG_DISABLE:
                this.mEnabled = false;
                break;

            case MESSAGES.MSG_ENABLE:
                // Only this message and MSG_DISABLE change the flag, which keeps its writes on the
                // looper thread and in order with queued events.
                this.mEnabled = true;
                break;

            case MESSAGES.MSG_ON_ERROR:
                for (MotorolaApplicationCallback callback : this.mClients) {
                    callback.onError((String) msg.obj);
                }
                break;

            case MESSAGES.MSG_ON_PROXY_CONNECTION_EVENT:
                Object[] connectionParameters = (Object[]) msg.obj;
                for (MotorolaApplicationCallback callback : this.mClients) {
                    callback.onProxyConnectionEvent(
                            (Boolean) connectionParameters[0],
                            (String) connectionParameters[1]);
                }
                break;

            case MESSAGES.MSG_ON_DEVICE_RSSI_CHANGED:
                Object[] deviceRssi = (Object[]) msg.obj;
                for (MotorolaApplicationCallback callback : this.mClients) {
                    callback.onDeviceRssiChanged((String) deviceRssi[0], (Integer) deviceRssi[1]);
                }
                break;

            case MESSAGES.MSG_ON_NETWORK_STATUS_CHANGED:
                // Index 0 carries the old status and index 1 the new, as packed by inRange.
                final Object[] inRange = (Object[]) msg.obj;
                for (MotorolaApplicationCallback callback : this.mClients) {
                    callback.inRange(
                            (Boolean) inRange[0],
                            (Boolean) inRange[1]
                    );
                }
                break;
            case MESSAGES.MSG_ON_MODEL_CALLBACK:
                final Object[] sigmodel = (Object[]) msg.obj;
                for (MotorolaApplicationCallback callback : this.mClients) {
                    callback.modelCallback(
                            (ApplicationParameters.Address) sigmodel[0],
                            (ApplicationParameters.Address) sigmodel[1]
                    );
                }
                break;
            case MESSAGES.MSG_ON_HEARTBEAT_RECIEVED_CALLBACK:
                // The three casts mirror the array built in onHeartBeatRecievedCallback.
                final Object[] values = (Object[]) msg.obj;
                for (MotorolaApplicationCallback callback : this.mClients) {
                    callback.onHeartBeatRecievedCallback(
                            (ApplicationParameters.Address) values[0],
                            (ApplicationParameters.TTL) values[1],
                            (ApplicationParameters.Features) values[2]);
                }
                break;
            // Message codes not listed here, including any posted by other code through this
            // handler, are ignored. The obj field is still cleared below.
            default:
                break;
        }

        // Must clear the previous object value to prevent memory leaks in case the message is
        // posted again.
        msg.obj = null;
    }

    /**
     * Receives all the incoming intents notifying changes in the Bluetooth adapter.
     */
    private static final class Receiver extends BroadcastReceiver {

        /**
         * Weak reference to this proxy instance preventing leaks.
         */
        private final WeakReference<MotorolaApplicationCallbackProxy> wThat;

        /**
         * @param outer enclosing class.
         */
        Receiver(final MotorolaApplicationCallbackProxy outer) {
            // Only a weak reference is kept. Once the proxy is no longer strongly reachable,
            // broadcasts are ignored instead of keeping it alive.
            this.wThat = new WeakReference<MotorolaApplicationCallbackProxy>(outer);
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A null here means the proxy has been collected while the receiver was still
            // registered, so the broadcast is dropped.
            MotorolaApplicationCallbackProxy handler = this.wThat.get();
            if (handler == null) {
                return;
            }

            final String action = intent.getAction();
            // Intents without an action cannot be matched, so they are ignored rather than risking
            // a null equals call.
            if (action == null) {
                return;
            }

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // If the extra is missing, BluetoothAdapter.ERROR is returned, which falls to the
                // default branch and is ignored.
                final int state =
                        intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // This goes through the public callback method, so adapter events pass the
                        // same enabled check and queue as stack events and reach clients as
                        // MSG_ON_DONGLE_STATE_CHANGED.
                        handler.onDongleStateChanged(false);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        handler.onDongleStateChanged(true);
                        break;
                    // Intermediate states such as turning on or turning off, and the ERROR
                    // default, produce no event. Clients only see the final on or off.
                    default:
                        // Be defensive:
                        return;
                }
            }
        }
    }
}
