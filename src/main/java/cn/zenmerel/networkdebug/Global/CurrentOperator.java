/*
 * Static registry shared across the app: for each channel kind (TCP client, TCP server, UDP
 * client, UDP server, UDP multicast) it holds a list of beans plus one "current" bean, and it also
 * holds a single session bean. Each list getter returns the list object itself, not a copy, so
 * adding or removing through it changes the list every other caller sees. The "current" fields
 * start as null and stay null until their setter runs, so readers must handle null. All fields are
 * public, so a write straight to a field has the same effect as going through its setter.
 */
package cn.zenmerel.networkdebug.Global;

import cn.zenmerel.networkdebug.IoCHub.SessionBean;
import cn.zenmerel.networkdebug.TCP.TCPClient.TCPClientBean;
import cn.zenmerel.networkdebug.TCP.TCPServer.TCPServerBean;
import cn.zenmerel.networkdebug.UDP.UDPClient.UDPClientBean;
import cn.zenmerel.networkdebug.UDP.UDPMulticast.UDPMulticastBean;
import cn.zenmerel.networkdebug.UDP.UDPServer.UDPServerBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：记录当前对象的list
 */
public class CurrentOperator {
    /**
     * The list is created once when the class loads, so the field and getTCPClientBeanList always
     * refer to the same object.
     */
    public static List<TCPClientBean> TCPClientBeanList = new ArrayList<>();
    /**
     * Null until setTcpClientBean is called, and it is set back to null if the setter is passed
     * null.
     */
    public static TCPClientBean tcpClientBean = null;

    public static List<TCPServerBean> TCPServerBeanList = new ArrayList<>();
    public static TCPServerBean tcpServerBean = null;

    public static List<UDPClientBean> UDPClientBeanList = new ArrayList<>();
    public static UDPClientBean udpClientBean = null;

    public static List<UDPServerBean> UDPServerBeanList = new ArrayList<>();
    public static UDPServerBean udpServerBean = null;

    public static List<UDPMulticastBean> UDPMulticastBeanList = new ArrayList<>();
    public static UDPMulticastBean udpMulticastBean = null;

    /**
     * Holds only one session at a time; each call to setSessionBean replaces the previous one.
     */
    public static SessionBean sessionBean = null;

    public static List<TCPClientBean> getTCPClientBeanList() {
        return TCPClientBeanList;
    }

    public static TCPClientBean getTcpClientBean() {
        return tcpClientBean;
    }

    public static void setTcpClientBean(TCPClientBean tcpClientBean) {
        CurrentOperator.tcpClientBean = tcpClientBean;
    }

    public static List<TCPServerBean> getTCPServerBeanList() {
        return TCPServerBeanList;
    }

    public static TCPServerBean getTcpServerBean() {
        return tcpServerBean;
    }

    public static void setTcpServerBean(TCPServerBean tcpServerBean) {
        CurrentOperator.tcpServerBean = tcpServerBean;
    }

    public static List<UDPClientBean> getUDPClientBeanList() {
        return UDPClientBeanList;
    }

    public static UDPClientBean getUdpClientBean() {
        return udpClientBean;
    }

    public static void setUdpClientBean(UDPClientBean udpClientBean) {
        CurrentOperator.udpClientBean = udpClientBean;
    }

    public static List<UDPServerBean> getUDPServerBeanList() {
        return UDPServerBeanList;
    }

    public static UDPServerBean getUdpServerBean() {
        return udpServerBean;
    }

    public static void setUdpServerBean(UDPServerBean udpServerBean) {
        CurrentOperator.udpServerBean = udpServerBean;
    }

    public static List<UDPMulticastBean> getUDPMulticastBeanList() {
        return UDPMulticastBeanList;
    }

    public static UDPMulticastBean getUDPMulticastBean() {
        return udpMulticastBean;
    }

    public static void setUdpMulticastBean(UDPMulticastBean udpMulticastBean) {
        CurrentOperator.udpMulticastBean = udpMulticastBean;
    }

    public static SessionBean getSessionBean() {
        return sessionBean;
    }

    public static void setSessionBean(SessionBean sessionBean) {
        CurrentOperator.sessionBean = sessionBean;
    }
}
