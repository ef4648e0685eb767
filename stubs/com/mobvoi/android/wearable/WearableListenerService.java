/*
 * Stand-in for the wearable SDK's WearableListenerService (com.mobvoi.android.wearable), which is
 * not served: a plain Service to which the watch's messages are delivered through
 * onMessageReceived. No watch companion binds to it here.
 */
package com.mobvoi.android.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
