/*
 * Data for one TCP client entry: its display name, remote host and port, local host and port, an
 * IP protocol value and a random flag. Each entry also holds its own receive and send formats and
 * its own display, send and debug config objects. equals is not overridden here, so
 * TCPClientActivity compares entries by remote host and the two ports.
 */
package cn.zenmerel.networkdebug.TCP.TCPClient;

import cn.zenmerel.networkdebug.Config.DebugModelBean;
import cn.zenmerel.networkdebug.Config.SendConfigBean;
import cn.zenmerel.networkdebug.Config.ShowConfigBean;
import cn.zenmerel.networkdebug.Global.Global;

public class TCPClientBean {
    /**
     * Not set by the constructor, so it starts false until setRandom is called.
     */
    private boolean isRandom;
    private String clientName;
    private String remoteHost;
    /**
     * Remote and local ports are plain ints with no range check in this class.
     */
    private int remotePort;
    private int localPort;
    private String localHost;
    private int ipProtocol;
    private int receiveFormat;
    private int sendFormat;
    private ShowConfigBean showConfigBean;
    private SendConfigBean sendConfigBean;
    private DebugModelBean debugModelBean;
    /**
     * Only the connection settings come from the caller. Both formats start at Global.HEX, and
     * each new bean gets fresh config objects, so no two beans built here share display, send or
     * debug settings.
     */
    public TCPClientBean(String clientName, String remoteHost, int remotePort, int localPort, String localHost, int ipProtocol) {
        this.clientName = clientName;
        this.remoteHost=remoteHost;
        this.remotePort = remotePort;
        this.localPort=localPort;
        this.localHost=localHost;
        this.ipProtocol=ipProtocol;

        this.receiveFormat = Global.HEX;
        this.sendFormat = Global.HEX;
        this.showConfigBean=new ShowConfigBean();
        this.sendConfigBean=new SendConfigBean();
        this.debugModelBean=new DebugModelBean();
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }
    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public DebugModelBean getDebugModelBean() {
        return debugModelBean;
    }

    /**
     * Setters replace the config object outright, so a caller still holding the old one no longer
     * affects this bean.
     */
    public void setDebugModelBean(DebugModelBean debugModelBean) {
        this.debugModelBean = debugModelBean;
    }

    public int getReceiveFormat() {
        return receiveFormat;
    }

    /**
     * Format setters accept any int; the constructor default is Global.HEX.
     */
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

    public void setShowConfigBean(ShowConfigBean showConfigBean) {
        this.showConfigBean = showConfigBean;
    }

    public SendConfigBean getSendConfigBean() {
        return sendConfigBean;
    }

    public void setSendConfigBean(SendConfigBean sendConfigBean) {
        this.sendConfigBean = sendConfigBean;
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

    public boolean isRandom() {
        return isRandom;
    }

    public void setRandom(boolean random) {
        isRandom = random;
    }
}
