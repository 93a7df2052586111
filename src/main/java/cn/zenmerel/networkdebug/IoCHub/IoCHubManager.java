/*
 * Wraps the WCHIoCHubManager singleton in static methods and fans its events out to up to three
 * application callbacks. initIoCHub initializes the library, applies a fixed configuration and
 * registers the one shared listener; sessions are then started, opened, written and closed through
 * thin pass-through methods, and stopIoCHub and deInitIoCHub end the lifecycle. The three static
 * callback slots are the only shared state, read by the listener on each event, so each event
 * reaches whichever registered callbacks declare it. Library error codes are turned into readable
 * text by getErrorInfo for logging.
 */
package cn.zenmerel.networkdebug.IoCHub;

import cn.zenmerel.iochublibrary.WCHIoCHubManager;
import cn.zenmerel.iochublibrary.callback.EventListener;
import cn.zenmerel.iochublibrary.callback.LANScanCallback;
import cn.zenmerel.iochublibrary.config.AccessMode;
import cn.zenmerel.iochublibrary.config.InitConfig;
import cn.zenmerel.iochublibrary.error.IoCHubException;
import cn.zenmerel.networkdebug.MyApplication;
import cn.zenmerel.networkdebug.Utils.LogUtil;
import cn.zenmerel.networkdebug.callback.PackageDealCallback;

import java.util.Arrays;

/**
 * Holds no instance state; every member is static, so one set of callbacks serves the whole
 * process.
 */
public class IoCHubManager {
    /**
     * Receives connection lifecycle events only (start, open, transfer type, exception, close,
     * global exception), never session data.
     */
    private static BuildConnectCallback buildConnectCallback;
    /**
     * Receives session data, session exceptions and closes; setting a new callback replaces the
     * previous one, and null stops delivery.
     */
    private static PackageDealCallback packageDealCallback;
    /**
     * Receives every event, including data, in addition to whichever narrower callback also
     * handles it.
     */
    private static IoCHubAllCallback ioCHubAllCallback;

    /**
     * The single listener handed to the library; each method checks each slot for null at call
     * time, so callbacks may be set or cleared after registration and take effect on the next
     * event.
     */
    private static final EventListener eventListener = new EventListener() {
        @Override
        public void onStartResult(boolean result, int errorCode) {
            // Both callbacks get the same arguments in a fixed order: the narrow callback first,
            // then the catch-all.
            if (buildConnectCallback != null) buildConnectCallback.onStartResult(result, errorCode);
            if (ioCHubAllCallback != null) ioCHubAllCallback.onStartResult(result, errorCode);
        }

        @Override
        public void onSessionOpenSuccess(int sessionID, String nodeID) {
            if (buildConnectCallback != null) buildConnectCallback.onSessionOpenSuccess(sessionID, nodeID);
            if (ioCHubAllCallback != null) ioCHubAllCallback.onSessionOpenSuccess(sessionID, nodeID);
        }

        @Override
        public void onSessionOpenFailure(String nodeID, int errorCode) {
            if (buildConnectCallback != null) buildConnectCallback.onSessionOpenFailure(nodeID, errorCode);
            if (ioCHubAllCallback != null) ioCHubAllCallback.onSessionOpenFailure(nodeID, errorCode);
        }

        // Reads up to the announced length into a fresh buffer and forwards the bytes read to the
        // data listeners.
        @Override
        public void onSessionRead(int sessionID, int dataLen) {
            //数据读取
            byte[] dataBuf = new byte[dataLen];
            int readLen;
            try {
                readLen = WCHIoCHubManager.getInstance().sessionRead(sessionID, dataBuf, dataLen);
                // A zero-length read, or an error value, delivers nothing to the listeners.
                if (readLen > 0) {
                    // Trims the buffer so listeners see exactly the bytes read: with dataLen 1024
                    // and readLen 600, listeners get a 600-byte array.
                    if (readLen < dataLen) dataBuf = Arrays.copyOf(dataBuf, readLen);
                    // Both listeners receive the same array instance, so a change made by one is
                    // visible to the other.
                    if (packageDealCallback != null) packageDealCallback.onSessionData(sessionID, dataBuf);
                    if (ioCHubAllCallback != null) ioCHubAllCallback.onSessionData(sessionID, dataBuf);
                }
            } catch (IoCHubException e) {
                // A failed read is only printed; no callback learns of it.
                e.printStackTrace();
            }
        }

        @Override
        public void onSessionTransferType(int sessionID, int transferType) {
            if (buildConnectCallback != null) buildConnectCallback.onSessionTransferType(sessionID, transferType);
            if (ioCHubAllCallback != null) ioCHubAllCallback.onSessionTransferType(sessionID, transferType);
        }

        @Override
        public void onSessionException(int sessionID) {

            // Unlike the other events, exceptions and closes go to all three slots, since the data
            // handler must also know its session ended.
            if (packageDealCallback != null) packageDealCallback.onSessionException(sessionID);
            if (buildConnectCallback != null) buildConnectCallback.onSessionException(sessionID);
            if (ioCHubAllCallback != null) ioCHubAllCallback.onSessionException(sessionID);
        }

        @Override
        public void onSessionClose(int sessionID, String nodeID) {
            if (packageDealCallback != null) packageDealCallback.onSessionClose(sessionID, nodeID);
            if (buildConnectCallback != null) buildConnectCallback.onSessionClose(sessionID, nodeID);
            if (ioCHubAllCallback != null) ioCHubAllCallback.onSessionClose(sessionID, nodeID);
        }

        @Override
        public void onException(int code) {
            // Logged through getErrorInfo before forwarding, so the log shows text for known codes
            // and the bare number otherwise.
            LogUtil.IoCHubClientLog("onException:" + getErrorInfo(code));
            if (buildConnectCallback != null) buildConnectCallback.onException(code);
            if (ioCHubAllCallback != null) ioCHubAllCallback.onException(code);
        }
    };

