/*
 * Receives messages from a paired wearable through the Mobvoi API and rebroadcasts their payload
 * as text. The API client is connected in onCreate and disconnected in onDestroy. Each message's
 * bytes are decoded as UTF-8 and sent through setText under the "receive" key.
 */
package com.google.ohh.component;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mobvoi.android.common.api.MobvoiApiClient;
import com.mobvoi.android.wearable.MessageEvent;
import com.mobvoi.android.wearable.Wearable;
import com.mobvoi.android.wearable.WearableListenerService;

import java.nio.charset.StandardCharsets;

public class WearService extends WearableListenerService {
    public static final String INTENT_TAG = "com.mobvoi.android.test.FunctionTestActivity";
    private MobvoiApiClient client;

    /**
     * Sends a broadcast with action INTENT_TAG that carries the text under the given key, so any
     * receiver registered for that action gets it.
     */
    public static void setText(Context context, String label, String text){
        Intent intent = new Intent(INTENT_TAG);
        Bundle bundle = new Bundle();
        bundle.putString(label, text);
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        client = new MobvoiApiClient.Builder(this).addApi(Wearable.API).build();
        client.connect();
    }

    @Override
    public void onDestroy() {
        client.disconnect();
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent){
        // Messages without a payload are ignored.
        if (messageEvent != null && messageEvent.getData() != null){
            setText(this, "receive", "" + new String(messageEvent.getData(), StandardCharsets.UTF_8));
        }
    }
}
