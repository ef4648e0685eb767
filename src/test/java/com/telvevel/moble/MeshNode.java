package com.telvevel.moble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Plays a mesh node through Robolectric's Bluetooth shadows: it advertises an unprovisioned
 * beacon, is provisioned over PB-GATT with the real provisioning crypto (its own ECDH key,
 * confirmation, random, decryption of the provisioning data), then, as a proxy node, answers the
 * plain configuration and vendor messages with statuses. It answers on the main looper.
 */
public final class MeshNode {
    public final String mac;
    public final byte[] uuid = moblePal.arrayFromString("0123456789abcdef0123456789abcdef");
    public boolean answerComposition = true, badConfirmation;
    public byte vendorStatus, publicationStatus;
    /** The algorithms bit field its capabilities offer (bit 0: FIPS P-256). */
    public int algorithms = 1;
    public Integer answerFrom;
    /** What provisioning and configuration gave the node. */
    public byte[] netKey, appKey, vendorData;
    /** The mesh beacons the proxy client sent it. */
    public final List<byte[]> beacons = new ArrayList<>();
    public int address;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic out;
    private ByteArrayOutputStream rx;
    private final ECDH ecdh = new ECDH();
    private byte[] inputs = new byte[0], secret, confKey, confSalt, provConf, provRandom, devRandom = new byte[16];

