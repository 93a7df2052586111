// Stand-in for the IoCHub SDK's EventListener (the SDK can't be had), written for this project.
package cn.zenmerel.iochublibrary.callback;

/**
 * Stands in for the IoCHub SDK's event listener. All events fire on the client's reader thread.
 */
public interface EventListener {
    // Login result: true with 0, or false with an error code (104 when the relay can't be reached).
    void onStartResult(boolean result, int errorCode);

    // A session was opened, by this node or by the peer nodeId.
    void onSessionOpenSuccess(int sessionId, String nodeId);

    void onSessionOpenFailure(String nodeId, int errorCode);

    // dataLen bytes wait in the session, to be taken with sessionRead.
    void onSessionRead(int sessionId, int dataLen);

    // Never fired by the stand-in: its sessions keep the forwarded transfer type.
    void onSessionTransferType(int sessionId, int transferType);

    void onSessionException(int sessionId);

    // The peer nodeId closed the session.
    void onSessionClose(int sessionId, String nodeId);

    void onException(int errorCode);
}
