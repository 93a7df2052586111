/*
 * Runs a background loop that polls one IoCHub session for incoming bytes and reports data,
 * session close and session error through a ReadTaskThreadCallback; every callback is made on the
 * reader thread. start replaces any running reader with a fresh one, and stop ends it. Both rely
 * on interrupting the thread, because the isRun flag is shared by the old and new readers.
 */
package cn.zenmerel.networkdebug.IoCHub;

import android.content.Context;

import cn.zenmerel.iochublibrary.WCHIoCHubManager;
import cn.zenmerel.iochublibrary.error.IoCHubException;
import cn.zenmerel.networkdebug.Global.CurrentOperator;
import cn.zenmerel.networkdebug.Global.Global;

public class ReadTaskThread {
    private ReadThread readThread;
    private boolean isRun=false;
    /**
     * 当前子会话错误标志位
     */
    private boolean isError=false;
    private int sessionID;
    private Context context;
    private ReadTaskThreadCallback readTaskThreadCallback;

    public ReadTaskThread(int sessionID, ReadTaskThreadCallback callback, Context context) {
        this.sessionID = sessionID;
        this.readTaskThreadCallback = callback;
        this.context=context;
    }

    public void start() {
        // The existing reader is interrupted first; isRun is set back to true right afterwards, so
        // only the interrupt stops the old thread.
        if (readThread != null) {
            isRun = false;
            readThread.interrupt();
            readThread = null;
        }
        readThread = new ReadThread();
        isRun = true;
        readThread.start();
    }

    public void stop() {
        if (readThread != null) {
            isRun = false;
            // Clearing isError lets the next reader report an error again.
            isError=false;
            readThread.interrupt();
            readThread = null;
        }
    }

    public interface ReadTaskThreadCallback{
        void onReceiveData(byte[] data);
        void onSessionClose();
        void onSessionError();
    }

    private class ReadThread extends Thread {
        @Override
        public void run() {
            // The thread's own interrupt flag is tested, not the field, which stop() nulls and
            // start() points at the next reader.
            while (isRun && !isInterrupted()) {
                /**
                 * 检查当前子会话是否错误
                 */
                if(CurrentOperator.getSessionBean().getState()==-1&&!isError){
                    // isError limits onSessionError to one call until stop resets it; the state
                    // read belongs to CurrentOperator's session bean.
                    isError =true;
                    readTaskThreadCallback.onSessionError();
                }
                /**
                 * 获取并下发接收到的数据，若未读到数据，则休眠100纳秒
                 */
                int length = 0;
                // A new buffer is allocated on each pass, so a completely filled buffer can go to
                // the callback without copying and is not overwritten by the next read.
                byte[] temp = new byte[Global.READ_BUFFER_SIZE];
                try {
                    length = WCHIoCHubManager.getInstance().sessionRead(sessionID, temp, Global.READ_BUFFER_SIZE);
                } catch (IoCHubException e) {
                    // Error code 400 ends the loop after onSessionClose; any other library error
                    // is ignored and the read is retried at once.
                    if (e.getErrorCode() == 400) {
                        readTaskThreadCallback.onSessionClose();
                        break;
                    }
                    continue;
                }
                if (length > 0) {
                    byte[] data;
                    // Only the bytes actually read are passed on: a 10-byte read produces a
                    // 10-byte copy.
                    if(temp.length==length){
                        data=temp;
                    } else {
                        data=new byte[length];
                        System.arraycopy(temp,0,data,0,length);
                    }
                    readTaskThreadCallback.onReceiveData(data);
                } else {
                    try {
                        Thread.sleep(0,100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // The sleep cleared the interrupt flag: this reader was stopped.
                        break;
                    }
                }
            }
        }
    }
}