    public MeshNode(String mac) {
        this.mac = mac;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /** An unprovisioned device beacon (Mesh Profile 3.9.2) to every running scan. */
    public void advertise(int rssi) {
        advertise(rssi, "142b00" + moblePal.array2string(uuid) + "0000020106");
    }

    /** The advertising record given in hex to every running scan. */
    public void advertise(int rssi, String hex) {
        byte[] record = moblePal.arrayFromString(hex);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private static UUID uuid(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    /** A new GATT link: the provisioning service until provisioned, then the proxy service. */
    private void connected(BluetoothGatt g) {
        ShadowBluetoothGatt shadow = shadowOf(g);
        boolean proxy = netKey != null;
        BluetoothGattService service = new BluetoothGattService(uuid(proxy ? 0x1828 : 0x1827), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic in = new BluetoothGattCharacteristic(uuid(proxy ? 0x2ADD : 0x2ADB),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic o = new BluetoothGattCharacteristic(uuid(proxy ? 0x2ADE : 0x2ADC),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        o.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(in);
        service.addCharacteristic(o);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(o);
        final BluetoothGattCallback client = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                client.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                client.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                client.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                final byte[] value = c.getValue();
                main.post(() -> receive(value));
                client.onCharacteristicWrite(gatt, c, status);
            }
        });
        gatt = g;
        app = client;
        out = o;
        main.post(() -> shadow.notifyConnection(mac));
    }

    private void receive(byte[] v) {
        int sar = (v[0] & 0xFF) >> 6;
        if (sar < 2) rx = new ByteArrayOutputStream();
        rx.write(v, 1, v.length - 1);
        if (sar == 1 || sar == 2) return;
        byte[] pdu = rx.toByteArray();
        try {
            if ((v[0] & 0x3F) == 3) provisioning(pdu);
            else if ((v[0] & 0x3F) == 1) beacons.add(pdu);
            else network(pdu);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends a proxy PDU to the client, segmented as the client's writes are. */
    @SuppressWarnings("deprecation")
    private void send(int type, byte[] pdu) {
        for (int at = 0; at == 0 || at < pdu.length; at += 19) {
            int n = Math.min(19, pdu.length - at);
            int sar = pdu.length <= 19 ? 0 : at == 0 ? 1 : at + n < pdu.length ? 2 : 3;
            out.setValue(join(new byte[]{(byte) (sar << 6 | type)}, Arrays.copyOfRange(pdu, at, at + n)));
            app.onCharacteristicChanged(gatt, out);
        }
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    private void provisioning(byte[] pdu) throws Exception {
        byte[] params = Arrays.copyOfRange(pdu, 1, pdu.length);
        byte[] auth = new byte[16];
        switch (pdu[0]) {
            case 0: // invite -> capabilities: 1 element, FIPS P-256, no OOB
                byte[] caps = {1, (byte) (algorithms >> 8), (byte) algorithms, 0, 0, 0, 0, 0, 0, 0, 0};
                inputs = join(params, caps);
                send(3, join(new byte[]{1}, caps));
                break;
            case 2: // start
                inputs = join(inputs, params);
                break;
            case 3: // public key
                secret = ecdh.getSharedSecretData(params);
                inputs = join(inputs, params, ecdh.getPublicKeyData());
                send(3, join(new byte[]{3}, ecdh.getPublicKeyData()));
                break;
            case 5: // confirmation
                provConf = params;
                confSalt = S1.generate(inputs);
                confKey = K1.generate(secret, confSalt, "prck");
                new java.security.SecureRandom().nextBytes(devRandom);
                byte[] confirmation = AES_CMAC.generate(confKey, join(devRandom, auth));
                if (badConfirmation) confirmation[0] ^= 1;
                send(3, join(new byte[]{5}, confirmation));
                break;
            case 6: // random: check the provisioner's confirmation
                provRandom = params;
                if (!Arrays.equals(provConf, AES_CMAC.generate(confKey, join(provRandom, auth)))) {
                    send(3, new byte[]{9, 4});
                    return;
                }
                send(3, join(new byte[]{6}, devRandom));
                break;
            case 7: // data: decrypt (CTR is its own inverse) and check the MIC
                byte[] salt = S1.generate(join(confSalt, provRandom, devRandom));
                byte[] key = K1.generate(secret, salt, "prsk");
                byte[] nonce = Arrays.copyOfRange(K1.generate(secret, salt, "prsn"), 3, 16);
                byte[] data = AES_CCM.encrypt(key, nonce, new byte[0], Arrays.copyOf(params, 25), 8)[0];
                if (!Arrays.equals(AES_CCM.encrypt(key, nonce, new byte[0], data, 8)[1], Arrays.copyOfRange(params, 25, 33))) {
                    send(3, new byte[]{9, 6});
                    return;
                }
                netKey = Arrays.copyOf(data, 16);
                address = ((data[23] & 0xFF) << 8) | (data[24] & 0xFF);
                send(3, new byte[]{8});
                break;
        }
    }

    private void network(byte[] pdu) {
        int src = ((pdu[0] & 0xFF) << 8) | (pdu[1] & 0xFF);
        int length = ApplicationOpcode.length(pdu[4]);
        byte[] opcode = Arrays.copyOfRange(pdu, 4, 4 + length);
        byte[] p = Arrays.copyOfRange(pdu, 4 + length, pdu.length);
        int op = 0;
        for (byte b : opcode) op = op << 8 | (b & 0xFF);
        byte[] ok = {0};
        switch (op) {
            case 0x8008: // composition data get -> page 0: CID 0x0030, one element with the
                // configuration server and the vendor model 0x0030/0x0001
                if (answerComposition) reply(src, src, new byte[]{2}, new byte[]{0, 0x30, 0, 0, 0, 0, 0, 8, 0, 0, 0,
                        0, 0, 1, 1, 0, 0, 0x30, 0, 1, 0});
                break;
            case 0x00: // AppKey add
                appKey = Arrays.copyOfRange(p, 3, 19);
                reply(src, src, new byte[]{(byte) 0x80, 0x03}, join(ok, Arrays.copyOf(p, 3)));
                break;
            case 0x803D: // model app bind
                reply(src, src, new byte[]{(byte) 0x80, 0x3E}, join(ok, p));
                break;
            case 0x801B: // subscription add
                reply(src, src, new byte[]{(byte) 0x80, 0x1F}, join(ok, p));
                break;
            case 0x03: // publication set
                reply(src, src, new byte[]{(byte) 0x80, 0x19}, join(new byte[]{publicationStatus}, p));
                break;
            default:
                if (length == 3) {
                    vendorData = p;
                    reply(answerFrom != null ? answerFrom : address, src, opcode, new byte[]{vendorStatus});
                }
        }
    }

    /** A secure network beacon (Mesh Profile 3.9.3) of its network: authenticated by the first 8 bytes of the CMAC. */
    public byte[] beacon(int flags, int ivIndex) {
        byte[] signed = join(new byte[]{(byte) flags}, K3.generate(netKey),
                new byte[]{(byte) (ivIndex >> 24), (byte) (ivIndex >> 16), (byte) (ivIndex >> 8), (byte) ivIndex});
        byte[] beaconKey = K1.generate(netKey, S1.generate("nkbk".getBytes()), "id128\u0001");
        return join(new byte[]{1}, signed, Arrays.copyOf(AES_CMAC.generate(beaconKey, signed), 8));
    }

    /** Sends the client that beacon over the proxy link. */
    public void sendBeacon(int flags, int ivIndex) {
        send(1, beacon(flags, ivIndex));
    }

    private void reply(int from, int to, byte[] opcode, byte[] params) {
        send(0, join(new byte[]{(byte) (from >> 8), (byte) from, (byte) (to >> 8), (byte) to}, opcode, params));
    }
}