    //初始化
    public static boolean initIoCHub() {
        //初始化IoCHub
        int ret = WCHIoCHubManager.getInstance().init(MyApplication.getContext());
        // Any non-zero result from init is a failure; returning here skips configuration and
        // listener registration, so no events would be forwarded.
        if (ret != 0) {

            LogUtil.IoCHubClientLog("init error:" + getErrorInfo(ret));
            return false;
        }
        //配置IoCHub参数
        {
            // Allows 10 concurrent connections and 8 MiB (8 * 1024 * 1024 = 8 388 608 bytes) each
            // for the receive and send buffers.
            InitConfig config = new InitConfig.Builder()
                    .maxConnSize(10)    //最大连接数
                    .receiveBufferSize(8 * 1024 * 1024)
                    .sendBufferSize(8 * 1024 * 1024)
                    .build();
            // Runs after init because the configuration is applied to the already initialized
            // library.
            ret = WCHIoCHubManager.getInstance().setConfig(config);
            if (ret != 0) {
                LogUtil.IoCHubClientLog("setConfig error:" + getErrorInfo(ret));
                return false;
            }
        }
        //注册IoCHub回调
        WCHIoCHubManager.getInstance().registerEventListener(eventListener);
        // True only when both init and setConfig returned 0 and the listener is registered.
        return true;
    }

    //设置设备类型
    public static int setAccessMode(AccessMode am) {
        // Returns the library's status code unchanged.
        return WCHIoCHubManager.getInstance().setAccessMode(am);
    }

    //设置Socket建立连接回调
    public static void setBuildConnectCallback(BuildConnectCallback callback) {
        buildConnectCallback = callback;
    }

    //设置Device接收处理回调
    public static void setPackageDealCallback(PackageDealCallback callback) {
        // Logged so the log shows when the data handler was swapped.
        LogUtil.IoCHubClientLog("设置packageDealCallback");
        packageDealCallback = callback;
    }

    //设置IoCHub全部事件回调
    public static void setIoCHubAllCallback(IoCHubAllCallback callback) {
        ioCHubAllCallback = callback;
    }

    //启动服务
    public static void startIoCHub() {
        //启动IoCHub
        try {
            // Connects to a fixed server address and port given as "host:port".
            WCHIoCHubManager.getInstance().start("203.0.113.10:38089");
        } catch (IoCHubException e) {
            // A failure thrown by start is reported through onStartResult(false, code), the same
            // method the listener uses, so callers handle every start outcome in one place.
            if (buildConnectCallback != null)
                buildConnectCallback.onStartResult(false, e.getErrorCode());
            if (ioCHubAllCallback != null)
                ioCHubAllCallback.onStartResult(false, e.getErrorCode());
        }
    }

    public static String getLocalID() {
        return WCHIoCHubManager.getInstance().getLocalID();
    }

    public static void scanLanNodes(int waitTime, LANScanCallback callback) {
        //扫描局域网内设备
        WCHIoCHubManager.getInstance().scanLanNodes(waitTime, callback);
    }

