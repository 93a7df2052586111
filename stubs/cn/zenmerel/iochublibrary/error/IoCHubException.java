// Stand-in for the IoCHub SDK's IoCHubException (the SDK can't be had), written for this project.
package cn.zenmerel.iochublibrary.error;

/**
 * Stands in for the IoCHub SDK's exception: an error code with a short message for the codes the
 * stand-in throws.
 */
public class IoCHubException extends Exception {
    private final int errorCode;

    public IoCHubException(int errorCode) {
        super(message(errorCode));
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }

    private static String message(int errorCode) {
        switch (errorCode) {
            case 101:
                return "设备已注册";
            case 109:
                return "输入IP及端口格式不正确";
            case 203:
                return "未初始化IoCHub库";
            case 300:
                return "会话已存在";
            case 301:
                return "会话连接数已达上限";
            case 303:
                return "当前设备未登录连接";
            case 310:
                return "目标会话设备ID为本机ID";
            case 312:
                return "非法设备 NodeID";
            case 314:
                return "会话验证码格式不正确";
            case 400:
                return "会话不存在";
            case 401:
                return "发送缓冲区溢出";
            default:
                return "错误码 " + errorCode;
        }
    }
}
