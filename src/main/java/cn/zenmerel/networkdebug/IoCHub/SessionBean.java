/*
 * Holds one session's identity and its per-session settings. The node ID and session ID are fixed
 * at construction, while the communication type, state, and receive and send formats can change.
 * Each bean creates its own show, send and debug-model configuration objects, and the getters
 * return those same objects, so changes made through them stay in the bean.
 */
package cn.zenmerel.networkdebug.IoCHub;

import cn.zenmerel.networkdebug.Config.DebugModelBean;
import cn.zenmerel.networkdebug.Config.SendConfigBean;
import cn.zenmerel.networkdebug.Config.ShowConfigBean;
import cn.zenmerel.networkdebug.Global.Global;

/**
 * 内容摘要 会话实体类
 */

public class SessionBean {
    private String nodeID;
    private int sessionID;
    private int commType;
    private int state;

    private int receiveFormat;
    private int sendFormat;
    private ShowConfigBean showConfigBean;
    private SendConfigBean sendConfigBean;
    private DebugModelBean debugModelBean;

    public SessionBean(String nodeID, int sessionID, int commType) {
        this.nodeID=nodeID;
        this.sessionID=sessionID;
        this.commType=commType;
        // A new session starts in state 0, which SessionAdapter shows as normal; -1 is the value
        // read as an error. Both data formats start as Global.HEX.
        this.state=0;
        this.receiveFormat=Global.HEX;
        this.sendFormat=Global.HEX;
        this.showConfigBean=new ShowConfigBean();
        this.sendConfigBean=new SendConfigBean();
        this.debugModelBean=new DebugModelBean();
    }

    public String getNodeID() {
        return nodeID;
    }

    public int getSessionID() {
        return sessionID;
    }

    public int getCommType() {
        return commType;
    }

    public void setCommType(int commType) {
        this.commType = commType;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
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
}
