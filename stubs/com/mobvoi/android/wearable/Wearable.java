/* Stand-in for the wearable SDK's Wearable (com.mobvoi.android.wearable): the wearable API's name. */
package com.mobvoi.android.wearable;

import com.mobvoi.android.common.api.Api;

public class Wearable {
    public static final Api API = new Api("Wearable.API");
}
