// Stand-in for the IoCHub SDK's InitConfig (the SDK can't be had), written for this project.
package cn.zenmerel.iochublibrary.config;

/**
 * Stands in for the IoCHub SDK's settings. The stand-in uses maxConnSize (sessions this node may
 * open), sendSizePerPackage (bytes per relayed frame), sendBufferSize and receiveBufferSize; the
 * other values are kept and shown only, since the relay transport has no use for them.
 */
public class InitConfig {
    private final boolean supportCompress;
    private final boolean openDeviceLock;
    private final int maxConnSize;
    private final int socketWndSize;
    private final int sendSizePerPackage;
    private final int sendBufferSize;
    private final int receiveBufferSize;
    private final int socketWndTimeout;

    private InitConfig(Builder builder) {
        supportCompress = builder.supportCompress;
        openDeviceLock = builder.openDeviceLock;
        maxConnSize = builder.maxConnSize;
        socketWndSize = builder.socketWndSize;
        sendSizePerPackage = builder.sendSizePerPackage;
        sendBufferSize = builder.sendBufferSize;
        receiveBufferSize = builder.receiveBufferSize;
        socketWndTimeout = builder.socketWndTimeout;
    }

    public boolean isSupportCompress() {
        return supportCompress;
    }

    public boolean isOpenDeviceLock() {
        return openDeviceLock;
    }

    public int getMaxConnSize() {
        return maxConnSize;
    }

    public int getSocketWndSize() {
        return socketWndSize;
    }

    public int getSendSizePerPackage() {
        return sendSizePerPackage;
    }

    public int getSendBufferSize() {
        return sendBufferSize;
    }

    public int getReceiveBufferSize() {
        return receiveBufferSize;
    }

    public int getSocketWndTimeout() {
        return socketWndTimeout;
    }

    public static class Builder {
        private boolean supportCompress = false;
        private boolean openDeviceLock = false;
        private int maxConnSize = 10;
        private int socketWndSize = 64;
        private int sendSizePerPackage = 1024;
        private int sendBufferSize = 1024 * 1024;
        private int receiveBufferSize = 1024 * 1024;
        private int socketWndTimeout = 3000;

        public Builder supportCompress(boolean supportCompress) {
            this.supportCompress = supportCompress;
            return this;
        }

        public Builder openDeviceLock(boolean openDeviceLock) {
            this.openDeviceLock = openDeviceLock;
            return this;
        }

        public Builder maxConnSize(int maxConnSize) {
            this.maxConnSize = maxConnSize;
            return this;
        }

        public Builder socketWndSize(int socketWndSize) {
            this.socketWndSize = socketWndSize;
            return this;
        }

        public Builder sendSizePerPackage(int sendSizePerPackage) {
            this.sendSizePerPackage = sendSizePerPackage;
            return this;
        }

        public Builder sendBufferSize(int sendBufferSize) {
            this.sendBufferSize = sendBufferSize;
            return this;
        }

        public Builder receiveBufferSize(int receiveBufferSize) {
            this.receiveBufferSize = receiveBufferSize;
            return this;
        }

        public Builder socketWndTimeout(int socketWndTimeout) {
            this.socketWndTimeout = socketWndTimeout;
            return this;
        }

        public InitConfig build() {
            return new InitConfig(this);
        }
    }
}
