/*
 * Stand-in for the wearable SDK's MobvoiApiClient (com.mobvoi.android.common.api), which is not
 * served. A plain client: it records the APIs asked for and its connection; no watch companion
 * is reached (the device itself is not rebuilt).
 */
package com.mobvoi.android.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobvoiApiClient {
    final Context context;
    final List<Api> apis;
    boolean connected;

    MobvoiApiClient(Context context, List<Api> apis) {
        this.context = context;
        this.apis = apis;
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public static class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public MobvoiApiClient build() {
            return new MobvoiApiClient(context, apis);
        }
    }
}
