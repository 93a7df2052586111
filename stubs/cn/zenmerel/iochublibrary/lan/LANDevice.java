// Stand-in for the IoCHub SDK's LANDevice (the SDK can't be had), written for this project.
package cn.zenmerel.iochublibrary.lan;

/**
 * Stands in for the IoCHub SDK's scanned node: the stand-in reports the other nodes online at the
 * relay.
 */
public class LANDevice {
    private final String nodeID;

    public LANDevice(String nodeID) {
        this.nodeID = nodeID;
    }

    public String getNodeID() {
        return nodeID;
    }
}
