/*
 * Holds one multicast entry: its name, group host, port, loopback flag and TTL, whether the port
 * was drawn at random, the send and receive display formats, and its own display, send and
 * debug-mode settings objects. Host and port are the pair UDPMulticastActivity compares to detect
 * duplicates, and the create dialog builds a new instance on every confirm, including edits.
 */
package cn.zenmerel.networkdebug.UDP.UDPMulticast;

import cn.zenmerel.networkdebug.Config.DebugModelBean;
import cn.zenmerel.networkdebug.Config.SendConfigBean;
import cn.zenmerel.networkdebug.Config.ShowConfigBean;
import cn.zenmerel.networkdebug.Global.Global;

public class UDPMulticastBean {
    private String name;
    private int multicastPort;
    /**
     * False unless set; the create dialog calls setRandom after construction to mark a port it
     * drew itself.
     */
    private boolean isRandom = false;

    private String multicastHost;
    private boolean isLoopback;
    private int ttl;

    // 该组播的接收显示格式
    private int receiveFormat;
    // 该组播的发送显示格式
    private int sendFormat;

    // 显示配置
    private ShowConfigBean showConfigBean;
    // 发送配置
    private SendConfigBean sendConfigBean;
    // 调试模式配置
    private DebugModelBean debugModelBean;

    public UDPMulticastBean(String name, int multicastPort, String multicastHost, boolean isLoopback, int ttl) {
        this.name = name;
        this.multicastPort = multicastPort;
        this.multicastHost = multicastHost;
        this.isLoopback = isLoopback;
        this.ttl = ttl;

        // Each new entry starts with both formats set to Global.HEX and with settings objects
        // created here, so no two entries start out sharing settings.
        receiveFormat = Global.HEX;
        sendFormat = Global.HEX;
        showConfigBean = new ShowConfigBean();
        sendConfigBean = new SendConfigBean();
        debugModelBean = new DebugModelBean();
    }

    /**
     * There is no setter for the port; changing it means building a new bean, as the dialog does
     * on confirm.
     */
    public int getMulticastPort() {
        return multicastPort;
    }

    public int getReceiveFormat() {
        return receiveFormat;
    }

    public int getSendFormat() {
        return sendFormat;
    }

    public void setReceiveFormat(int receiveFormat) {
        this.receiveFormat = receiveFormat;
    }

    public void setSendFormat(int sendFormat) {
        this.sendFormat = sendFormat;
    }

    public ShowConfigBean getShowConfigBean() {
        return showConfigBean;
    }

    public SendConfigBean getSendConfigBean() {
        return sendConfigBean;
    }

    public DebugModelBean getDebugModelBean() {
        return debugModelBean;
    }

    public boolean isRandom() {
        return isRandom;
    }

    public void setRandom(boolean random) {
        isRandom = random;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isLoopback() {
        return isLoopback;
    }

    public void setLoopback(boolean loopback) {
        isLoopback = loopback;
    }

    public String getMulticastHost() {
        return multicastHost;
    }

    public void setMulticastHost(String multicastHost) {
        this.multicastHost = multicastHost;
    }

    public int getTtl() {
        return ttl;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }
}
