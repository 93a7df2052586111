/*
 * Stores how one channel handles received data. The comm screen reads the model on every receive
 * and log entry, and appends to compareFileName in model 3. All three values are replaced together
 * when the show config dialog returns.
 */
package cn.zenmerel.networkdebug.Config;

import cn.zenmerel.networkdebug.Global.Global;

/**
 * How a channel shows received data. model: 1 append at end, 2 clear, 3 save to file, 4 counting;
 * a new channel appends.
 */
public class ShowConfigBean {
    private int model = Global.SHOW_1000_END;
    // The name typed by the user, and that name with ".txt" that the data is written to.
    private String fileName;
    private String compareFileName;

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getCompareFileName() {
        return compareFileName;
    }

    public void setCompareFileName(String compareFileName) {
        this.compareFileName = compareFileName;
    }
}
