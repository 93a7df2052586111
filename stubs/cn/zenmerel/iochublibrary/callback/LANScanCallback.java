// Stand-in for the IoCHub SDK's LANScanCallback (the SDK can't be had), written for this project.
package cn.zenmerel.iochublibrary.callback;

import cn.zenmerel.iochublibrary.lan.LANDevice;

import java.util.ArrayList;

/**
 * Stands in for the IoCHub SDK's node scan callback; called once per scan on a background thread.
 */
public interface LANScanCallback {
    void onScanResult(ArrayList<LANDevice> devices);
}
