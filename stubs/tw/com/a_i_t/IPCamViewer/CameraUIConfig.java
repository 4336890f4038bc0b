/*
 * Stand-in for the camera chip vendor's listing client (tw.com.a_i_t.IPCamViewer), which no
 * registry serves: the one member the app calls. This replacement has no Wi-Fi Direct (P2P)
 * link, so there is never a P2P address and the app reaches the camera as the Wi-Fi gateway.
 */
package tw.com.a_i_t.IPCamViewer;

public class CameraUIConfig {

    /** The camera's address on a Wi-Fi Direct link: none here, so null. */
    public static String getP2pIp() {
        return null;
    }
}
