/* Stand-in for the wearable SDK's Api (com.mobvoi.android.common.api): names an API a client asks for. */
package com.mobvoi.android.common.api;

public final class Api {
    final String name;

    public Api(String name) {
        this.name = name;
    }
}
