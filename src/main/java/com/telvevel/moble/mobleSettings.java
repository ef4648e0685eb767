/*
 * Starts provisioning runs for new devices and sets model publication on nodes. provision hands
 * everything to a Provisioning object whose constructor opens the link and arms a silence timer.
 * After that, the link's callbacks, the Provisioner's resume and cancel calls and the user's
 * answer through Identifier drive the run, and every run shares one main-looper Handler. Each run
 * reports through finish at most once: finish stops the link, cancels the timer and passes a
 * reason on. setPublicationAddress is a single request through the mesh network's configuration
 * model client.
 */
package com.telvevel.moble;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

/**
 * Network settings: provisioning new nodes and configuring their models' publication.
 */
public class mobleSettings {
    /** onCompleted's reason when provisioning succeeded. */
    static final byte PROVISION_SUCCESS = (byte) 0xF0;

    private final mobleNetwork mNetwork;
    /**
     * The silence timer and the resumed drive of every run are posted here, so they run on the
     * main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    mobleSettings(mobleNetwork network) {
        mNetwork = network;
    }

    public interface onProvisionComplete {
        /** reason: 0xF0 on success, else the failing code (a Provisioner result or the device's error). */
        void onCompleted(byte reason);
    }

    public interface capabilitiesListener {
        /** capabilities: the device's number of elements. Answer through identifier. */
        void onCapabilitiesReceived(Identifier identifier, Byte capabilities);
    }

    public interface provisionerStateChanged {
        void onStateChanged(int states, String message);
    }

    public interface Identifier {
        /** true: go on without OOB authentication; false: give the device up. */
        void setIdentified(boolean identified);
    }

    /**
     * Provisions the unprovisioned device mac over PB-GATT with this network's key, giving it
     * address. duration is the attention timer sent in the invite; timeout (ms) is how long the
     * device may stay silent when an answer is due. Afterwards the node is the proxy target.
     */
    public mobleStatus provision(Context context, final String mac, mobleAddress address, int duration,
                                 final onProvisionComplete onProvisionComplete,
                                 final capabilitiesListener capabilitiesListener,
                                 final provisionerStateChanged provisionerStateChanged, final int timeout,
                                 CustomProvisioning customProvisioning) {
        // The run lives on through the callbacks its constructor registers, and the object itself
        // is not kept, so this returns SUCCESS at once and the outcome comes only through
        // onProvisionComplete.
        new Provisioning(context, mac, address, duration, onProvisionComplete, capabilitiesListener,
                provisionerStateChanged, timeout, customProvisioning);
        return mobleStatus.SUCCESS;
    }

    /** Sets model's publication on the node's element to publishAddress with this AppKey index. */
    public mobleStatus setPublicationAddress(Context context, int appKeyIndex, ApplicationParameters.GenericModelID model,
                                             mobleAddress node, mobleAddress element, int publishAddress,
                                             ConfigurationModelClient.ConfigModelPublicationStatusCallback callback) {
        // The publication uses TTL 0xFF and a Time of 0; the boolean from setModelPublication maps
        // to SUCCESS when true and FAIL when false, and callback is handed on with the request.
        boolean sent = mobleNetwork.getConfigurationModelClient().setModelPublication(
                new ApplicationParameters.Address(node.mValue), new ApplicationParameters.Address(element.mValue),
                new ApplicationParameters.Address(publishAddress), new ApplicationParameters.KeyIndex(appKeyIndex),
                new ApplicationParameters.TTL(0xFF), new ApplicationParameters.Time(0), model, callback);
        return sent ? mobleStatus.SUCCESS : mobleStatus.FAIL;
    }

    /** One provisioning run: drives the Provisioner over a PB-GATT link. */
    private final class Provisioning implements ProxyClient.Callback, Provisioner.Resume, Identifier {
        private final String mMac;
        private final onProvisionComplete mDone;
        private final int mTimeout;
        private final ProxyClient mLink = new ProxyClient(0x1827, 0x2ADB, 0x2ADC);
        private final Provisioner mProvisioner;
        /**
         * Ends the run with the timeout status when the device has stayed silent for mTimeout ms
         * while an answer was due.
         */
        private final Runnable mSilence = new Runnable() {
            @Override
            public void run() {
                finish(MotorolaApplicationCallback.STATUS_FAIL_TIMEOUT);
            }
        };
        /**
         * Set by the first finish; after that, finish, drive and incoming PDUs do nothing, so a
         * late timer or PDU cannot report a second result.
         */
        private boolean mFinished;

        Provisioning(Context context, String mac, mobleAddress address, int duration, onProvisionComplete done,
                     final capabilitiesListener capabilities, final provisionerStateChanged states, int timeout,
                     CustomProvisioning customProvisioning) {
            mMac = mac;
            mDone = done;
            mTimeout = timeout;
            // The Provisioner gets the network key, the current IV Index and the attention
            // duration. Its capabilities callback passes on only the element count, with this run
            // as the Identifier through which the listener answers.
            mProvisioner = new Provisioner(mobleNetwork.getaNetworkKey(), mNetwork.mLayer.getIVIndex(), duration,
                    new Provisioner.CapabilitiesCallback() {
                        @Override
                        public void onCapabilitiesMSG(byte elementsNumber, int algorithms, byte publicKey, byte outputOobSize,
                                                      int outputOobActions, byte inputOobSize, int inputOobActions,
                                                      byte staticOobAvailable, Provisioner provisionPerformer) {
                            capabilities.onCapabilitiesReceived(Provisioning.this, elementsNumber);
                        }
                    }, this, new Provisioner.StateChanged() {
                        @Override
                        public void onStateChanged(int state, String strState) {
                            states.onStateChanged(state, strState);
                        }
                    }, customProvisioning);
            mProvisioner.setStartingAddress(address);
            // The timer is armed when the link starts, so a device that never connects ends the
            // run with the timeout status after mTimeout ms, unless onLink reports a failure
            // first.
            mLink.start(context, this);
            mLink.setTargetAddress(mac);
            mHandler.postDelayed(mSilence, mTimeout);
        }

        /** Writes what the Provisioner has to say until it waits for the device or the user. */
        private void drive() {
            // Each output message is sent as a provisioning PDU and then marked done, so the loop
            // stops once the Provisioner wants to read or is waiting for something else.
            while (!mFinished && mProvisioner.getNextOperation() == Provisioner.OPERATION_WRITE) {
                mLink.send(ProxyClient.TYPE_PROVISIONING, mProvisioner.getOutputMessage().getPayload());
                mProvisioner.completeOperation();
            }
            // Only a pending read re-arms the silence timer: with a 5000 ms timeout, the device
            // must answer within 5000 ms of the last write. While the Provisioner waits for the
            // user instead, a timer removed in onProvisioningPdu stays off.
            if (!mFinished && mProvisioner.getNextOperation() == Provisioner.OPERATION_READ) {
                mHandler.removeCallbacks(mSilence);
                mHandler.postDelayed(mSilence, mTimeout);
            }
        }

        private void finish(byte reason) {
            // Keeps a second outcome, such as a timer racing a final PDU, from reaching mDone.
            if (mFinished) return;
            mFinished = true;
            mHandler.removeCallbacks(mSilence);
            mLink.stop();
            // Only a successful run makes the provisioned device's mac the proxy target.
            if (reason == PROVISION_SUCCESS) moblePal.getInstance().setTargetAddress(mMac);
            mDone.onCompleted(reason);
        }

        @Override
        public void onLink(String address) {
            // A null address means the link failed, which ends the run with the device failure
            // status.
            if (address != null) drive();
            else finish(MotorolaApplicationCallback.STATUS_FAIL_DEVICE);
        }

        @Override
        public void onProvisioningPdu(byte[] pdu) {
            // Empty PDUs are dropped because the first byte is needed as the PDU type.
            if (mFinished || pdu.length == 0) return;
            // The answer has come, so the silence timer stops; drive re-arms it if another read
            // follows.
            mHandler.removeCallbacks(mSilence);
            // pdu[0] is the type and the rest are the parameters; for example, a 3-byte PDU gives
            // one type byte and 2 parameter bytes.
            byte result = mProvisioner.setInputMessage(new ProvisionMessage(pdu[0], Arrays.copyOfRange(pdu, 1, pdu.length)));
            // Only a result of -16, which is (byte) 0xF0, lets the run go on; any other result is
            // reported as the failing code.
            if (result != -16) {
                finish(result);
                return;
            }
            mProvisioner.completeOperation();
            // Once the message is consumed, a completed Provisioner ends the run with success;
            // otherwise its next writes are sent.
            if (mProvisioner.isCompleted()) finish(PROVISION_SUCCESS);
            else drive();
        }

        @Override
        public void onNewPacket(byte[] packet) {
        }

        @Override
        public void onNewBeacon(byte[] beacon) {
        }

        @Override
        public void setIdentified(boolean identified) {
            // true sets the authentication exchange with nulls, so no OOB data is used; false
            // gives the device up with the command failure status.
            if (identified) mProvisioner.setExchange_AuthenticationType(null, null);
            else finish(MotorolaApplicationCallback.STATUS_FAIL_COMMAND);
        }

        @Override
        public void onResume() {
            // Posting defers drive to the main looper, so it runs after the Provisioner's own call
            // has returned.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    drive();
                }
            });
        }

        @Override
        public void onCancel() {
            // A cancel from the Provisioner ends the run with the command failure status.
            finish(MotorolaApplicationCallback.STATUS_FAIL_COMMAND);
        }
    }
}
