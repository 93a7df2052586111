package cn.zenmerel.networkdebug.Config;

// Empty: its only caller, UDPMulticastSocket, declares a field of this type and never uses it.
public class IPInfoBean {
}
