/*
 * Holds one channel's debug model, which the comm screen reads in loadView to show or hide its
 * send area and which the menu callback writes.
 */
package cn.zenmerel.networkdebug.Config;

/**
 * debugModel: 0 the send area is shown, 1 it is hidden; a new channel shows it.
 */
public class DebugModelBean {
    private int debugModel = 0;

    public int getDebugModel() {
        return debugModel;
    }

    public void setDebugModel(int debugModel) {
        this.debugModel = debugModel;
    }
}
