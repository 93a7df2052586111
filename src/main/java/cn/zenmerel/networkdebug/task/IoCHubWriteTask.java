/*
 * Sends one byte array over an IoCHub session in chunks sized by the session's current writeable
 * space, as a Runnable for another thread. run polls the space and sleeps while it is zero. It
 * stops on a query or write error or after a long stall.
 */
package cn.zenmerel.networkdebug.task;

import cn.zenmerel.iochublibrary.error.IoCHubException;
import cn.zenmerel.networkdebug.IoCHub.IoCHubManager;
import cn.zenmerel.networkdebug.Utils.LogUtil;

import java.nio.ByteBuffer;

public class IoCHubWriteTask implements Runnable {
    private final ByteBuffer dataBuffer;
    private final int sessionFd;

    public IoCHubWriteTask(int fd, byte[] data) {
        this.sessionFd = fd;
        // wrap does not copy, so the caller's array must stay unchanged until the task finishes.
        dataBuffer = ByteBuffer.wrap(data);
    }
    @Override
    public void run() {
        if (sessionFd<0)
            return;
        int retries = 0;

        while (dataBuffer.hasRemaining()) {
            int writeableLen;
            try {
                writeableLen = IoCHubManager.sessionWriteableLen(sessionFd);
            } catch (IoCHubException e) {
                LogUtil.IoCHubClientLog("IoCHubWriteTask>>>读取可写长度出错："+IoCHubManager.getErrorInfo(e.getErrorCode()));
                return;
            }

            if (writeableLen <= 0) {
                //可写空间不够，等待后重试
                if (retries < 1000) {
                    sleep(10,0);
                    retries++;
                } else {
                    LogUtil.IoCHubClientLog("IoCHubWriteTask>>>达到最大重试次数，退出发送。");
                    return;
                }
            } else {
                retries = 0;
                //还有可写空间时获取写空间长度，从bytebuffer读取相应长度的数据进行发送
                writeableLen = Math.min(writeableLen, dataBuffer.remaining());
                byte[] temp = new byte[writeableLen];
                dataBuffer.get(temp);
                // The buffer has already advanced past this chunk, so any result other than -1
                // counts it as sent.
                int sendLen = IoCHubManager.sessionWrite(sessionFd,temp);
                if (sendLen == -1) {
                    LogUtil.IoCHubClientLog("IoCHubWriteTask>>>发送数据出错");
                    return;
                }
            }
        }
    }
    private void sleep(long sleepTime,int nanoSecond){
        try {
            Thread.sleep(sleepTime,nanoSecond);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