    /**
     * Unlike sessionWrite, the library exception propagates to the caller here.
     */
    public static void sessionOpen(String devID, String verifyCode) throws IoCHubException {
        WCHIoCHubManager.getInstance().sessionOpen(devID, verifyCode);
    }

    /**
     * Returns the library's count of bytes accepted, 0 when the send buffer overflowed (code 401),
     * or -2 for any other send exception.
     */
    public static int sessionWrite(int sessionID, byte[] data) {
        int ret;
        try {
            ret = WCHIoCHubManager.getInstance().sessionWrite(sessionID, data);
            // A short write is only logged; the unsent remainder is not resent here, which
            // sessionWrite2 does instead.
            if (ret != data.length) {
                LogUtil.IoCHubClientLog("sessionWrite 发送出错发送长度:" + ret + "数据长度:" + data.length);
            }
        } catch (IoCHubException e) {
            LogUtil.IoCHubClientLog("IoCHub发送异常:" + e.getErrorCode() + ":" + getErrorInfo(e.getErrorCode()));
            if (e.getErrorCode() == 401) {//发送缓冲区溢出
                return 0;
            }
            return -2;
        }
        return ret;
    }

    /**
     * Sends the whole array by writing the unsent tail repeatedly until all bytes are accepted or
     * an unrecoverable error occurs, and returns the bytes actually sent.
     */
    public static int sessionWrite2(int sessionId, byte[] sendData) {
        int sentlen = 0;
        int sendtry = 0;
        // The index advances only by what each call accepted; for 10 000 bytes with 6 000 accepted
        // first, the next call sends the 4 000-byte slice from index 6000.
        for (int i = 0; i < sendData.length; ) {
            int sendlen = sendData.length - i;
            try {
                sendtry = WCHIoCHubManager.getInstance().sessionWrite(sessionId,
                        Arrays.copyOfRange(sendData, i, sendlen + i));
                i = i + sendtry;
                sentlen = sentlen + sendtry;
                LogUtil.IoCHubClientLog("sessionWrite2 send len :" + sendtry);
                // Resetting after a successful write makes the retry limit count only consecutive
                // overflows.
                sendtry = 0;
            } catch (IoCHubException e) {
                LogUtil.IoCHubClientLog("sessionWrite2 error :" + getErrorInfo(e.getErrorCode()));
                if (e.getErrorCode() == 401) {//发送缓冲区溢出
                    // On a send-buffer overflow, waits 1 ms and retries; the 5000th consecutive
                    // overflow stops the loop, so at most 4999 retries, about five seconds of
                    // sleeping.
                    if (++sendtry < 5000) {
                        try {
                            Thread.sleep(1);
                            continue;
                        } catch (InterruptedException ex) {
                        }
                    }
                }
                // Reached for any error other than 401, after the retry limit, or when the sleep
                // is interrupted; bytes already sent stay counted.
                break;
            }
        }
        return sentlen;
    }

    /**
     * Throws the library exception instead of returning an error code.
     */
    public static int sessionWriteableLen(int sessionId) throws IoCHubException {
        return WCHIoCHubManager.getInstance().sessionWriteableLen(sessionId);
    }

    /**
     * Returns the library's status code unchanged.
     */
    public static int sessionClose(int sessionId) {
        return WCHIoCHubManager.getInstance().sessionClose(sessionId);
    }

    public static int getNATType() {
        return WCHIoCHubManager.getInstance().getNATType();
    }

    public static String getSDKVersion() {
        return WCHIoCHubManager.getInstance().getSDKVersion();
    }

    public static int getTransferType(int sessionId) {
        return WCHIoCHubManager.getInstance().getTransferType(sessionId);

    }

    public static int setConfig(InitConfig config) {
        return WCHIoCHubManager.getInstance().setConfig(config);

    }

    public static InitConfig getConfig() throws IoCHubException {
        return WCHIoCHubManager.getInstance().getConfig();

    }

    public static AccessMode getAccessMode() throws IoCHubException {
        return WCHIoCHubManager.getInstance().getAccessMode();
    }

    //停止服务
    public static void stopIoCHub() {
        WCHIoCHubManager.getInstance().stop();
    }

    //释放资源
    public static void deInitIoCHub() {
        // Intended to run after stopIoCHub; a later use needs initIoCHub again to re-register the
        // listener.
        WCHIoCHubManager.getInstance().deInit();
    }

    /**
     * 声明IoCHubAllCallback接口，提供Call回调
     */
    public interface IoCHubAllCallback {
        void onStartResult(boolean result, int errorCode);

