/*
 * Holds one UDP server configuration: a display name, local host and port, an IP protocol value,
 * and per-server display, send and debug settings. Name, host and port are fixed when the bean is
 * built, while the two data formats, the protocol and the random flag can be changed later through
 * setters.
 */
package cn.zenmerel.networkdebug.UDP.UDPServer;

import cn.zenmerel.networkdebug.Config.DebugModelBean;
import cn.zenmerel.networkdebug.Config.SendConfigBean;
import cn.zenmerel.networkdebug.Config.ShowConfigBean;
import cn.zenmerel.networkdebug.Global.Global;

public class UDPServerBean {

    private String name;
    private String localHost;
    private int localPort;
    private int ipProtocol;

    /**
     * Stays false until setRandom is called, since the constructor does not set it.
     */
    private boolean isRandom;

    private int receiveFormat;
    private int sendFormat;

    private ShowConfigBean showConfigBean;
    private SendConfigBean sendConfigBean;
    private DebugModelBean debugModelBean;

    public UDPServerBean(String name, String localHost, int localPort, int ipProtocol){
        this.name = name;
        this.localHost = localHost;
        this.localPort = localPort;
        this.ipProtocol = ipProtocol;
        receiveFormat = Global.HEX;
        sendFormat = Global.HEX;

        // Each server gets its own settings objects, so changing one server's display, send or
        // debug settings leaves every other server's unchanged.
        showConfigBean = new ShowConfigBean();
        sendConfigBean = new SendConfigBean();
        debugModelBean = new DebugModelBean();
    }

    public String getName() {
        return name;
    }

    public String getLocalHost() {
        return localHost;
    }

    public int getLocalPort() {
        return localPort;
    }

    public boolean isRandom() {
        return isRandom;
    }

    public void setRandom(boolean random) {
        isRandom = random;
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

    public int getIpProtocol() {
        return ipProtocol;
    }

    public void setIpProtocol(int ipProtocol) {
        this.ipProtocol = ipProtocol;
    }
}
