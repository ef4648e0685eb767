/*
 * Stand-in for the Wi-Fi provisioning library's (com.provision) request: the network's SSID, BSSID
 * and password and the reserved bytes handed to the device. The AES key is taken and not used (the
 * stand-in sends nothing off this machine and encrypts nothing).
 */
package com.provision;

import android.content.Context;

public class EspProvisioningRequest {
    final byte[] ssid, bssid, password, reservedData;

    private EspProvisioningRequest(Builder b) {
        ssid = b.ssid;
        bssid = b.bssid;
        password = b.password;
        reservedData = b.reservedData;
    }

    public static class Builder {
        private byte[] ssid, bssid, password, reservedData;

        public Builder(Context context) {
        }

        public Builder setSSID(byte[] ssid) {
            this.ssid = ssid;
            return this;
        }

        public Builder setBSSID(byte[] bssid) {
            this.bssid = bssid;
            return this;
        }

        public Builder setPassword(byte[] password) {
            this.password = password;
            return this;
        }

        public Builder setAESKey(byte[] key) {
            return this;
        }

        public Builder setReservedData(byte[] reservedData) {
            this.reservedData = reservedData;
            return this;
        }

        public EspProvisioningRequest build() {
            return new EspProvisioningRequest(this);
        }
    }
}
