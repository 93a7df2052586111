// Stand-in for the IoCHub SDK's AccessMode (the SDK can't be had), written for this project.
package cn.zenmerel.iochublibrary.config;

/**
 * Stands in for the IoCHub SDK's session access mode: 0 public, 1 restricted (the opener's verify
 * code must equal the session key), 2 private (sessions are refused).
 */
public class AccessMode {
    private final int mode;
    private final String sessionKey;

    public AccessMode(int mode, String sessionKey) {
        this.mode = mode;
        this.sessionKey = sessionKey;
    }

    public int getMode() {
        return mode;
    }

    public String getSessionKey() {
        return sessionKey;
    }
}