        void onSessionOpenSuccess(int sessionID, String nodeID);

        void onSessionOpenFailure(String nodeID, int errorCode);

        void onSessionData(int sessionID, byte[] data);

        void onSessionTransferType(int sessionID, int transferType);

        void onSessionException(int sessionID);

        void onSessionClose(int sessionID, String nodeID);

        void onException(int code);
    }

    /**
     * Connection-only callback; has no data method, so session payloads never reach it.
     */
    public interface BuildConnectCallback {
        void onStartResult(boolean result, int errorCode);

        void onSessionOpenSuccess(int sessionID, String nodeID);

        void onSessionOpenFailure(String nodeID, int errorCode);

        void onSessionTransferType(int sessionID, int transferType);

        void onSessionException(int sessionID);

        void onSessionClose(int sessionID, String nodeID);

        void onException(int code);
    }

    /**
     * Maps a known library error code to a fixed message; any other code falls through to its
     * decimal text, so getErrorInfo(999) returns "999". Code 401, the send-buffer overflow, is the
     * one that sessionWrite and sessionWrite2 also test for directly.
     */
    public static String getErrorInfo(int code) {
        String info;
        switch (code) {
            case 100:
                info = "正在注册连接";
                break;
            case 101:
                info = "设备已注册";
                break;
            case 102:
                info = "注册失败";
                break;
            case 103:
                info = "登录失败";
                break;
            case 104:
                info = "连接通信服务失败";
                break;
            case 105:
                info = "服务异常(需要重试)";
                break;
            case 106:
                info = "设备认证超时";
                break;
            case 107:
                info = "获取本机标识失败";
                break;
            case 108:
                info = "上报NAT类型失败";
                break;
            case 109:
                info = "输入IP及端口格式不正确";
                break;
            case 200:
                info = "设备未注册";
                break;
            case 201:
                info = "正在进行局域网发现";
                break;
            case 202:
                info = "广播端口被占用";
                break;
            case 203:
                info = "未初始化IoCHub库";
                break;
            case 204:
                info = "本机局域网发现不可用";
                break;
            case 205:
                info = "局域网扫描结束";
                break;
            case 300:
                info = "会话已存在";
                break;
            case 301:
                info = "会话连接数已达上限";
                break;
            case 302:
                info = "正在打开会话";
                break;
            case 303:
                info = "当前设备未登录连接";
                break;
            case 304:
                info = "目标会话设备不在线";
                break;
            case 305:
                info = "目标设备会话连接数已达上限";
                break;
            case 306:
                info = "打开会话失败";
                break;
            case 307:
                info = "打开会话超时";
                break;
            case 308:
                info = "注册广播失败";
                break;
            case 309:
                info = "已经注册广播";
                break;
            case 310:
                info = "目标会话设备ID为本机ID";
                break;
            case 311:
                info = "关闭会话失败";
                break;
            case 312:
                info = "非法设备 NodeID";
                break;
            case 313:
                info = "目标设备正忙(需要重试)";
                break;
            case 314:
                info = "会话验证码格式不正确";
                break;
            case 315:
                info = "会话验证码不匹配";
                break;
            case 316:
                info = "拒绝会话连接";
                break;
            case 317:
                info = "会话异常断开";
                break;
            case 318:
                info = "存在未关闭的P2P会话";
                break;
            case 400:
                info = "会话不存在";
                break;
            case 401:
                info = "发送缓冲区溢出";
                break;
            case 402:
                info = "接收缓冲区溢出";
                break;
            case 500:
                info = "Socket创建失败";
                break;
            case 501:
                info = "Socket连接超时";
                break;
            case 502:
                info = "Socket连接失败 ";
                break;
            case 503:
                info = "Socket读异常";
                break;
            case 504:
                info = "Socket写异常";
                break;
            case 505:
                info = "Socket通道异常";
                break;
            case 506:
                info = "远程地址不可达";
                break;
            case 600:
                info = "设备异常断开";
                break;
            case 601:
                info = "UDP更新远程连接地址异常";
                break;
            case 700:
                info = "请求参数无效";
                break;
            case 701:
                info = "设备已连接,不能进行参数配置";
                break;
            case 702:
                info = "无效句柄";
                break;
            case 703:
                info = "配置参数无效";
                break;
            case 704:
                info = "消息队列已满";
                break;
            case 705:
                info = "初始化IoCHub库失败";
                break;
            default:
                // Keeps log output informative for codes missing from the table instead of
                // returning null.
                info = String.valueOf(code);
                break;
        }

        return info;
    }
}
