// Stand-in for the mesh library's provisioning states (not served here): the states NrfMesh tells apart.
package no.nordicsemi.android.mesh.provisionerstates;

public class ProvisioningState {
    public enum States {
        PROVISIONING_INVITE,
        PROVISIONING_CAPABILITIES,
        PROVISIONING_AUTHENTICATION_OUTPUT_OOB_WAITING,
        PROVISIONING_COMPLETE,
        PROVISIONING_FAILED;

        public int getState() {
            return ordinal();
        }
    }
}
