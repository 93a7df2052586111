/*
 * Wraps Android debug logging with a general tag plus one tag per network mode, each with its own
 * on/off flag, so a mode's output can be filtered by tag or silenced. Each method logs msg at
 * debug level only when its flag is set.
 */
package cn.zenmerel.networkdebug.Utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "NetWorkDebug";
    private static final String TCP_CLIENT_TAG = "TCPClient";
    private static final String TCP_SERVER_TAG = "TCPServer";
    private static final String UDP_CLIENT_TAG = "UDPClient";
    private static final String UDP_SERVER_TAG = "UDPServer";
    private static final String UDP_MULTICAST_TAG = "UDPMulticast";
    private static final String IoCHub_CLIENT_TAG = "IoCHubClient";
    /**
     * All flags start true and nothing in this class changes them, so every call here logs.
     * Turning a mode off means editing its initial value.
     */
    private static boolean isDebug = true;          //本地调试打印
    private static boolean isTCPClient = true;      //打开/关闭 ‘TCPClient’ 模式日志打印
    private static boolean isTCPServer = true;      //打开/关闭 ‘TCPServer’ 模式日志打印
    private static boolean isUDPClient = true;      //打开/关闭 ‘UDPClient’ 模式日志打印
    private static boolean isUDPServer = true;      //打开/关闭 ‘UDPServer’ 模式日志打印
    private static boolean isUDPMulticast = true;   //打开/关闭 ‘UDPMulticast’ 模式日志打印
    private static boolean isIoCHubClient = true;   //打开/关闭 'IoCHubClient' 模式日志打印


    public static void d(String msg){
        if (isDebug)
            Log.d(TAG, msg);
    }

    public static void tcpClientLog(String msg){
        if(isTCPClient) Log.d(TCP_CLIENT_TAG, msg);
    }

    public static void tcpServerLog(String msg){
        if(isTCPServer) Log.d(TCP_SERVER_TAG, msg);
    }

    public static void udpClientLog(String msg){
        if(isUDPClient) Log.d(UDP_CLIENT_TAG, msg);
    }

    public static void udpServerLog(String msg){
        if(isUDPServer) Log.d(UDP_SERVER_TAG, msg);
    }

    public static void udpMulticastLog(String msg){
        if(isUDPMulticast) Log.d(UDP_MULTICAST_TAG, msg);
    }

    public static void IoCHubClientLog(String msg) {
        if(isIoCHubClient) Log.d(IoCHub_CLIENT_TAG, msg);
    }
}
