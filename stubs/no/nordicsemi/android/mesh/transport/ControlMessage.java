// Stand-in for the mesh library's transport control message (not served here): only named by the block acknowledgement callbacks, which this stand-in never makes (it sends no segmented messages).
package no.nordicsemi.android.mesh.transport;

public class ControlMessage {
}
