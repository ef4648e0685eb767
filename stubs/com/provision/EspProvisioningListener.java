/* Stand-in for the Wi-Fi provisioning library's (com.provision) listener of a provisioning run. */
package com.provision;

public interface EspProvisioningListener {
    void onStart();

    void onResponse(EspProvisioningResult result);

    void onStop();

    void onError(Exception e);
}
