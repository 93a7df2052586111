/*
 * Holds one UDP client's settings: name, target host and port, local host and port, IP protocol
 * and a random-port flag, plus receive and send formats and three per-client config objects. Name,
 * target host, target port and local port have no setters, so changing them means building a new
 * bean, as the list screen does when it replaces an entry on modify.
 */
package cn.zenmerel.networkdebug.UDP.UDPClient;

import cn.zenmerel.networkdebug.Config.DebugModelBean;
import cn.zenmerel.networkdebug.Config.SendConfigBean;
import cn.zenmerel.networkdebug.Config.ShowConfigBean;
import cn.zenmerel.networkdebug.Global.Global;

public class UDPClientBean {
    private String clientName;

    private String targetHost;

    private int targetPort;

    private int localPort;

    private String localHost;

    /**
     * Stays false unless setRandom is called after construction, because the constructor does not
     * take this value.
     */
    private boolean isRandom = false;

    /**
     * Both formats start as Global.HEX in the constructor and change only through their setters.
     */
    private int receiveFormat;

    private int sendFormat;

    private int ipProtocol;

    private ShowConfigBean showConfigBean;

    private SendConfigBean sendConfigBean;

    private DebugModelBean debugModelBean;

    public UDPClientBean(String clientName, String targetHost, int targetPort, int localPort, String localHost, int ipProtocol) {
        this.clientName = clientName;
        this.targetHost = targetHost;
        this.targetPort = targetPort;
        this.localPort = localPort;
        this.localHost = localHost;
        this.ipProtocol = ipProtocol;

        this.receiveFormat = Global.HEX;
        this.sendFormat = Global.HEX;

        // Each bean gets its own new config objects, so settings made for one client do not affect
        // another.
        showConfigBean = new ShowConfigBean();
        sendConfigBean = new SendConfigBean();
        debugModelBean = new DebugModelBean();
    }

    public String getClientName() {
        return clientName;
    }

    public String getTargetHost() {
        return targetHost;
    }

    public int getLocalPort() {
        return localPort;
    }

    public int getTargetPort() {
        return targetPort;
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

    /**
     * Returns the bean's own field rather than a copy, so callers change this client's settings in
     * place.
     */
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

    public String getLocalHost() {
        return localHost;
    }

    public void setLocalHost(String localHost) {
        this.localHost = localHost;
    }

    public int getIpProtocol() {
        return ipProtocol;
    }

    public void setIpProtocol(int ipProtocol) {
        this.ipProtocol = ipProtocol;
    }
}
