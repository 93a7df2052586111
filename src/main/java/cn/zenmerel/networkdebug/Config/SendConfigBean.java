/*
 * Stores one channel's send mode, interval and file path. The comm screen reads it each time
 * sending starts, and the send config callbacks write it, clearing path in the single and interval
 * modes.
 */
package cn.zenmerel.networkdebug.Config;

import cn.zenmerel.networkdebug.Global.Global;

/**
 * How a channel sends. model: 0 single, 1 repeated every interval ms, 2 the file at path; a new
 * channel sends once.
 */
public class SendConfigBean {
    private int model = Global.SEND_SINGLE;
    private int interval = 1000;
    private String path;

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
