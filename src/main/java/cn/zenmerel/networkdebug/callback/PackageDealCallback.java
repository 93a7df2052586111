package cn.zenmerel.networkdebug.callback;

public interface PackageDealCallback {
    //数据包处理回调函数
    void onSessionData(int sfd, byte[] data);

    //与客户端连接失效
    void onSessionClose(int sfd, String nodeID);

    /**
     * Error on session sfd; unlike onSessionClose, no node ID is passed.
     */
    void onSessionException(int sfd);
}
