/*
 * Holds one TCP server entry: its display name, the local host and port to listen on, an IP
 * protocol value, the formats for received and sent data, and three config objects for display,
 * sending and debug options. The constructor sets both formats to Global.HEX and gives each entry
 * its own new config objects. Those objects have getters but no setters, so their references stay
 * fixed and callers change their contents in place.
 */
package cn.zenmerel.networkdebug.TCP.TCPServer;

import cn.zenmerel.networkdebug.Config.DebugModelBean;
import cn.zenmerel.networkdebug.Config.SendConfigBean;
import cn.zenmerel.networkdebug.Config.ShowConfigBean;
import cn.zenmerel.networkdebug.Global.Global;

public class TCPServerBean {

    private String serverName;//Server Name
    private String localHost;//Local IP
    /**
     * The constructor does not set this flag, so it starts false until setRandom is called.
     */
    private boolean isRandom;//Local IP is Random
    private int localPort;//Local Port
    /**
     * These start as Global.HEX and take any int through their setters, with no check.
     */
    private int receiveFormat;
    private int sendFormat;
    private int ipProtocol;//IP protocol

    /**
     * Each entry owns its three config objects; their references never change after construction,
     * though their contents may.
     */
    private ShowConfigBean showConfigBean;
    private SendConfigBean sendConfigBean;
    private DebugModelBean debugModelBean;

    public TCPServerBean(String serverName, String localHost, int localPort, int ipProtocol) {
        this.serverName = serverName;
        this.localHost = localHost;
        this.localPort = localPort;
        // The IP protocol value is stored as given, with no check.
        this.ipProtocol = ipProtocol;

        this.receiveFormat = Global.HEX;
        this.sendFormat = Global.HEX;

        this.showConfigBean = new ShowConfigBean();
        this.sendConfigBean = new SendConfigBean();
        this.debugModelBean = new DebugModelBean();
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getLocalHost() {
        return localHost;
    }

    public void setLocalHost(String localHost) {
        this.localHost = localHost;
    }

    public boolean isRandom() {
        return isRandom;
    }

    public void setRandom(boolean random) {
        isRandom = random;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public int getReceiveFormat() {
        return receiveFormat;
    }

    public void setReceiveFormat(int receiveFormat) {
        this.receiveFormat = receiveFormat;
    }

    public int getSendFormat() {
        return sendFormat;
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
