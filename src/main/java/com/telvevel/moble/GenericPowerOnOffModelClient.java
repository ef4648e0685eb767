/*
 * Client for the on-power-up state of the generic power on/off model. A get or acknowledged set
 * goes through sendReliableCommand, registered under the transaction key MSG_POWER_ON_OFF with the
 * caller's callback. An unacknowledged set uses its own opcode and no transaction key. newMessage
 * parses incoming status packets and, if a transaction is pending, posts the result to a
 * main-looper handler. The handler removes the callback from mTransactions and invokes it at most
 * once per transaction.
 */
package com.telvevel.moble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telvevel.moble.ApplicationParameters.Address;
import com.telvevel.moble.ApplicationParameters.PublishRetransmitCount;
import com.telvevel.moble.ApplicationParameters.PublishRetransmitIntervalSteps;

import java.lang.ref.WeakReference;

public class GenericPowerOnOffModelClient extends ModelClient {
    /**
     * Used both as the transaction key in mTransactions and as the handler message what, so the
     * two must stay equal.
     */
    private final static int MSG_POWER_ON_OFF = 0;


    GenericPowerOnOffModelClient() {
        super(ApplicationParameters.ModelID.GENERIC_POWER_ON_OFF_CLIENT, 1);
        setHandler(new MyHandler(this));

    }

    /**
     * Sends an empty-payload get; the container built with super(true) is passed along with the
     * callback.
     */
    public boolean getGenericOnPowerUpGet(Address destination, GenericOnPowerUpStatusCallback handler) {
        return sendReliableCommand(new moblePacket(), destination, ApplicationOpcode.GENERIC_ON_POWER_UP_GET,
                new byte[0], new Integer[]{MSG_POWER_ON_OFF}, 0,
                new GenericOnPowerUpParametersContainer(), handler);
    }

    @SuppressWarnings("unused")
    public boolean setGenericOnPowerUpSet(boolean isAcknowledged, Address destination,
                                          PublishRetransmitCount retransmitCount,
                                          PublishRetransmitIntervalSteps retransmitIntervalSteps,
                                          GenericOnPowerUpStatusCallback callback) {

        // The interval steps are appended first, then the retransmit count with the extra argument
        // 3.
        ApplicationParameters parameters = new ApplicationParameters(1);
        parameters.append(retransmitIntervalSteps);
        parameters.append(retransmitCount, 3);

        if (isAcknowledged) {
            return sendReliableCommand(new moblePacket(), destination, ApplicationOpcode.GENERIC_ON_POWER_UP_SET,
                    parameters.toArray(), new Integer[]{MSG_POWER_ON_OFF}, 0,
                    new GenericOnPowerUpParametersContainer(), callback);
        } else {
            return sendUnreliableCommand(new moblePacket(), destination, ApplicationOpcode.GENERIC_ON_POWER_UP_SET_UNACKNOWLEDGED,
                    parameters.toArray(), callback);
        }
    }

    /**
     * Returns true for any on-power-up status packet, even one that is dropped because it fails to
     * parse or no transaction is pending. Other opcodes return false.
     */
    @Override
    boolean newMessage(moblePacket p) {

        Message msg = Message.obtain();

        if (ApplicationOpcode.GENERIC_ON_POWER_UP_STATUS.equals(p.mOpcode)) {
            // The count is read from parameter offset 0 and the interval steps from offset 3; a
            // null from either load means the payload is unusable.
            PublishRetransmitCount countSteps = PublishRetransmitCount.load(p.mParameters, 0);
            PublishRetransmitIntervalSteps intervalSteps = PublishRetransmitIntervalSteps.load(p.mParameters, 3);

            if ((countSteps != null) && (intervalSteps != null) && mTransactions.containsKey(Integer.valueOf(MSG_POWER_ON_OFF))) {
                // Any message with this key still queued on the handler is discarded, so only this
                // response is delivered for the transaction.
                mHandler.removeMessages(MSG_POWER_ON_OFF);
                msg.what = MSG_POWER_ON_OFF;
                msg.obj = new GenericOnPowerUpParametersContainer(countSteps, intervalSteps);
                mHandler.sendMessage(msg);
            }
            
            return true;

        }
        return false;
    }


    /**
     * Runs callbacks on the main looper. The weak reference lets the client be collected while
     * messages are queued, in which case they are ignored.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<GenericPowerOnOffModelClient> mModel; // Weak reference used to prevent memory leaks

        MyHandler(GenericPowerOnOffModelClient model) {
            super(Looper.getMainLooper());
            mModel = new WeakReference<>(model);
        }

        @Override
        public void handleMessage(Message msg) {

            GenericPowerOnOffModelClient model = mModel.get();

            // The cast runs before the model check, so every message on this handler must carry a
            // GenericOnPowerUpParametersContainer.
            GenericOnPowerUpParametersContainer response = (GenericOnPowerUpParametersContainer) msg.obj;
            boolean noResponse = response.mTimeout;

            if (model != null) {

                switch (msg.what) {

                    case MSG_POWER_ON_OFF: {
                        // Removing the callback ends the transaction; a second message for the
                        // same key finds null and calls nothing.
                        GenericOnPowerUpStatusCallback callback = (GenericOnPowerUpStatusCallback)
                                model.mTransactions.remove(Integer.valueOf(msg.what));
                        if (callback != null) {
                            callback.onOnPowerUpStatus(noResponse, response.mDefault_Transition_Number_of_Steps,
                                    response.mDefault_Transition_Step_Resolution);
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Carries the parsed status fields to the handler; the no-argument form holds nulls and is
     * built with true.
     */
    private static class GenericOnPowerUpParametersContainer extends ModelClient.ParametersContainer {
        PublishRetransmitCount mDefault_Transition_Number_of_Steps = null;
        PublishRetransmitIntervalSteps mDefault_Transition_Step_Resolution = null;


        GenericOnPowerUpParametersContainer() {
            super(true);
        }


        GenericOnPowerUpParametersContainer(PublishRetransmitCount countSteps, PublishRetransmitIntervalSteps intervalSteps) {
            super(false);
            mDefault_Transition_Number_of_Steps = countSteps;
            mDefault_Transition_Step_Resolution = intervalSteps;
        }

    }


    public interface GenericOnPowerUpStatusCallback {
        void onOnPowerUpStatus(boolean noResponse,
                               PublishRetransmitCount countSteps,
                               PublishRetransmitIntervalSteps intervalSteps);
    }
}
