package com.telvevel.moble;

/**
 * Whether provisioning also hands the node the AppKey and a group id inside the provisioning
 * data (see Provisioner), and that group id.
 */
public class CustomProvisioning {
    private final boolean mSupported;
    private final int mGroupId;

    public CustomProvisioning(boolean supported) {
        mSupported = supported;
        mGroupId = Provisioner.getGroupId();
    }

    boolean isCustomProvisioningSupported() {
        return mSupported;
    }

    int getmGroupId() {
        return mGroupId;
    }
}
